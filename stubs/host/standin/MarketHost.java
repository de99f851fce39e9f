// Stands in for the book market's server on 127.0.0.1, for both of the addresses the app calls: it
// answers the XHRDBOSS requests from what they carry, serves the files it is given (books, covers,
// avatars, feed pictures) and the store's web pages (home page, product pages, transaction records)
// as plain HTML, and keeps its state (accounts, their microblog binds and feeds, tokens, products,
// files, the annotations, bookmarks and reading records each account synchronizes, per product) in
// memory. The first start also starts the device CA and Tencent stand-ins and points the settings
// at them.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MarketHost {
	public static final String OK = "00000000";
	private static String root;

	/** An account the server holds. */
	public static final class Account {
		public final String name;
		/** MD5 of the password, hex. */
		final String password;
		final String v8Name;
		/** Its bound microblog accounts, by platform id ("2" QQ): uid and access token. */
		public final Map<String, String[]> binds = new ConcurrentHashMap<>();
		/** What it shared to its feed, oldest first. */
		public final List<Feed> feed = new CopyOnWriteArrayList<>();

		Account(String name, String password, String v8Name) {
			this.name = name;
			this.password = password;
			this.v8Name = v8Name;
		}
	}

	/** An entry of a feed: the book's product id, the text, and the platforms it goes on to ("2" QQ). */
	public static final class Feed {
		public final String productId;
		public final String content;
		public final List<String> platforms = new ArrayList<>();

		Feed(String productId, String content) {
			this.productId = productId;
			this.content = content;
		}
	}

	private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
	/** The account each token has logged in, by token. */
	private static final Map<String, String> LOGINS = new ConcurrentHashMap<>();
	/** The verify code each token was given for a registration. */
	private static final Map<String, String> CODES = new ConcurrentHashMap<>();
	/** The free books that freeDownload lists, as downloadItem elements. */
	private static final List<String> FREE_BOOKS = new CopyOnWriteArrayList<>();
	/** The files it serves, by path. */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/** What each account's sync uploaded, by account, product id and part. */
	private static final Map<String, Map<String, Map<String, String>>> SYNCHRO = new ConcurrentHashMap<>();
	/** The parts a sync upload carries, and the download flags that ask for them. */
	private static final String[] SYNCHRO_PARTS = { "notationList", "readRecordInfo", "bookmarkList" };
	private static final String[] SYNCHRO_FLAGS = { "downloadAnnot", "downloadReadrecord", "downloadbookmark" };
	/**
	 * The bodies of the requests each action received, by action, and the Range headers each file
	 * was asked with, by path; in order.
	 */
	public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
	/** The store's products by id: name, author, and the JSON their page hands to addDownloadTask. */
	private static final Map<Integer, String[]> PRODUCTS = new ConcurrentHashMap<>();

	/** Starts the server once and points the market's settings at it. */
	public static synchronized String start() throws IOException {
		if (root == null) {
			root = "http://127.0.0.1:" + LoopbackHost.start("/", MarketHost::answer);
			System.setProperty("zaltero.market.root", root);
			System.setProperty("zaltero.market.root2", root);
			System.setProperty("zaltero.sync.upload", root + "/web/uc/SynchroSVR!synchroUpload.action");
			System.setProperty("zaltero.sync.download", root + "/web/uc/SynchroSVR!synchroDownload.action");
			CaHost.start();
			TencentHost.start();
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
		FREE_BOOKS.clear();
		CODES.clear();
		SYNCHRO.clear();
		TencentHost.reset();
	}

	/** Serves content at path from now on; returns its address. */
	public static String serve(String path, byte[] content) {
		FILES.put(path, content);
		return root + path;
	}

	/** Holds an account, as its registration does. */
	public static Account addAccount(String name, String password) {
		return hold(new Account(name, md5(password), name));
	}

	/** Holds the account, with an avatar of its own. */
	private static Account hold(Account account) {
		String name = account.name;
		ACCOUNTS.put(name, account);
		BufferedImage avatar = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = avatar.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillOval(0, 0, 48, 48);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(avatar, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		serve("/icon/" + name + ".png", png.toByteArray());
		return account;
	}

	/** Holds a free book for freeDownload and serves its content; returns the content's address. */
	public static String addFreeBook(int productId, String name, String type, byte[] content) {
		String url = serve("/content/" + productId + "." + type, content);
		FREE_BOOKS.add("<downloadItem><productId>" + productId + "</productId><productGuid>" + productId
				+ "</productGuid><productName>" + name + "</productName><contentName>" + name
				+ "</contentName><originFileType>" + type + "</originFileType><contentSource>6</contentSource><coUrl>"
				+ url + "</coUrl><thumbUrl>" + root + "/content/" + productId + ".jpg</thumbUrl><fileSize>"
				+ content.length + "</fileSize><categoryId>0</categoryId><downloadStatus>0</downloadStatus></downloadItem>");
		return url;
	}

	/** The requests action (or the file at that path) received, oldest first. */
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
		if (range != null) {
			RECEIVED.computeIfAbsent(exchange.getRequestURI().getPath(), key -> new CopyOnWriteArrayList<>()).add(range);
		}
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
			StringBuilder binds = new StringBuilder("<accountBindList>");
			for (Map.Entry<String, String[]> bind : account.binds.entrySet()) {
				binds.append("<accountBind><otherplatformId>" + bind.getKey() + "</otherplatformId><otherplatformUid>"
						+ bind.getValue()[0] + "</otherplatformUid><accessToken>" + bind.getValue()[1]
						+ "</accessToken><effectiveTime></effectiveTime></accountBind>");
			}
			return header(code, OK) + "<v8Id>v8_" + account.name + "</v8Id><v8Name>" + account.v8Name + "</v8Name><v8Ico>"
					+ root + "/icon/" + account.name + ".png</v8Ico>" + binds + "</accountBindList>";
		}
		case "findVerifyCode": {
			String verifyCode = String.valueOf(1000 + (int) (Math.random() * 9000));
			CODES.put(String.valueOf(element(request, "tokenId")), verifyCode);
			return header(code, OK) + "<uploadImg>" + verifyCode + "</uploadImg>";
		}
		case "perRegInfoAction": {
			// A microblog account registers without a verify code; others bring the one their token got.
			String name = element(request, "loginName");
			String platform = element(request, "otherplatformId");
			if (ACCOUNTS.containsKey(name)) {
				return header(code, "10700109", "The user already exists");
			}
			if (platform == null && !element(request, "nomalAuthCode").equals(CODES.get(element(request, "tokenId")))) {
				return header(code, "10700108", "Wrong verify code");
			}
			Account account = new Account(name, element(request, "password"), element(request, "v8Name"));
			if (platform != null) {
				account.binds.put(platform, new String[] { element(request, "otherplatformUid"), element(request, "accessToken") });
			}
			hold(account);
			return header(code, OK);
		}
		case "weiboBound": {
			Account account = accountOf(request);
			if (account == null) {
				return header(code, "10700110", "Not logged in");
			}
			account.binds.put(element(request, "otherplatformId"),
					new String[] { element(request, "otherplatformUid"), element(request, "accessToken") });
			return header(code, OK);
		}
		case "saveFeedPic": {
			// Keeps the picture where it serves it, and answers its address.
			String picture = element(request, "uploadImg");
			if (accountOf(request) == null || picture == null) {
				return header(code, "10700110", "Not logged in");
			}
			return header(code, OK) + "<url>" + serve("/feed/" + UUID.randomUUID() + "."
					+ element(request, "uploadImgFormat"), Base64.getDecoder().decode(picture)) + "</url>";
		}
		case "saveFeedAction": {
			Account account = accountOf(request);
			if (account == null) {
				return header(code, "10700110", "Not logged in");
			}
			Feed feed = new Feed(element(request, "productId"), element(request, "contentBody"));
			Matcher platform = Pattern.compile("<otherPlatformId>([^<]*)</otherPlatformId>").matcher(request);
			while (platform.find()) {
				feed.platforms.add(platform.group(1));
			}
			account.feed.add(feed);
			return header(code, OK);
		}
		case "freeDownload":
			return accountOf(request) == null || FREE_BOOKS.isEmpty() ? header(code, "10800001")
					: header(code, OK) + String.join("", FREE_BOOKS);
		case "synchroUpload": {
			Account account = accountOf(request);
			if (account == null) {
				return header(code, "10700110", "Not logged in");
			}
			Map<String, Map<String, String>> books = SYNCHRO.computeIfAbsent(account.name, key -> new ConcurrentHashMap<>());
			for (String book : all(request, "uploadInfo")) {
				Map<String, String> kept = books.computeIfAbsent(element(book, "productId"), key -> new ConcurrentHashMap<>());
				for (String part : SYNCHRO_PARTS) {
					for (String xml : all(book, part)) {
						kept.put(part, xml);
					}
				}
			}
			return header(code, OK);
		}
		case "synchroDownload": {
			Account account = accountOf(request);
			if (account == null) {
				return header(code, "10700110", "Not logged in");
			}
			StringBuilder list = new StringBuilder("<downloadList>");
			for (String book : all(request, "downloadInfo")) {
				String productId = element(book, "productId");
				Map<String, String> kept = SYNCHRO.getOrDefault(account.name, Map.of()).getOrDefault(productId, Map.of());
				list.append("<downloadInfo><productId>" + productId + "</productId>");
				for (int i = 0; i < SYNCHRO_PARTS.length; i++) {
					if ("1".equals(element(book, SYNCHRO_FLAGS[i]))) {
						list.append(kept.getOrDefault(SYNCHRO_PARTS[i], ""));
					}
				}
				list.append("</downloadInfo>");
			}
			return header(code, OK) + list + "</downloadList>";
		}
		case "userLogout":
			LOGINS.remove(String.valueOf(element(request, "tokenId")));
			return header(code, OK);
		case "uploadError":
			String text = element(request, "errorContent");
			return header(code, accountOf(request) == null || text == null || text.isEmpty() ? "10700110" : OK);
		case "qryRo": // the licence server: a rights object is always refused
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
		return header(reqCode, rspCode, OK.equals(rspCode) ? "OK" : "refused");
	}

	private static String header(String reqCode, String rspCode, String rspDesc) {
		return "<rspHeader><reqCode>" + reqCode + "</reqCode><rspCode>" + rspCode + "</rspCode><rspDesc>" + rspDesc
				+ "</rspDesc></rspHeader>";
	}

	/** The text of the first element of that name in xml, or null. */
	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Every element of that name in xml, whole, in order. */
	static List<String> all(String xml, String name) {
		List<String> all = new ArrayList<>();
		Matcher m = Pattern.compile("<" + name + ">.*?</" + name + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			all.add(m.group());
		}
		return all;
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
