/*
 * Stands in for libminiserver.so, the Wi-Fi transfer server behind com.nd.miniserver.JNIInterface:
 * a small HTTP server on POSIX sockets. A thread accepts on <ip>:<type> and each connection is
 * served on a thread of its own. GET / answers the upload page that the app copied to
 * <root>/tmp/index.html, with the files of <root> listed in place of its "<!--FILES-->" mark;
 * a POST of a multipart form writes its file field into <root> and sends the browser back to /.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define J(ret, name, ...) JNIEXPORT ret JNICALL Java_com_nd_miniserver_JNIInterface_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define CLIENTS 16
#define BUFFER 65536
#define MARK "<!--FILES-->"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t closed = PTHREAD_COND_INITIALIZER;
static pthread_t acceptor;
static int listener = -1;	/* the listening socket while the server runs */
static int clients[CLIENTS];	/* the connections being served, -1 where none */
static int port;
static int uploads;	/* uploads being received */
static char root[4096];

static void send_all(int fd, const char *data, size_t len)
{
	while (len > 0) {
		ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
		if (n <= 0)
			return;
		data += n;
		len -= n;
	}
}

static void answer(int fd, const char *status, const char *extra)
{
	char head[256];
	int n = snprintf(head, sizeof head, "HTTP/1.1 %s\r\n%sContent-Length: 0\r\nConnection: close\r\n\r\n", status, extra);
	send_all(fd, head, n);
}

/* The value of a header of the request head, or NULL. */
static const char *header(const char *head, const char *name)
{
	size_t n = strlen(name);
	const char *line;
	for (line = strstr(head, "\r\n"); line; line = strstr(line, "\r\n")) {
		line += 2;
		if (strncasecmp(line, name, n) == 0 && line[n] == ':') {
			line += n + 1;
			while (*line == ' ')
				line++;
			return line;
		}
	}
	return NULL;
}

/* The page, with the regular files of root, sorted, named in place of its mark. */
static void send_page(int fd)
{
	char path[4400], *page = NULL, *body = NULL, *mark, head[160];
	size_t size = 0;
	struct dirent **names;
	struct stat st;
	FILE *in, *out;
	long len;
	int i, n;

	snprintf(path, sizeof path, "%s/tmp/index.html", root);
	in = fopen(path, "rb");
	if (!in) {
		answer(fd, "404 Not Found", "");
		return;
	}
	fseek(in, 0, SEEK_END);
	len = ftell(in);
	rewind(in);
	page = calloc(len + 1, 1);
	len = fread(page, 1, len, in);
	fclose(in);
	mark = strstr(page, MARK);
	out = open_memstream(&body, &size);
	fwrite(page, 1, mark ? (size_t)(mark - page) : (size_t)len, out);
	n = scandir(root, &names, NULL, alphasort);
	for (i = 0; i < n; i++) {
		const char *c = names[i]->d_name;
		snprintf(path, sizeof path, "%s/%s", root, c);
		if (c[0] != '.' && stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
			fputs("<li>", out);
			for (; *c; c++) {
				if (*c == '<')
					fputs("&lt;", out);
				else if (*c == '>')
					fputs("&gt;", out);
				else if (*c == '&')
					fputs("&amp;", out);
				else
					fputc(*c, out);
			}
			fprintf(out, " (%lld bytes)</li>\n", (long long)st.st_size);
		}
		free(names[i]);
	}
	if (n >= 0)
		free(names);
	if (mark)
		fputs(mark + strlen(MARK), out);
	fclose(out);
	n = snprintf(head, sizeof head, "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n", size);
	send_all(fd, head, n);
	send_all(fd, body, size);
	free(body);
	free(page);
}

/* Reads more of the body after the len bytes in buf: the new length, or -1 at its end. */
static ssize_t more(int fd, char *buf, size_t len, long long *left)
{
	size_t want = BUFFER - len;
	ssize_t n;
	if (*left <= 0 || want == 0)
		return -1;
	if ((long long)want > *left)
		want = *left;
	n = recv(fd, buf + len, want, 0);
	if (n <= 0)
		return -1;
	*left -= n;
	return len + n;
}

/*
 * Writes the first part of a multipart body, whose first len bytes are in buf and left more are
 * to come, into root under the part's file name. Returns the status to answer.
 */
static const char *receive(int fd, char *buf, size_t len, long long *left, const char *boundary)
{
	char delim[128], path[4400], *end, *name, *quote, *slash;
	int dlen = snprintf(delim, sizeof delim, "\r\n--%s", boundary), done = 0, written;
	ssize_t n;
	FILE *out;

	if (!*boundary || dlen >= (int)sizeof delim)
		return "400 Bad Request";
	/* The part's head runs from the first boundary line to a blank line. */
	while (!(end = memmem(buf, len, "\r\n\r\n", 4))) {
		if ((n = more(fd, buf, len, left)) < 0)
			return "400 Bad Request";
		len = n;
	}
	*end = 0;
	if (len < (size_t)dlen - 2 || memcmp(buf, delim + 2, dlen - 2) != 0 || !(name = strstr(buf, "filename=\"")))
		return "400 Bad Request";
	name += 10;
	if (!(quote = strchr(name, '"')))
		return "400 Bad Request";
	*quote = 0;
	/* Some browsers send the whole path the file had on their side. */
	if ((slash = strrchr(name, '/')))
		name = slash + 1;
	if ((slash = strrchr(name, '\\')))
		name = slash + 1;
	if (!*name || !strcmp(name, ".") || !strcmp(name, ".."))
		return "400 Bad Request";
	snprintf(path, sizeof path, "%s/%s", root, name);
	len -= end + 4 - buf;
	memmove(buf, end + 4, len);

	if (!(out = fopen(path, "wb")))
		return "500 Internal Server Error";
	/* The data runs up to the next boundary; a tail that may begin one waits for more. */
	for (;;) {
		char *d = memmem(buf, len, delim, dlen);
		size_t keep;
		if (d) {
			fwrite(buf, 1, d - buf, out);
			done = 1;
			break;
		}
		keep = len < (size_t)dlen - 1 ? len : (size_t)dlen - 1;
		fwrite(buf, 1, len - keep, out);
		memmove(buf, buf + len - keep, keep);
		if ((n = more(fd, buf, keep, left)) < 0)
			break;
		len = n;
	}
	written = !ferror(out);
	if (fclose(out) != 0)
		written = 0;
	if (!done || !written)
		unlink(path);
	return !done ? "400 Bad Request" : !written ? "500 Internal Server Error" : NULL;
}

/* Answers one request of the connection clients[slot], then closes it. */
static void *serve(void *arg)
{
	int slot = (int)(intptr_t)arg, fd;
	char buf[BUFFER], method[8] = "", target[1024] = "", *end;
	const char *type, *length, *boundary, *status;
	char bound[100] = "";
	size_t len = 0;
	long long left;
	ssize_t n;

	pthread_mutex_lock(&lock);
	fd = clients[slot];
	pthread_mutex_unlock(&lock);
	while (!(end = memmem(buf, len, "\r\n\r\n", 4))) {
		if (len == BUFFER || (n = recv(fd, buf + len, BUFFER - len, 0)) <= 0)
			goto done;
		len += n;
	}
	end[2] = 0;
	sscanf(buf, "%7s %1023s", method, target);
	if (!strcmp(method, "GET")) {
		if (!strcmp(target, "/"))
			send_page(fd);
		else
			answer(fd, "404 Not Found", "");
	} else if (!strcmp(method, "POST")) {
		type = header(buf, "Content-Type");
		length = header(buf, "Content-Length");
		if (!type || !length || strncasecmp(type, "multipart/form-data", 19) || !(boundary = strstr(type, "boundary="))) {
			answer(fd, "400 Bad Request", "");
			goto done;
		}
		boundary += 9;
		if (*boundary == '"')
			boundary++;
		sscanf(boundary, "%99[^\";\r ]", bound);
		left = strtoll(length, NULL, 10);
		len -= end + 4 - buf;
		memmove(buf, end + 4, len);
		left -= len;
		pthread_mutex_lock(&lock);
		uploads++;
		pthread_mutex_unlock(&lock);
		status = receive(fd, buf, len, &left, bound);
		pthread_mutex_lock(&lock);
		uploads--;
		pthread_mutex_unlock(&lock);
		/* The rest of the body is read, so that closing does not reset the connection. */
		while (left > 0 && (n = recv(fd, buf, left < BUFFER ? left : BUFFER, 0)) > 0)
			left -= n;
		if (status)
			answer(fd, status, "");
		else
			answer(fd, "303 See Other", "Location: /\r\n");
	} else {
		answer(fd, "501 Not Implemented", "");
	}
done:
	pthread_mutex_lock(&lock);
	close(fd);
	clients[slot] = -1;
	pthread_cond_broadcast(&closed);
	pthread_mutex_unlock(&lock);
	return NULL;
}

static void *accept_loop(void *arg)
{
	int fd = (int)(intptr_t)arg, c, slot;
	struct timeval idle = { 60, 0 };
	pthread_t t;

	for (;;) {
		c = accept(fd, NULL, NULL);
		if (c < 0) {
			if (errno == EINTR || errno == ECONNABORTED)
				continue;
			return NULL;	/* httpStop shut the listener down */
		}
		setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &idle, sizeof idle);
		pthread_mutex_lock(&lock);
		for (slot = 0; slot < CLIENTS && clients[slot] >= 0; slot++)
			;
		if (slot < CLIENTS) {
			clients[slot] = c;
			if (pthread_create(&t, NULL, serve, (void *)(intptr_t)slot) == 0)
				pthread_detach(t);
			else
				clients[slot] = -1;
		}
		if (slot == CLIENTS || clients[slot] != c)
			close(c);
		pthread_mutex_unlock(&lock);
	}
}

/* Serves root on ip, at the port that type carries; 0 once it listens. */
J(jint, httpStart, jstring jroot, jstring certfile, jstring jip, jstring jport, jint type)
{
	struct sockaddr_in addr;
	const char *dir = (*env)->GetStringUTFChars(env, jroot, NULL);
	const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
	int fd = -1, on = 1, i, result = -1;

	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(type);
	pthread_mutex_lock(&lock);
	if (listener < 0 && inet_pton(AF_INET, ip, &addr.sin_addr) == 1
			&& (fd = socket(AF_INET, SOCK_STREAM, 0)) >= 0
			&& setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on) == 0
			&& bind(fd, (struct sockaddr *)&addr, sizeof addr) == 0 && listen(fd, 8) == 0) {
		snprintf(root, sizeof root, "%s", dir);
		for (i = 0; i < CLIENTS; i++)
			clients[i] = -1;
		if (pthread_create(&acceptor, NULL, accept_loop, (void *)(intptr_t)fd) == 0) {
			listener = fd;
			port = type;
			result = 0;
		}
	}
	if (result != 0 && fd >= 0)
		close(fd);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jroot, dir);
	(*env)->ReleaseStringUTFChars(env, jip, ip);
	return result;
}

J(jint, httpIsUploadfile)
{
	int n;
	pthread_mutex_lock(&lock);
	n = uploads;
	pthread_mutex_unlock(&lock);
	return n;
}

J(jint, getListeningPort)
{
	return port;
}

/* Stops accepting, cuts the connections still served (an unfinished upload is dropped) and waits for them. */
J(void, httpStop, jboolean stop)
{
	int i, open;

	pthread_mutex_lock(&lock);
	if (listener < 0) {
		pthread_mutex_unlock(&lock);
		return;
	}
	shutdown(listener, SHUT_RDWR);
	pthread_mutex_unlock(&lock);
	pthread_join(acceptor, NULL);
	pthread_mutex_lock(&lock);
	close(listener);
	listener = -1;
	port = 0;
	do {
		open = 0;
		for (i = 0; i < CLIENTS; i++)
			if (clients[i] >= 0) {
				shutdown(clients[i], SHUT_RDWR);
				open = 1;
			}
		if (open)
			pthread_cond_wait(&closed, &lock);
	} while (open);
	pthread_mutex_unlock(&lock);
}
