// Stands in for the Tencent microblog open platform (OAuth 1.0 sign-in and the microblog API) on
// 127.0.0.1: request tokens, the authorize page of the QQ user signed in on the phone, access
// tokens, the user's info, and posts (t/add, t/add_pic), which it keeps. Tokens and verifiers are
// made per request; signatures are not checked. It points the setting zaltero.tencent.root at
// itself.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TencentHost {
	private static String root;
	/** The QQ user signed in on the phone's browser: nick, name, sex, openid. */
	private static volatile String[] user;
	/** Secrets of the request tokens; the verifier and user each authorized token got. */
	private static final Map<String, String> REQUEST_SECRETS = new ConcurrentHashMap<>();
	private static final Map<String, String> VERIFIERS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> AUTHORIZED = new ConcurrentHashMap<>();
	/** The user of each access token. */
	private static final Map<String, String[]> ACCESS = new ConcurrentHashMap<>();
	/** What t/add and t/add_pic received (query, then body), in order. */
	public static final List<String> POSTS = new CopyOnWriteArrayList<>();

	static synchronized void start() throws IOException {
		if (root == null) {
			root = "http://127.0.0.1:" + LoopbackHost.start("/", TencentHost::answer);
			System.setProperty("zaltero.tencent.root", root);
		}
	}

	static void reset() {
		user = null;
		REQUEST_SECRETS.clear();
		VERIFIERS.clear();
		AUTHORIZED.clear();
		ACCESS.clear();
		POSTS.clear();
	}

	/** Signs the phone's browser in to QQ as this user (sex "1" male, "2" female). */
	public static void signIn(String nick, String name, String sex) {
		user = new String[] { nick, name, sex, MarketHost.md5("qq:" + name).toUpperCase() };
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String token = String.valueOf(query.get("oauth_token"));
		String[] owner = ACCESS.get(token);
		switch (path) {
		case "/cgi-bin/request_token": {
			String secret = UUID.randomUUID().toString();
			token = UUID.randomUUID().toString().replace("-", "");
			REQUEST_SECRETS.put(token, secret);
			text(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			return;
		}
		case "/cgi-bin/authorize":
			if (!REQUEST_SECRETS.containsKey(token) || user == null) {
				page(exchange, "Sign in to QQ to authorize this application.");
				return;
			}
			String verifier = String.valueOf(100000 + (int) (Math.random() * 900000));
			VERIFIERS.put(token, verifier);
			AUTHORIZED.put(token, user);
			exchange.getResponseHeaders().set("Location",
					root + "/cgi-bin/authorized?oauth_token=" + token + "&v=" + verifier);
			LoopbackHost.send(exchange, 302, "text/html", new byte[0]);
			return;
		case "/cgi-bin/authorized":
			page(exchange, "Authorized. Your code is " + query.get("v"));
			return;
		case "/cgi-bin/access_token":
			if (!VERIFIERS.containsKey(token) || !VERIFIERS.get(token).equals(query.get("oauth_verifier"))) {
				text(exchange, 401, "error=verifier");
				return;
			}
			VERIFIERS.remove(token);
			String access = UUID.randomUUID().toString().replace("-", "");
			String secret = UUID.randomUUID().toString();
			ACCESS.put(access, AUTHORIZED.remove(token));
			text(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret);
			return;
		case "/api/user/info":
			text(exchange, 200, owner == null ? refused() : "{\"ret\":0,\"msg\":\"ok\",\"errcode\":0,\"data\":{\"nick\":\""
					+ owner[0] + "\",\"name\":\"" + owner[1] + "\",\"sex\":\"" + owner[2] + "\",\"openid\":\"" + owner[3]
					+ "\",\"head\":\"" + root + "/head/" + owner[3] + "\"}}");
			return;
		case "/api/t/add":
		case "/api/t/add_pic":
			if (owner == null) {
				text(exchange, 200, refused());
				return;
			}
			POSTS.add(exchange.getRequestURI().getRawQuery() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			text(exchange, 200, "{\"ret\":0,\"msg\":\"ok\",\"errcode\":0,\"data\":{\"id\":\"" + POSTS.size() + "\"}}");
			return;
		default:
			LoopbackHost.send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String refused() {
		return "{\"ret\":3,\"msg\":\"check sign error\",\"errcode\":3}";
	}

	private static void text(HttpExchange exchange, int code, String text) throws IOException {
		LoopbackHost.send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void page(HttpExchange exchange, String text) throws IOException {
		LoopbackHost.send(exchange, 200, "text/html; charset=utf-8",
				("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
