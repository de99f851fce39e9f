/* Stands in for the libPDF.so PDF engine plug-in: the natives of com.Zaltero.Native.PDFNativeClass, handing the work to poppler-glib and cairo. */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <unistd.h>
#include <cairo.h>
#include <glib/gstdio.h>
#include <poppler.h>

#define J(ret, name, ...) JNIEXPORT ret JNICALL Java_com_Zaltero_Native_PDFNativeClass_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

enum { OK = 0, E_MEMORY = 1, E_ERROR = 2, E_PASSWORD = 3, E_FORMAT = 4, E_FILE = 5, E_PARAM = 6, E_NOTFOUND = 9 };
enum { K_LIB = 1, K_DOC, K_PAGE, K_DIB, K_ACTION, K_MARK, K_SEL, K_RF, K_CTX };
enum { INFO_TYPE = 1, INFO_AUTHOR, INFO_RECT, INFO_CONTENTS, INFO_COLOR, INFO_OPACITY };
#define MARGIN 10.0
#define FONT 18.0
#define LEADING 26.0

typedef struct { PopplerDocument *d; int outline; gboolean outlined; } Doc;
typedef struct { PopplerRectangle area; int action; } Link;
typedef struct {
	PopplerPage *p; PopplerDocument *d; int index; double w, h;
	gboolean parsed; gunichar *text; PopplerRectangle *rects; int n; GArray *links; /* rects are y-down, one per char */
	gunichar *pat; int plen, mask, found;
} Page;
typedef struct { int w, h, stride; guchar *px; } Dib;
typedef struct { PopplerAction *a; PopplerDocument *d; } Action;
typedef struct { char *title; int action, child, next; } Mark;
typedef struct { int page, a, b; } Sel;
typedef struct { double w, h; GPtrArray *lines; } Reflow;
typedef struct { GPtrArray *annots; int page; gboolean added; } Step;

#define NSLOT 65536
static struct { int kind, owner; void *p; } tab[NSLOT];
static int cursor;
static GMutex mu;
static GArray *hist;
static guint done, hist_max;

static int put(int kind, int owner, void *p)
{
	int h = 0;
	g_mutex_lock(&mu);
	for (int i = 0; i < NSLOT - 1 && !h; i++) {
		int k = (cursor + i) % (NSLOT - 1) + 1;
		if (!tab[k].kind) {
			tab[k].kind = kind, tab[k].owner = owner, tab[k].p = p;
			h = cursor = k;
		}
	}
	g_mutex_unlock(&mu);
	return h;
}

static void *get(int h, int kind)
{
	return h > 0 && h < NSLOT && tab[h].kind == kind ? tab[h].p : NULL;
}

static void clear_history(void)
{
	if (hist)
		g_array_set_size(hist, 0);
	done = 0;
}

static int drop(int h, int kind)
{
	void *p = get(h, kind);
	if (!p)
		return E_PARAM;
	for (int i = 1; i < NSLOT; i++)
		if (tab[i].kind && tab[i].owner == h)
			drop(i, tab[i].kind);
	if (kind == K_DOC) {
		clear_history();
		g_object_unref(((Doc *)p)->d);
	} else if (kind == K_PAGE) {
		Page *pg = p;
		g_object_unref(pg->p), g_object_unref(pg->d);
		g_free(pg->text), g_free(pg->rects), g_free(pg->pat);
		if (pg->links)
			g_array_unref(pg->links);
	} else if (kind == K_DIB) {
		g_free(((Dib *)p)->px);
	} else if (kind == K_ACTION) {
		poppler_action_free(((Action *)p)->a);
		g_object_unref(((Action *)p)->d);
	} else if (kind == K_MARK) {
		g_free(((Mark *)p)->title);
	} else if (kind == K_RF && ((Reflow *)p)->lines) {
		g_ptr_array_unref(((Reflow *)p)->lines);
	}
	g_free(p);
	tab[h].kind = 0;
	return OK;
}

/* Java side */

static void seti(JNIEnv *env, jobject o, const char *f, int v)
{
	if (o)
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), f, "I"), v);
}

static int geti(JNIEnv *env, jobject o, const char *f)
{
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), f, "I"));
}

static void recv(JNIEnv *env, jobject re, int v)
{
	seti(env, re, "mRecieveValue", v);
}

static int give(JNIEnv *env, jobject re, gboolean ok, int v)
{
	if (ok)
		recv(env, re, v);
	return ok ? OK : E_PARAM;
}

static void setrect(JNIEnv *env, jobject r, double l, double t, double rt, double b)
{
	seti(env, r, "left", lround(l)), seti(env, r, "top", lround(t));
	seti(env, r, "right", lround(rt)), seti(env, r, "bottom", lround(b));
}

static jobject make(JNIEnv *env, jobject holder, const char *field, const char *cls)
{
	char sig[64];
	jclass c = (*env)->FindClass(env, cls);
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	g_snprintf(sig, sizeof sig, "L%s;", cls);
	(*env)->SetObjectField(env, holder, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), field, sig), o);
	return o;
}

static char *cstr(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	char *u = g_utf16_to_utf8(c, (*env)->GetStringLength(env, s), NULL, NULL, NULL);
	(*env)->ReleaseStringChars(env, s, c);
	return u;
}

static jstring jstr(JNIEnv *env, const char *u)
{
	glong n = 0;
	gunichar2 *w = u ? g_utf8_to_utf16(u, -1, NULL, &n, NULL) : NULL;
	jstring s = w ? (*env)->NewString(env, w, n) : NULL;
	g_free(w);
	return s;
}

static jbyteArray u16le(JNIEnv *env, char *u)
{
	glong n = 0;
	gunichar2 *w = u ? g_utf8_to_utf16(u, -1, NULL, &n, NULL) : NULL;
	jbyteArray b = w ? (*env)->NewByteArray(env, 2 * n) : NULL;
	for (glong i = 0; i < n; i++)
		w[i] = GUINT16_TO_LE(w[i]);
	if (b)
		(*env)->SetByteArrayRegion(env, b, 0, 2 * n, (jbyte *)w);
	g_free(w), g_free(u);
	return b;
}

static char *to_uri(const char *path)
{
	char *abs = path ? g_canonicalize_filename(path, NULL) : NULL, *u = abs ? g_filename_to_uri(abs, NULL, NULL) : NULL;
	g_free(abs);
	return u;
}

/* library and document */

J(jint, InitLibrary, jint size, jobject re, jboolean pause)
{
	recv(env, re, put(K_LIB, 0, g_new0(char, 1)));
	return OK;
}

J(jint, DestoryLibrary, jint lib) { return drop(lib, K_LIB); }

static int opened(JNIEnv *env, PopplerDocument *d, GError *e, jobject result)
{
	int err = d ? OK : !e ? E_PARAM : e->domain != POPPLER_ERROR || e->code == POPPLER_ERROR_OPEN_FILE ? E_FILE
		: e->code == POPPLER_ERROR_ENCRYPTED ? E_PASSWORD : E_FORMAT;
	if (e)
		g_error_free(e);
	if (d) {
		Doc *doc = g_new0(Doc, 1);
		doc->d = d;
		recv(env, result, put(K_DOC, 0, doc));
	}
	return err;
}

J(jint, StartLoadDocument, jstring path, jstring password, jstring emptyPdfPath, jobject result, jboolean pause)
{
	GError *e = NULL;
	char *p = cstr(env, path), *u = to_uri(p), *pw = cstr(env, password);
	PopplerDocument *d = u ? poppler_document_new_from_file(u, pw, &e) : NULL;
	g_free(p), g_free(u), g_free(pw);
	return opened(env, d, e, result);
}

J(jint, StartLoadDocumentWithFd, jobject fd, jstring password, jstring emptyPdfPath, jobject result, jboolean pause)
{
	GError *e = NULL;
	char *pw = cstr(env, password);
	int f = fd ? dup(geti(env, fd, "fd")) : -1;
	PopplerDocument *d = f >= 0 ? poppler_document_new_from_fd(f, pw, &e) : NULL;
	g_free(pw);
	return opened(env, d, e, result);
}

J(jint, ContinueLoadDocument, jint doc, jboolean pause) { return get(doc, K_DOC) ? OK : E_PARAM; }

J(jint, GetDocumentPermissions, jint doc)
{
	static const int bits[][2] = {
		{ POPPLER_PERMISSIONS_OK_TO_PRINT, 0x4 }, { POPPLER_PERMISSIONS_OK_TO_MODIFY, 0x8 },
		{ POPPLER_PERMISSIONS_OK_TO_COPY, 0x10 }, { POPPLER_PERMISSIONS_OK_TO_ADD_NOTES, 0x20 },
		{ POPPLER_PERMISSIONS_OK_TO_FILL_FORM, 0x100 }, { POPPLER_PERMISSIONS_OK_TO_EXTRACT_CONTENTS, 0x200 },
		{ POPPLER_PERMISSIONS_OK_TO_ASSEMBLE, 0x400 }, { POPPLER_PERMISSIONS_OK_TO_PRINT_HIGH_RESOLUTION, 0x800 },
	};
	Doc *d = get(doc, K_DOC);
	int p = d ? poppler_document_get_permissions(d->d) : 0, r = 0;
	for (int i = 0; i < 8; i++)
		r |= p & bits[i][0] ? bits[i][1] : 0;
	return r;
}

J(jbyteArray, GetDocInfoString, jint doc, jstring tag)
{
	Doc *d = get(doc, K_DOC);
	char *t = cstr(env, tag), *v = NULL;
	if (!d || !t)
		v = NULL;
	else if (!strcmp(t, "Title"))
		v = poppler_document_get_title(d->d);
	else if (!strcmp(t, "Author"))
		v = poppler_document_get_author(d->d);
	else if (!strcmp(t, "Subject"))
		v = poppler_document_get_subject(d->d);
	else if (!strcmp(t, "Keywords"))
		v = poppler_document_get_keywords(d->d);
	else if (!strcmp(t, "Creator"))
		v = poppler_document_get_creator(d->d);
	else if (!strcmp(t, "Producer"))
		v = poppler_document_get_producer(d->d);
	else if (!strcmp(t, "CreationDate") || !strcmp(t, "ModDate")) {
		time_t s = *t == 'C' ? poppler_document_get_creation_date(d->d) : poppler_document_get_modification_date(d->d);
		GDateTime *dt = s > 0 ? g_date_time_new_from_unix_utc(s) : NULL;
		v = dt ? g_date_time_format(dt, "D:%Y%m%d%H%M%SZ") : NULL;
		if (dt)
			g_date_time_unref(dt);
	}
	g_free(t);
	return u16le(env, v);
}

J(jint, SaveDocument, jint doc, jstring path, jint flags, jboolean pause)
{
	Doc *d = get(doc, K_DOC);
	char *p = cstr(env, path), *tmp = p ? g_strconcat(p, ".part", NULL) : NULL, *u = to_uri(tmp);
	int err = !d || !u ? E_PARAM : poppler_document_save(d->d, u, NULL) && !g_rename(tmp, p) ? OK : E_FILE;
	g_free(p), g_free(tmp), g_free(u);
	return err;
}

J(jint, ContinueSaveDocument, jint doc, jboolean pause) { return get(doc, K_DOC) ? OK : E_PARAM; }

J(jint, CloseDocument, jint doc) { return drop(doc, K_DOC); }

J(jint, GetPageCount, jint doc)
{
	Doc *d = get(doc, K_DOC);
	return d ? poppler_document_get_n_pages(d->d) : -1;
}

J(jint, OOMDataRecovery, jint doc, jstring src, jstring dst) { return OK; }
J(jint, StartTemporaryFile, jstring head, jstring tail) { return OK; }
J(void, CloseTemporaryFile) {}
J(void, TemporaryFileFlush) {}
J(void, FreeCaches) {}
J(void, SetHalftoneLimit, jint size) {}
J(void, LoadCMap_1GB) {}
J(void, LoadCMap_1GB_1Ext) {}
J(void, LoadCMap_1CNS) {}
J(void, LoadCMap_1Korea) {}
J(void, LoadCMap_1Japan) {}
J(void, LoadCMap_1Japan_1Ext) {}
J(void, LoadJbig2Decoder) {}
J(void, LoadJpeg2000Decoder) {}

/* pages */

static int action(int owner, PopplerDocument *d, PopplerAction *a)
{
	Action *x = g_new(Action, 1);
	x->a = poppler_action_copy(a);
	x->d = g_object_ref(d);
	return put(K_ACTION, owner, x);
}

static Page *parsed(int h)
{
	Page *pg = get(h, K_PAGE);
	if (pg && !pg->parsed) {
		char *t = poppler_page_get_text(pg->p);
		glong n = 0;
		guint nr = 0;
		pg->text = g_utf8_to_ucs4_fast(t ? t : "", -1, &n);
		poppler_page_get_text_layout(pg->p, &pg->rects, &nr);
		pg->n = MIN(n, (glong)nr);
		g_free(t);
		GList *m = poppler_page_get_link_mapping(pg->p);
		pg->links = g_array_new(FALSE, FALSE, sizeof(Link));
		for (GList *l = m; l; l = l->next) {
			PopplerLinkMapping *lm = l->data;
			Link k = { lm->area, action(h, pg->d, lm->action) };
			g_array_append_val(pg->links, k);
		}
		poppler_page_free_link_mapping(m);
		pg->found = -1;
		pg->parsed = TRUE;
	}
	return pg;
}

J(jint, LoadPage, jint doc, jobject re, jint index)
{
	Doc *d = get(doc, K_DOC);
	PopplerPage *p = d && index >= 0 ? poppler_document_get_page(d->d, index) : NULL;
	Page *pg = p ? g_new0(Page, 1) : NULL;
	if (pg) {
		pg->p = p, pg->d = g_object_ref(d->d), pg->index = index;
		poppler_page_get_size(p, &pg->w, &pg->h);
	}
	return give(env, re, pg != NULL, pg ? put(K_PAGE, 0, pg) : 0);
}

J(jint, ClosePage, jint page) { return drop(page, K_PAGE); }

J(jint, GetPageSize, jint page, jobject size)
{
	Page *pg = get(page, K_PAGE);
	if (!pg)
		return E_PARAM;
	seti(env, size, "x", lround(pg->w)), seti(env, size, "y", lround(pg->h));
	return OK;
}

J(jint, GetPageBBox, jint page, jobject box)
{
	Page *pg = get(page, K_PAGE);
	if (!pg)
		return E_PARAM;
	setrect(env, box, 0, pg->h, pg->w, 0);
	return OK;
}

J(jint, StartParsePage, jint page, jboolean pause, jboolean setFont) { return parsed(page) ? OK : E_PARAM; }
J(jint, ContinueParsePage, jint page, jboolean pause) { return parsed(page) ? OK : E_PARAM; }

J(jint, GetParseProgress, jint page)
{
	Page *pg = get(page, K_PAGE);
	return pg ? pg->parsed ? 100 : 0 : -1;
}

J(jint, CreatePDFText, jint page) { return parsed(page) ? page : 0; }

J(jint, CreateRenderContext, jint page, jobject re)
{
	gboolean ok = get(page, K_PAGE) != NULL;
	return give(env, re, ok, ok ? put(K_CTX, page, g_new0(char, 1)) : 0);
}

J(jint, DestoryRenderContext, jint page, jint ctx) { return drop(ctx, K_CTX); }

/* page space (points, y up) to device space: the page, turned by rot quarter turns clockwise, fills w x h at (sx, sy) */
static void place(cairo_matrix_t *m, Page *pg, int sx, int sy, int w, int h, int rot)
{
	double a = w / pg->w, b = h / pg->h, c = h / pg->w, d = w / pg->h;
	switch (rot & 3) {
	case 0: cairo_matrix_init(m, a, 0, 0, b, sx, sy); break;
	case 1: cairo_matrix_init(m, 0, c, -d, 0, sx + w, sy); break;
	case 2: cairo_matrix_init(m, -a, 0, 0, -b, sx + w, sy + h); break;
	default: cairo_matrix_init(m, 0, -c, d, 0, sx, sy + h);
	}
}

static int convert(JNIEnv *env, int page, int sx, int sy, int w, int h, int rot, jobject o, gboolean rect, gboolean todev)
{
	static const char *f[2][4] = { { "x", "y" }, { "left", "top", "right", "bottom" } };
	Page *pg = get(page, K_PAGE);
	if (!pg || !o || w <= 0 || h <= 0)
		return E_PARAM;
	cairo_matrix_t m;
	double x[2], y[2];
	place(&m, pg, sx, sy, w, h, rot);
	if (!todev)
		cairo_matrix_invert(&m);
	for (int i = 0; i <= rect; i++) {
		x[i] = geti(env, o, f[rect][2 * i]), y[i] = geti(env, o, f[rect][2 * i + 1]);
		if (todev)
			y[i] = pg->h - y[i];
		cairo_matrix_transform_point(&m, &x[i], &y[i]);
		if (!todev)
			y[i] = pg->h - y[i];
	}
	if (!rect)
		seti(env, o, "x", lround(x[0])), seti(env, o, "y", lround(y[0]));
	else if (todev)
		setrect(env, o, MIN(x[0], x[1]), MIN(y[0], y[1]), MAX(x[0], x[1]), MAX(y[0], y[1]));
	else
		setrect(env, o, MIN(x[0], x[1]), MAX(y[0], y[1]), MAX(x[0], x[1]), MIN(y[0], y[1]));
	return OK;
}

J(jint, DeviceToPageRect, jint page, jint sx, jint sy, jint w, jint h, jint rot, jobject r) { return convert(env, page, sx, sy, w, h, rot, r, TRUE, FALSE); }
J(jint, DeviceToPagePoint, jint page, jint sx, jint sy, jint w, jint h, jint rot, jobject p) { return convert(env, page, sx, sy, w, h, rot, p, FALSE, FALSE); }
J(jint, PageToDeviceRect, jint page, jint sx, jint sy, jint w, jint h, jint rot, jobject r) { return convert(env, page, sx, sy, w, h, rot, r, TRUE, TRUE); }
J(jint, PageToDevicePoint, jint page, jint sx, jint sy, jint w, jint h, jint rot, jobject p) { return convert(env, page, sx, sy, w, h, rot, p, FALSE, TRUE); }

/* bitmaps: cairo ARGB32, which is BGRA in memory on the little-endian hosts */

J(jint, CreateDIB, jint w, jint h, jint format, jint stride, jobject re, jint cookie)
{
	int min = cairo_format_stride_for_width(CAIRO_FORMAT_ARGB32, w);
	if (w <= 0 || h <= 0 || (format != 2 && format != 3))
		return E_PARAM;
	Dib *b = g_new0(Dib, 1);
	b->w = w, b->h = h, b->stride = stride >= min && stride % 4 == 0 ? stride : min;
	if (!(b->px = g_try_malloc0((gsize)b->stride * h))) {
		g_free(b);
		return E_MEMORY;
	}
	recv(env, re, put(K_DIB, 0, b));
	return OK;
}

J(jint, DestoryDIB, jint dib) { return drop(dib, K_DIB); }

J(jint, GetDIBWidth, jint dib)
{
	Dib *b = get(dib, K_DIB);
	return b ? b->w : -1;
}

J(jint, GetDIBHeight, jint dib)
{
	Dib *b = get(dib, K_DIB);
	return b ? b->h : -1;
}

J(jint, GetDIBStride, jint dib)
{
	Dib *b = get(dib, K_DIB);
	return b ? b->stride : -1;
}

J(jint, GetDibData, jint dib) { return get(dib, K_DIB) ? dib : 0; }

J(jint, Memset, jint buf, jint value, jint count)
{
	Dib *b = get(buf, K_DIB);
	if (!b)
		return E_PARAM;
	memset(b->px, value & 0xff, count < 0 || count > b->stride * b->h ? b->stride * b->h : count);
	return OK;
}

static int pixels(JNIEnv *env, Dib *b, jintArray arr, int x, int y, int w, int h)
{
	if (!b || !arr || w < 0 || h < 0 || (jlong)w * h > (*env)->GetArrayLength(env, arr))
		return E_PARAM;
	jint *out = (*env)->GetIntArrayElements(env, arr, NULL);
	for (int j = 0; j < h; j++)
		for (int i = 0; i < w; i++) {
			int px = x + i, py = y + j;
			out[j * w + i] = px >= 0 && py >= 0 && px < b->w && py < b->h ? ((guint32 *)(b->px + py * b->stride))[px] | 0xff000000 : 0xffffffff;
		}
	(*env)->ReleaseIntArrayElements(env, arr, out, 0);
	return OK;
}

J(jint, GetDibDataAsArray, jint dib, jintArray arr, jint row, jint rows)
{
	Dib *b = get(dib, K_DIB);
	return b ? pixels(env, b, arr, 0, row, b->w, rows < 0 ? b->h - row : rows) : E_PARAM;
}

J(jint, GetDibPartDataAsArray, jint dib, jintArray arr, jint x, jint y, jint w, jint h) { return pixels(env, get(dib, K_DIB), arr, x, y, w, h); }

J(jint, DrawToCanvas__IIIIIIILandroid_graphics_Canvas_2, jint dib, jint sx, jint sy, jint x, jint y, jint w, jint h, jobject canvas) { return E_ERROR; }
J(jint, DrawToCanvas__ILandroid_graphics_Rect_2Landroid_graphics_Rect_2Landroid_graphics_Canvas_2, jint dib, jobject src, jobject dst, jobject canvas) { return E_ERROR; }

/* rendering */

static cairo_t *paint(Dib *b)
{
	cairo_surface_t *s = cairo_image_surface_create_for_data(b->px, CAIRO_FORMAT_ARGB32, b->w, b->h, b->stride);
	cairo_t *cr = cairo_create(s);
	cairo_surface_destroy(s);
	return cr;
}

static int render(JNIEnv *env, int page, int dib, int sx, int sy, int w, int h, int rot, int flags, jobject clip)
{
	Page *pg = get(page, K_PAGE);
	Dib *b = get(dib, K_DIB);
	if (!pg || !b || w <= 0 || h <= 0)
		return E_PARAM;
	cairo_t *cr = paint(b);
	cairo_matrix_t m;
	if (clip) {
		int l = geti(env, clip, "left"), t = geti(env, clip, "top");
		cairo_rectangle(cr, l, t, geti(env, clip, "right") - l, geti(env, clip, "bottom") - t);
		cairo_clip(cr);
	}
	place(&m, pg, sx, sy, w, h, rot);
	cairo_set_matrix(cr, &m);
	cairo_rectangle(cr, 0, 0, pg->w, pg->h);
	cairo_set_source_rgb(cr, 1, 1, 1);
	cairo_fill(cr);
	if (flags & 1)
		poppler_page_render(pg->p, cr);
	else
		poppler_page_render_for_printing_with_options(pg->p, cr, POPPLER_PRINT_DOCUMENT);
	cairo_destroy(cr);
	return OK;
}

J(jint, StartRenderPage, jint page, jint dib, jint sx, jint sy, jint w, jint h, jint rot, jint flags, jobject clip, jboolean pause, jint ctx)
{
	return render(env, page, dib, sx, sy, w, h, rot, flags, clip);
}

J(jint, ContinueRenderPage, jint page, jboolean pause, jint ctx) { return get(page, K_PAGE) ? OK : E_PARAM; }
J(jint, GetRenderProgress, jint page) { return get(page, K_PAGE) ? 100 : -1; }

J(jint, AnnotRTStartRender, jint page, jint dib, jint sx, jint sy, jint w, jint h, jint rot, jboolean pause)
{
	return render(env, page, dib, sx, sy, w, h, rot, 1, NULL);
}

J(jint, AnnotTranslateRectForRTRender, jint page, jint x, jint y, jint w, jint h, jint rot) { return get(page, K_PAGE) ? OK : E_PARAM; }

/* text: the text handle is the page handle */

static int char_at(Page *pg, double x, double y, gboolean nearest)
{
	double best = nearest ? G_MAXDOUBLE : 0.01;
	int at = -1;
	y = pg->h - y;
	for (int i = 0; i < pg->n; i++) {
		PopplerRectangle *r = &pg->rects[i];
		double dx = MAX(MAX(r->x1 - x, x - r->x2), 0), dy = MAX(MAX(r->y1 - y, y - r->y2), 0);
		if (pg->text[i] != '\n' && dx * dx + dy * dy < best)
			best = dx * dx + dy * dy, at = i;
	}
	return at;
}

/* the line boxes covering chars [from, from + len); returns their count and, as *got, box k (y down) */
static int spans(Page *pg, int from, int len, int k, PopplerRectangle *got)
{
	PopplerRectangle cur = { 0 };
	int n = 0;
	for (int i = MAX(from, 0); i < from + len && i < pg->n; i++) {
		PopplerRectangle r = pg->rects[i];
		if (pg->text[i] == '\n')
			continue;
		if (n && r.y1 < cur.y2 && r.y2 > cur.y1)
			cur.x1 = MIN(cur.x1, r.x1), cur.y1 = MIN(cur.y1, r.y1), cur.x2 = MAX(cur.x2, r.x2), cur.y2 = MAX(cur.y2, r.y2);
		else
			n++, cur = r;
		if (n - 1 == k)
			*got = cur;
	}
	return n;
}

static int span_rect(JNIEnv *env, Page *pg, int from, int len, int k, jobject rect)
{
	PopplerRectangle r;
	if (k < 0 || k >= spans(pg, from, len, k, &r))
		return E_PARAM;
	setrect(env, rect, r.x1, pg->h - r.y1, r.x2, pg->h - r.y2);
	return OK;
}

static jstring text_in(JNIEnv *env, Page *pg, double l, double t, double r, double b)
{
	GString *s = g_string_new(NULL);
	for (int i = 0; i < pg->n; i++) {
		double cx = (pg->rects[i].x1 + pg->rects[i].x2) / 2, cy = pg->h - (pg->rects[i].y1 + pg->rects[i].y2) / 2;
		if (cx >= MIN(l, r) && cx <= MAX(l, r) && cy >= MIN(t, b) && cy <= MAX(t, b))
			g_string_append_unichar(s, pg->text[i]);
	}
	jstring j = jstr(env, s->str);
	g_string_free(s, TRUE);
	return j;
}

J(jint, GetCharCount, jint text, jobject count)
{
	Page *pg = parsed(text);
	return give(env, count, pg != NULL, pg ? pg->n : 0);
}

J(jint, GetCharInfo, jint text, jint index, jobject info)
{
	Page *pg = parsed(text);
	if (!pg || !info || index < 0 || index >= pg->n)
		return E_PARAM;
	PopplerRectangle *r = &pg->rects[index];
	seti(env, info, "unicode", pg->text[index]);
	setrect(env, make(env, info, "rect", "com/Zaltero/Native/Rectangle"), r->x1, pg->h - r->y1, r->x2, pg->h - r->y2);
	jobject p = make(env, info, "p", "com/Zaltero/Native/Point");
	seti(env, p, "x", lround(r->x1)), seti(env, p, "y", lround(pg->h - r->y2));
	return OK;
}

J(jint, GetCharIndexAtPos, jint text, jdouble x, jdouble y, jobject id)
{
	Page *pg = parsed(text);
	int i = pg ? char_at(pg, x, y, FALSE) : -1;
	if (i < 0)
		return pg ? E_NOTFOUND : E_PARAM;
	recv(env, id, i);
	return OK;
}

J(jstring, GetTextFromRect, jint text, jint l, jint t, jint r, jint b)
{
	Page *pg = parsed(text);
	return pg ? text_in(env, pg, l, t, r, b) : NULL;
}

/* search: mask bit 1 matches case, bit 2 whole words */

static gboolean match_at(Page *pg, int i)
{
	if (i < 0 || i + pg->plen > pg->n)
		return FALSE;
	for (int k = 0; k < pg->plen; k++)
		if (pg->mask & 1 ? pg->text[i + k] != pg->pat[k] : g_unichar_tolower(pg->text[i + k]) != g_unichar_tolower(pg->pat[k]))
			return FALSE;
	return !(pg->mask & 2) || ((i == 0 || !g_unichar_isalnum(pg->text[i - 1]))
		&& (i + pg->plen == pg->n || !g_unichar_isalnum(pg->text[i + pg->plen])));
}

static int seek(Page *pg, int from, int step)
{
	for (int i = from; pg && pg->plen && i >= 0 && i < pg->n; i += step)
		if (match_at(pg, i)) {
			pg->found = i;
			return OK;
		}
	return pg ? E_NOTFOUND : E_PARAM;
}

J(jint, FindFrom, jint text, jstring str, jint mask, jint start)
{
	Page *pg = parsed(text);
	char *s = cstr(env, str);
	glong n = 0;
	if (!pg || !s || !*s) {
		g_free(s);
		return E_PARAM;
	}
	g_free(pg->pat);
	pg->pat = g_utf8_to_ucs4_fast(s, -1, &n);
	pg->plen = n, pg->mask = mask, pg->found = -1;
	g_free(s);
	return seek(pg, MAX(start, 0), 1);
}

J(jint, FindNext, jint text)
{
	Page *pg = parsed(text);
	return seek(pg, pg ? pg->found + 1 : 0, 1);
}

J(jint, FindPrev, jint text)
{
	Page *pg = parsed(text);
	return pg && pg->found < 0 ? E_NOTFOUND : seek(pg, pg ? pg->found - 1 : 0, -1);
}

J(jint, CountFoundRect, jint text)
{
	Page *pg = parsed(text);
	return !pg ? -1 : pg->found < 0 ? 0 : spans(pg, pg->found, pg->plen, -1, NULL);
}

J(jint, GetFoundRect, jint text, jint i, jobject rect)
{
	Page *pg = parsed(text);
	return !pg || pg->found < 0 ? E_PARAM : span_rect(env, pg, pg->found, pg->plen, i, rect);
}

J(jint, GetSearchPos, jint text)
{
	Page *pg = parsed(text);
	return pg ? pg->found : -1;
}

/* the wrapper's document-level search: (document, page index, pattern, match case) */
J(jint, QuickSearch, jint doc, jint pageIndex, jstring str, jboolean matchCase)
{
	Doc *d = get(doc, K_DOC);
	char *s = cstr(env, str);
	PopplerPage *p = d && s ? poppler_document_get_page(d->d, pageIndex) : NULL;
	GList *hits = p ? poppler_page_find_text_with_options(p, s, matchCase ? POPPLER_FIND_CASE_SENSITIVE : POPPLER_FIND_DEFAULT) : NULL;
	int err = !p ? E_PARAM : hits ? OK : E_NOTFOUND;
	g_list_free_full(hits, (GDestroyNotify)poppler_rectangle_free);
	if (p)
		g_object_unref(p);
	g_free(s);
	return err;
}

/* selection: from and to page points (the wrapper's x and y), nearest chars */

J(jint, SelectStart, jint text, jint x, jint y)
{
	Page *pg = parsed(text);
	int i = pg ? char_at(pg, x, y, TRUE) : -1;
	if (i < 0)
		return 0;
	Sel *s = g_new(Sel, 1);
	s->page = text, s->a = s->b = i;
	return put(K_SEL, text, s);
}

J(jint, SelectMove, jint sel, jint x, jint y, jint flag)
{
	Sel *s = get(sel, K_SEL);
	Page *pg = s ? parsed(s->page) : NULL;
	int i = pg ? char_at(pg, x, y, TRUE) : -1;
	if (i < 0)
		return E_PARAM;
	s->b = i;
	return OK;
}

J(jint, SelectCountRect, jint text, jint sel)
{
	Sel *s = get(sel, K_SEL);
	Page *pg = s ? parsed(s->page) : NULL;
	return pg ? spans(pg, MIN(s->a, s->b), ABS(s->a - s->b) + 1, -1, NULL) : -1;
}

J(jint, SelectGetRect, jint text, jint sel, jint i, jobject rect)
{
	Sel *s = get(sel, K_SEL);
	Page *pg = s ? parsed(s->page) : NULL;
	return pg ? span_rect(env, pg, MIN(s->a, s->b), ABS(s->a - s->b) + 1, i, rect) : E_PARAM;
}

J(jstring, SelectGetStringData, jint text, jobject r)
{
	Page *pg = parsed(text);
	return pg && r ? text_in(env, pg, geti(env, r, "left"), geti(env, r, "top"), geti(env, r, "right"), geti(env, r, "bottom")) : NULL;
}

J(jint, SelectRelease, jint text, jint sel) { return drop(sel, K_SEL); }
J(jint, SelectTestGetString, jint text) { return 0; }

/* links and actions */

J(jint, LinkGetCount, jint page, jobject count, jint flags)
{
	Page *pg = parsed(page);
	return give(env, count, pg != NULL, pg ? pg->links->len : 0);
}

static Link *link_of(int page, int i)
{
	Page *pg = parsed(page);
	return pg && i >= 0 && i < (int)pg->links->len ? &g_array_index(pg->links, Link, i) : NULL;
}

J(jint, LinkGetAreaCount, jint page, jint i, jobject count) { return give(env, count, link_of(page, i) != NULL, 1); }

J(jint, LinkGetArea, jint page, jint i, jint area, jobjectArray points)
{
	Link *k = link_of(page, i);
	if (!k || area != 0 || !points || (*env)->GetArrayLength(env, points) < 4)
		return E_PARAM;
	double x[4] = { k->area.x1, k->area.x2, k->area.x2, k->area.x1 }, y[4] = { k->area.y2, k->area.y2, k->area.y1, k->area.y1 };
	for (int j = 0; j < 4; j++) {
		jobject p = (*env)->GetObjectArrayElement(env, points, j);
		seti(env, p, "x", lround(x[j])), seti(env, p, "y", lround(y[j]));
	}
	return OK;
}

J(jint, LinkGetAction, jint page, jint i, jobject re)
{
	Link *k = link_of(page, i);
	return give(env, re, k != NULL, k ? k->action : 0);
}

static int dest_page(Action *x)
{
	PopplerDest *d = !x ? NULL : x->a->type == POPPLER_ACTION_GOTO_DEST ? x->a->goto_dest.dest
		: x->a->type == POPPLER_ACTION_GOTO_REMOTE ? x->a->goto_remote.dest : NULL;
	if (!d || d->type != POPPLER_DEST_NAMED)
		return d ? d->page_num - 1 : -1;
	PopplerDest *f = poppler_document_find_dest(x->d, d->named_dest);
	int p = f ? f->page_num - 1 : -1;
	if (f)
		poppler_dest_free(f);
	return p;
}

static const char *action_text(Action *x)
{
	switch (x ? x->a->type : POPPLER_ACTION_NONE) {
	case POPPLER_ACTION_URI: return x->a->uri.uri;
	case POPPLER_ACTION_GOTO_REMOTE: return x->a->goto_remote.file_name;
	case POPPLER_ACTION_LAUNCH: return x->a->launch.file_name;
	default: return NULL;
	}
}

J(jint, ActionGetType, jint doc, jint act, jobject type, jobject size)
{
	Action *x = get(act, K_ACTION);
	if (!x)
		return E_PARAM;
	PopplerActionType t = x->a->type;
	const char *s = action_text(x);
	recv(env, type, t == POPPLER_ACTION_GOTO_DEST ? 1 : t == POPPLER_ACTION_GOTO_REMOTE ? 2 : t == POPPLER_ACTION_URI ? 3 : t == POPPLER_ACTION_LAUNCH ? 4 : 0);
	recv(env, size, s ? strlen(s) : dest_page(x) >= 0);
	return OK;
}

J(jint, ActionGetIntData, jint doc, jint act, jint type, jint datatype, jint index) { return dest_page(get(act, K_ACTION)); }
J(jstring, ActionGetStringData, jint doc, jint act, jint type, jint datatype, jint index) { return jstr(env, action_text(get(act, K_ACTION))); }

/* outline, read whole on first use */

static int walk(int doc, PopplerDocument *d, PopplerIndexIter *it)
{
	int first = 0;
	Mark *prev = NULL;
	do {
		PopplerAction *a = poppler_index_iter_get_action(it);
		PopplerIndexIter *c = poppler_index_iter_get_child(it);
		Mark *m = g_new0(Mark, 1);
		m->title = g_strdup(a->any.title);
		m->action = action(doc, d, a);
		poppler_action_free(a);
		if (c)
			m->child = walk(doc, d, c), poppler_index_iter_free(c);
		int h = put(K_MARK, doc, m);
		if (prev)
			prev->next = h;
		else
			first = h;
		prev = m;
	} while (poppler_index_iter_next(it));
	return first;
}

static Doc *outline(int doc)
{
	Doc *d = get(doc, K_DOC);
	if (d && !d->outlined) {
		PopplerIndexIter *it = poppler_index_iter_new(d->d);
		d->outline = it ? walk(doc, d->d, it) : 0;
		if (it)
			poppler_index_iter_free(it);
		d->outlined = TRUE;
	}
	return d;
}

J(jint, BookMarkGetFirstChild, jint doc, jint parent, jobject node)
{
	Doc *d = outline(doc);
	Mark *m = get(parent, K_MARK);
	return give(env, node, d && (m || !parent), m ? m->child : d ? d->outline : 0);
}

J(jint, BookMarkGetNextSibling, jint doc, jint mark, jobject node)
{
	Mark *m = get(mark, K_MARK);
	return give(env, node, m != NULL, m ? m->next : 0);
}

J(jstring, BookMarkGetTitle, jint mark)
{
	Mark *m = get(mark, K_MARK);
	return m ? jstr(env, m->title) : NULL;
}

J(jint, BookMarkGetPage, jint doc, jint mark, jobject page)
{
	Mark *m = get(mark, K_MARK);
	int p = m ? dest_page(get(m->action, K_ACTION)) : -1;
	if (p < 0)
		return m ? E_NOTFOUND : E_PARAM;
	recv(env, page, p);
	return OK;
}

J(jint, BookMarkGetAction, jint doc, jint mark, jobject re)
{
	Mark *m = get(mark, K_MARK);
	return give(env, re, m != NULL, m ? m->action : 0);
}

/* annotations: the page's visible ones other than links, popups and form fields, in page order */

static GPtrArray *annots(Page *pg)
{
	GPtrArray *v = g_ptr_array_new_with_free_func(g_object_unref);
	GList *m = poppler_page_get_annot_mapping(pg->p);
	for (GList *l = m; l; l = l->next) {
		PopplerAnnot *a = ((PopplerAnnotMapping *)l->data)->annot;
		PopplerAnnotType t = poppler_annot_get_annot_type(a);
		if (t != POPPLER_ANNOT_LINK && t != POPPLER_ANNOT_POPUP && t != POPPLER_ANNOT_WIDGET && !(poppler_annot_get_flags(a) & POPPLER_ANNOT_FLAG_HIDDEN))
			g_ptr_array_add(v, g_object_ref(a));
	}
	poppler_page_free_annot_mapping(m);
	return v;
}

static int annot_type(PopplerAnnot *a)
{
	switch (poppler_annot_get_annot_type(a)) {
	case POPPLER_ANNOT_TEXT: return 1;
	case POPPLER_ANNOT_HIGHLIGHT: return 2;
	case POPPLER_ANNOT_LINE: case POPPLER_ANNOT_INK: case POPPLER_ANNOT_POLY_LINE: return 4;
	default: return 0;
	}
}

static int annot_at(Page *pg, GPtrArray *v, double x, double y, int types)
{
	for (int i = v->len - 1; i >= 0; i--) {
		PopplerRectangle r;
		poppler_annot_get_rectangle(v->pdata[i], &r);
		if (x >= r.x1 && x <= r.x2 && y >= r.y1 && y <= r.y2 && (types <= 0 || annot_type(v->pdata[i]) & types))
			return i;
	}
	return -1;
}

static void show(Step *s, gboolean on)
{
	for (guint i = 0; i < s->annots->len; i++) {
		PopplerAnnot *a = s->annots->pdata[i];
		PopplerAnnotFlag f = poppler_annot_get_flags(a);
		poppler_annot_set_flags(a, on ? f & ~POPPLER_ANNOT_FLAG_HIDDEN : f | POPPLER_ANNOT_FLAG_HIDDEN);
	}
}

static void clear_step(gpointer s)
{
	g_ptr_array_unref(((Step *)s)->annots);
}

static void record(Page *pg, GPtrArray *v, gboolean added)
{
	Step s = { v, pg->index, added };
	if (!hist) {
		hist = g_array_new(FALSE, FALSE, sizeof(Step));
		g_array_set_clear_func(hist, clear_step);
	}
	g_array_set_size(hist, done);
	g_array_append_val(hist, s);
	if (++done > hist_max && hist_max > 0)
		g_array_remove_index(hist, 0), done--;
}

static int add(Page *pg, GPtrArray *v, const char *author, int color, int opacity)
{
	PopplerColor c = { (color >> 16 & 0xff) * 257, (color >> 8 & 0xff) * 257, (color & 0xff) * 257 };
	if (!v->len) {
		g_ptr_array_unref(v);
		return -1;
	}
	for (guint i = 0; i < v->len; i++) {
		poppler_annot_set_color(v->pdata[i], &c);
		poppler_annot_markup_set_opacity(POPPLER_ANNOT_MARKUP(v->pdata[i]), CLAMP(opacity, 0, 100) / 100.0);
		if (author)
			poppler_annot_markup_set_label(POPPLER_ANNOT_MARKUP(v->pdata[i]), author);
		poppler_page_add_annot(pg->p, v->pdata[i]);
	}
	record(pg, v, TRUE);
	GPtrArray *all = annots(pg);
	int n = all->len;
	g_ptr_array_unref(all);
	return n - 1;
}

J(void, AnnotSetRTModeOn, jint maxRecordCount, jint annotType)
{
	hist_max = MAX(maxRecordCount, 0);
}

J(jint, AnnotGetCount, jint page, jobject count)
{
	Page *pg = get(page, K_PAGE);
	GPtrArray *v = pg ? annots(pg) : NULL;
	int err = give(env, count, v != NULL, v ? v->len : 0);
	if (v)
		g_ptr_array_unref(v);
	return err;
}

J(jint, AnnotGetIndexAtPoint, jint page, jint x, jint y)
{
	Page *pg = get(page, K_PAGE);
	if (!pg)
		return -1;
	GPtrArray *v = annots(pg);
	int i = annot_at(pg, v, x, y, 0);
	g_ptr_array_unref(v);
	return i;
}

static PopplerAnnot *annot(int page, int i)
{
	Page *pg = get(page, K_PAGE);
	GPtrArray *v = pg ? annots(pg) : NULL;
	PopplerAnnot *a = v && i >= 0 && i < (int)v->len ? g_object_ref(v->pdata[i]) : NULL;
	if (v)
		g_ptr_array_unref(v);
	return a;
}

J(jint, AnnotGetIntInfo, jint page, jint i, jint info, jobject re)
{
	PopplerAnnot *a = annot(page, i);
	PopplerColor *c = a && info == INFO_COLOR ? poppler_annot_get_color(a) : NULL;
	int err = OK;
	if (!a)
		return E_PARAM;
	if (info == INFO_TYPE)
		recv(env, re, annot_type(a));
	else if (info == INFO_COLOR)
		recv(env, re, c ? 0xff000000 | (c->red >> 8) << 16 | (c->green >> 8) << 8 | c->blue >> 8 : 0);
	else if (info == INFO_OPACITY)
		recv(env, re, POPPLER_IS_ANNOT_MARKUP(a) ? lround(poppler_annot_markup_get_opacity(POPPLER_ANNOT_MARKUP(a)) * 100) : 100);
	else
		err = E_PARAM;
	g_free(c);
	g_object_unref(a);
	return err;
}

J(jbyteArray, AnnotGetStringInfo, jint page, jint i, jint info)
{
	PopplerAnnot *a = annot(page, i);
	char *s = !a ? NULL : info == INFO_CONTENTS ? poppler_annot_get_contents(a)
		: info == INFO_AUTHOR && POPPLER_IS_ANNOT_MARKUP(a) ? poppler_annot_markup_get_label(POPPLER_ANNOT_MARKUP(a)) : NULL;
	if (a)
		g_object_unref(a);
	return u16le(env, s);
}

J(jint, AnnotSetIntInfo, jint page, jint i, jint info, jint value)
{
	PopplerAnnot *a = annot(page, i);
	PopplerColor c = { (value >> 16 & 0xff) * 257, (value >> 8 & 0xff) * 257, (value & 0xff) * 257 };
	int err = OK;
	if (!a)
		return E_PARAM;
	if (info == INFO_COLOR)
		poppler_annot_set_color(a, &c);
	else if (info == INFO_OPACITY && POPPLER_IS_ANNOT_MARKUP(a))
		poppler_annot_markup_set_opacity(POPPLER_ANNOT_MARKUP(a), CLAMP(value, 0, 100) / 100.0);
	else
		err = E_PARAM;
	g_object_unref(a);
	return err;
}

J(jint, AnnotSetStringInfo, jint page, jint i, jint info, jstring value)
{
	PopplerAnnot *a = annot(page, i);
	char *s = cstr(env, value);
	int err = OK;
	if (a && info == INFO_CONTENTS)
		poppler_annot_set_contents(a, s);
	else if (a && info == INFO_AUTHOR && POPPLER_IS_ANNOT_MARKUP(a))
		poppler_annot_markup_set_label(POPPLER_ANNOT_MARKUP(a), s);
	else
		err = E_PARAM;
	if (a)
		g_object_unref(a);
	g_free(s);
	return err;
}

J(jint, AnnotRTAddNote, jint page, jstring content, jstring author, jint color, jint opacity, jobject rect)
{
	Page *pg = get(page, K_PAGE);
	if (!pg || !rect)
		return -1;
	int l = geti(env, rect, "left"), t = geti(env, rect, "top"), r = geti(env, rect, "right"), b = geti(env, rect, "bottom");
	PopplerRectangle box = { MIN(l, r), MIN(t, b), MAX(l, r), MAX(t, b) };
	GPtrArray *v = g_ptr_array_new_with_free_func(g_object_unref);
	char *c = cstr(env, content), *a = cstr(env, author);
	g_ptr_array_add(v, poppler_annot_text_new(pg->d, &box));
	poppler_annot_set_contents(v->pdata[0], c);
	int i = add(pg, v, a, color, opacity);
	g_free(c), g_free(a);
	return i;
}

/* a highlight over the selection sel, one quadrilateral per line */
J(jint, AnnotRTAddHighlight, jint page, jstring author, jint color, jint opacity, jint sel)
{
	Page *pg = parsed(page);
	Sel *s = get(sel, K_SEL);
	if (!pg || !s)
		return -1;
	int from = MIN(s->a, s->b), len = ABS(s->a - s->b) + 1, n = spans(pg, from, len, -1, NULL);
	GArray *quads = g_array_new(FALSE, FALSE, sizeof(PopplerQuadrilateral));
	PopplerRectangle box = { G_MAXDOUBLE, G_MAXDOUBLE, -G_MAXDOUBLE, -G_MAXDOUBLE };
	for (int k = 0; k < n; k++) {
		PopplerRectangle r;
		spans(pg, from, len, k, &r);
		double top = pg->h - r.y1, bottom = pg->h - r.y2;
		PopplerQuadrilateral q = { { r.x1, top }, { r.x2, top }, { r.x1, bottom }, { r.x2, bottom } };
		g_array_append_val(quads, q);
		box.x1 = MIN(box.x1, r.x1), box.y1 = MIN(box.y1, bottom), box.x2 = MAX(box.x2, r.x2), box.y2 = MAX(box.y2, top);
	}
	GPtrArray *v = g_ptr_array_new_with_free_func(g_object_unref);
	char *a = cstr(env, author);
	if (n)
		g_ptr_array_add(v, poppler_annot_text_markup_new_highlight(pg->d, &box, quads));
	g_array_unref(quads);
	int i = add(pg, v, a, color, opacity);
	g_free(a);
	return i;
}

/* pencil strokes (page points) as line annotations, one per segment; this poppler has no ink annotations to make */
J(jint, AnnotRTAddPencil, jint page, jobjectArray lines, jstring author, jint color, jint opacity, jint width, jint direction)
{
	Page *pg = get(page, K_PAGE);
	if (!pg || !lines)
		return E_PARAM;
	GPtrArray *v = g_ptr_array_new_with_free_func(g_object_unref);
	for (int i = 0; i < (*env)->GetArrayLength(env, lines); i++) {
		jobject line = (*env)->GetObjectArrayElement(env, lines, i);
		jobjectArray pts = line ? (*env)->GetObjectField(env, line, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, line), "points", "[Lcom/Zaltero/Native/Point;")) : NULL;
		int n = pts ? MIN(geti(env, line, "pointCount"), (*env)->GetArrayLength(env, pts)) : 0;
		PopplerPoint prev = { 0 };
		for (int k = 0; k < n; k++) {
			jobject p = (*env)->GetObjectArrayElement(env, pts, k);
			PopplerPoint cur = { geti(env, p, "x"), geti(env, p, "y") };
			double pad = MAX(width, 1);
			PopplerRectangle box = { MIN(prev.x, cur.x) - pad, MIN(prev.y, cur.y) - pad, MAX(prev.x, cur.x) + pad, MAX(prev.y, cur.y) + pad };
			if (k)
				g_ptr_array_add(v, poppler_annot_line_new(pg->d, &box, &prev, &cur));
			prev = cur;
			(*env)->DeleteLocalRef(env, p);
		}
	}
	char *a = cstr(env, author);
	int i = add(pg, v, a, color, opacity);
	g_free(a);
	return i < 0 ? E_PARAM : OK;
}

/* hides the topmost annotation at the page point pt, of the ANNOT_* types given (all when 0) */
J(jint, AnnotRTDelete, jint page, jobject pt, jint types)
{
	Page *pg = get(page, K_PAGE);
	if (!pg || !pt)
		return E_PARAM;
	GPtrArray *v = annots(pg);
	int i = annot_at(pg, v, geti(env, pt, "x"), geti(env, pt, "y"), types);
	if (i >= 0) {
		GPtrArray *one = g_ptr_array_new_with_free_func(g_object_unref);
		g_ptr_array_add(one, g_object_ref(v->pdata[i]));
		record(pg, one, FALSE);
		show(&g_array_index(hist, Step, done - 1), FALSE);
	}
	g_ptr_array_unref(v);
	return i >= 0 ? OK : E_NOTFOUND;
}

J(jint, AnnotPencilAddLine, jobjectArray points) { return 0; }

/* undo and redo: re gets the page of the step; a negative pageIndex only asks */
J(jint, AnnotUndo, jobject re, jint doc, jint pageIndex)
{
	if (!done)
		return E_NOTFOUND;
	Step *s = &g_array_index(hist, Step, done - 1);
	recv(env, re, s->page);
	if (pageIndex >= 0)
		show(s, !s->added), done--;
	return OK;
}

J(jint, AnnotRedo, jobject re, jint doc, jint pageIndex)
{
	if (!hist || done >= hist->len)
		return E_NOTFOUND;
	Step *s = &g_array_index(hist, Step, done);
	recv(env, re, s->page);
	if (pageIndex >= 0)
		show(s, s->added), done++;
	return OK;
}

J(jint, AnnotGetHistoryCount) { return hist ? hist->len : 0; }
J(void, AnnotCleanHistroy) { clear_history(); }

/* reflow: the page's words in lines at the given width */

static void font(cairo_t *cr)
{
	cairo_select_font_face(cr, "sans-serif", CAIRO_FONT_SLANT_NORMAL, CAIRO_FONT_WEIGHT_NORMAL);
	cairo_set_font_size(cr, FONT);
}

J(jint, AllocReflowedPage) { return put(K_RF, 0, g_new0(Reflow, 1)); }
J(void, DestroyReflowedPage, jint rf) { drop(rf, K_RF); }

J(jint, RFStartParse, jint rf, jint page, jfloat width, jfloat fitHeight, jboolean pause, jint flags)
{
	Reflow *f = get(rf, K_RF);
	Page *pg = parsed(page);
	if (!f || !pg || width <= 2 * MARGIN)
		return E_PARAM;
	cairo_surface_t *s = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, 1, 1);
	cairo_t *cr = cairo_create(s);
	char *text = g_ucs4_to_utf8(pg->text, pg->n, NULL, NULL, NULL);
	char **words = g_strsplit_set(text ? text : "", " \t\r\n", -1);
	GString *line = g_string_new(NULL);
	font(cr);
	if (f->lines)
		g_ptr_array_unref(f->lines);
	f->lines = g_ptr_array_new_with_free_func(g_free);
	for (char **w = words; *w; w++) {
		gsize keep = line->len;
		cairo_text_extents_t e;
		if (!**w)
			continue;
		g_string_append_printf(line, keep ? " %s" : "%s", *w);
		cairo_text_extents(cr, line->str, &e);
		if (keep && e.x_advance > width - 2 * MARGIN) {
			g_string_truncate(line, keep);
			g_ptr_array_add(f->lines, g_strdup(line->str));
			g_string_assign(line, *w);
		}
	}
	if (line->len)
		g_ptr_array_add(f->lines, g_strdup(line->str));
	f->w = width, f->h = 2 * MARGIN + LEADING * MAX(f->lines->len, 1);
	g_string_free(line, TRUE), g_strfreev(words), g_free(text);
	cairo_destroy(cr), cairo_surface_destroy(s);
	return OK;
}

J(jint, RFContinueParse, jint rf) { return get(rf, K_RF) ? OK : E_PARAM; }

J(jint, GetRFPageSize, jint rf, jobject size)
{
	Reflow *f = get(rf, K_RF);
	if (!f || !f->lines)
		return E_PARAM;
	seti(env, size, "x", lround(f->w)), seti(env, size, "y", lround(f->h));
	return OK;
}

J(jint, RFStartRender, jint dib, jint rf, jint sx, jint sy, jint w, jint h, jint rot, jboolean pause)
{
	Reflow *f = get(rf, K_RF);
	Dib *b = get(dib, K_DIB);
	if (!f || !f->lines || !b || w <= 0 || h <= 0)
		return E_PARAM;
	cairo_t *cr = paint(b);
	cairo_translate(cr, sx, sy);
	cairo_scale(cr, w / f->w, h / f->h);
	cairo_rectangle(cr, 0, 0, f->w, f->h);
	cairo_set_source_rgb(cr, 1, 1, 1);
	cairo_fill(cr);
	cairo_set_source_rgb(cr, 0, 0, 0);
	font(cr);
	for (guint i = 0; i < f->lines->len; i++) {
		cairo_move_to(cr, MARGIN, MARGIN + i * LEADING + FONT);
		cairo_show_text(cr, f->lines->pdata[i]);
	}
	cairo_destroy(cr);
	return OK;
}

J(jint, RFContinueRender, jint rf) { return get(rf, K_RF) ? OK : E_PARAM; }
