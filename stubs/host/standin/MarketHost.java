// Stands in for the book market's server on 127.0.0.1, for both of the addresses the app calls: it
// answers the XHRDBOSS requests from what they carry, serves the files it is given (books, covers,
// avatars) and the store's web pages (home page, product pages, transaction records) as plain
// HTML, and keeps its state (accounts, tokens, products, files) in memory. The first start also starts
// the device CA stand-in and points the settings at both.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketHost {
	public static final String OK = "00000000";
	private static String root;

	/** An account the server holds. */
	public static final class Account {
		public final String name;
		/** MD5 of the password, hex. */
		final String password;

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
	/** The account each token has logged in, by token. */
	private static final Map<String, String> LOGINS = new ConcurrentHashMap<>();
	/** The files it serves, by path. */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/** The bodies of the requests each action received, by action, in order. */
	public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
	/** The store's products by id: name, author, and the JSON their page hands to addDownloadTask. */
	private static final Map<Integer, String[]> PRODUCTS = new ConcurrentHashMap<>();

	/** Starts the server once and points the market's settings at it. */
	public static synchronized String start() throws IOException {
		if (root == null) {
			root = "http://127.0.0.1:" + LoopbackHost.start("/", MarketHost::answer);
			System.setProperty("zaltero.market.root", root);
			System.setProperty("zaltero.market.root2", root);
			CaHost.start();
		}
		return root;
	}

	/** Forgets what earlier runs left: accounts, logins and requests. */
	public static void reset() {
		PRODUCTS.clear();
		ACCOUNTS.clear();
		LOGINS.clear();
		RECEIVED.clear();
		FILES.clear();
	}

	/** Serves content at path from now on; returns its address. */
	public static String serve(String path, byte[] content) {
		FILES.put(path, content);
		return root + path;
	}

	/** Holds an account, as its registration does. */
	public static Account addAccount(String name, String password) {
		Account account = new Account(name, md5(password));
		ACCOUNTS.put(name, account);
		return account;
	}

	/** The requests action received, oldest first. */
	public static List<String> received(String action) {
		return RECEIVED.getOrDefault(action, List.of());
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.endsWith(".action") || path.indexOf('!') < 0) {
			file(exchange, FILES.get(path));
			return;
		}
		String action = path.substring(path.lastIndexOf('!') + 1, path.length() - ".action".length());
		if ("GET".equals(exchange.getRequestMethod())) {
			String html = "<html><head><meta charset=\"utf-8\"></head><body>"
					+ page(action, String.valueOf(exchange.getRequestURI().getQuery())) + "</body></html>";
			LoopbackHost.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		RECEIVED.computeIfAbsent(action, key -> new CopyOnWriteArrayList<>()).add(request);
		String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + xhrd(action, request) + "</XHRDBOSS>";
		LoopbackHost.send(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers a GET of a file, whole or the part a Range header asks for; 404 for none. */
	private static void file(HttpExchange exchange, byte[] content) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (content == null) {
			LoopbackHost.send(exchange, 404, "text/plain", new byte[0]);
		} else if (range == null || !range.startsWith("bytes=")) {
			LoopbackHost.send(exchange, 200, "application/octet-stream", content);
		} else {
			String[] bounds = range.substring(6).split("-", -1);
			int from = Integer.parseInt(bounds[0].trim());
			int to = bounds[1].trim().isEmpty() ? content.length - 1
					: Math.min(Integer.parseInt(bounds[1].trim()), content.length - 1);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
			LoopbackHost.send(exchange, 206, "application/octet-stream",
					Arrays.copyOfRange(content, from, Math.max(from, to + 1)));
		}
	}

	private static String xhrd(String action, String request) {
		String code = element(request, "reqCode");
		switch (action) {
		case "getToken":
			return header(code, OK) + "<tokenId>" + UUID.randomUUID() + "</tokenId>";
		case "userLogin": {
			Account account = ACCOUNTS.get(String.valueOf(element(request, "loginName")));
			if (account == null || !account.password.equalsIgnoreCase(element(request, "password"))) {
				return header(code, "10700102");
			}
			LOGINS.put(String.valueOf(element(request, "tokenId")), account.name);
			return header(code, OK) + "<v8Id>v8_" + account.name + "</v8Id><v8Name>" + account.name + "</v8Name>";
		}
		case "userLogout":
			LOGINS.remove(String.valueOf(element(request, "tokenId")));
			return header(code, OK);
		case "uploadError":
			String text = element(request, "errorContent");
			return header(code, accountOf(request) == null || text == null || text.isEmpty() ? "10700110" : OK);
		default:
			return header(code, "99999999");
		}
	}

	/** Holds a product of the store and serves its content; returns the content's address. */
	public static String addProduct(int productId, String name, String author, String type, byte[] content) {
		String url = serve("/co/" + productId + "." + type, content);
		PRODUCTS.put(productId, new String[] { name, author, "{\"src\":1,\"categoryId\":\"1\",\"productId\":" + productId
				+ ",\"productGuid\":\"" + productId + "\",\"productName\":\"" + name + "\",\"contentName\":\"" + name + "\",\"author\":\""
				+ author + "\",\"originFileType\":\"" + type + "\",\"coUrl\":\"" + url
				+ "\",\"downloadStatus\":\"0\"}" });
		return url;
	}

	/**
	 * The body of a store page: the home page lists the products, a product page offers its
	 * download to the app through window.quatetix, and the transaction records page shows the
	 * token's account, which has bought nothing here.
	 */
	private static String page(String action, String query) {
		Matcher token = Pattern.compile("tokenId=([^&]*)").matcher(query);
		String account = token.find() ? LOGINS.get(token.group(1)) : null;
		Matcher product = Pattern.compile("productId=([0-9]+)").matcher(query);
		switch (action) {
		case "getGualityV8Main": {
			StringBuilder list = new StringBuilder("<h1>Store</h1><p>" + (account == null ? "Guest" : account) + "</p>");
			for (Map.Entry<Integer, String[]> entry : PRODUCTS.entrySet()) {
				list.append("<p><a href=\"/web/main2022/product/productDetail!initProductContentPage.action?productId=")
						.append(entry.getKey()).append("\">").append(entry.getValue()[0]).append("</a></p>");
			}
			return list.toString();
		}
		case "initProductContentPage": {
			String[] book = product.find() ? PRODUCTS.get(Integer.valueOf(product.group(1))) : null;
			return book == null ? "<p>No such product.</p>"
					: "<h1>" + book[0] + "</h1><p>" + book[1] + "</p><script>var book = " + book[2] + ";</script>"
							+ "<button onclick=\"window.quatetix.addDownloadTask(JSON.stringify(book))\">Download</button>";
		}
		case "showTranRecordMain":
			return account == null ? "<p>Log in to see your records.</p>"
					: "<h1>" + query.replaceAll(".*consistType=([A-Z]*).*", "$1") + "</h1><p>" + account
							+ "</p><p>No records.</p><p><a href=\"/web/square/V8Square!getGualityV8Main.action\">Store</a></p>";
		default:
			return "<p>No such page.</p>";
		}
	}

	/** The account the request's token has logged in, or null. */
	static Account accountOf(String request) {
		String name = LOGINS.get(String.valueOf(element(request, "tokenId")));
		return name == null ? null : ACCOUNTS.get(name);
	}

	private static String header(String reqCode, String rspCode) {
		return "<rspHeader><reqCode>" + reqCode + "</reqCode><rspCode>" + rspCode + "</rspCode><rspDesc>"
				+ (OK.equals(rspCode) ? "OK" : "refused") + "</rspDesc></rspHeader>";
	}

	/** The text of the first element of that name in xml, or null. */
	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
