/*
 * Tests the market's store screen as opened from the shelf, both as a guest and logged in. It
 * covers the home address, the redirect from a product to login, outside links handed to
 * ACTION_VIEW, and bridge methods called reflectively from a worker thread. It also follows a
 * download from the product page to the shelf, and checks certificate-based signing and unbinding.
 * Store pages are fetched over URL to find real links, and the static
 * BookMarketMainActivity.isHomePage flag is checked after navigation.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.download.DownLoadService;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.MarketHost;
import standin.MarketStart;

@RunWith(RobolectricTestRunner.class)
public class BookMarketMainActivityTest {
	private String home;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		home = HttpUtil.MARKET_ROOT + "/web/square/V8Square!getGualityV8Main.action";
	}

	/** Opens the store from the shelf's menu. */
	private static WebView store(BookShelfMainActivity shelf) {
		return Screens.open(shelf, R.id.bm_square, BookMarketMainActivity.class).findViewById(R.id.webview);
	}

	/** Follows a link of the page shown, as the WebView does; returns the address loaded. */
	private static String follow(WebView web, String link) {
		// Returns the last loaded address, which stays the previous one if the link is not loaded
		// in the store.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body and decodes it as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Calls a method of the page's bridge as a script does: from a thread of its own, if marked for scripts. */
	private static String call(WebView web, String name, Object... args) throws Exception {
		// The bridge is registered under the name "quatetix".
		Object bridge = shadowOf(web).getJavascriptInterface("quatetix");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				// A matching method without @JavascriptInterface fails the test instead of being
				// called.
				assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
				Callable<Object> script = () -> method.invoke(bridge, args);
				// The first method with a matching name is used, so overloads are not told apart.
				// get() blocks until the call ends and wraps any failure in an ExecutionException.
				// The result is cast to String.
				return (String) Executors.newSingleThreadExecutor().submit(script).get();
			}
		}
		// An unknown name fails with that name as the message.
		throw new AssertionError(name);
	}

	@Test
	public void theStoreOpensItsHomePageAndAGuestsProductOpensTheLogin() throws Exception {
		WebView web = store(Screens.welcome(null, null));
		// A guest's home address carries no token or dpi.
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		assertTrue(BookMarketMainActivity.isHomePage);
		follow(web, HttpUtil.MARKET_ROOT + "/web/main2022/product/productDetail!initProductContentPage.action?productId=7");
		assertEquals(BookMarketLoginActivity.class.getName(),
				shadowOf((BookMarketMainActivity) web.getContext()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLinkToAnotherSiteOpensOutsideTheStoreWithoutTheToken() throws Exception {
		WebView web = store(Screens.welcome("reader1", "secret"));
		String shown = shadowOf(web).getLastLoadedUrl();
		// An outside link leaves the loaded address unchanged and is passed on exactly as given,
		// with no token added.
		assertEquals(shown, follow(web, "http://example.org/news?id=1"));
		Intent outside = shadowOf((BookMarketMainActivity) web.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://example.org/news?id=1", outside.getDataString());
	}

	@Test
	public void aMembersLinkOpensTheStoreAtTheirSpace() throws Exception {
		BookShelfMainActivity shelf = Screens.welcome("reader1", "secret");
		WebView web = store(shelf);
		// The argument is a JSON string whose v8Id becomes the last parameter of the new store
		// screen's address.
		call(web, "viewWeiba", "{\"v8Id\":\"42\"}");
		Intent space = shadowOf((BookMarketMainActivity) web.getContext()).getNextStartedActivity();
		WebView shown = Robolectric.buildActivity(BookMarketMainActivity.class, space).setup().get().findViewById(R.id.webview);
		// The dpi parameter here is the display width, not a fixed value.
		assertEquals(HttpUtil.MARKET_ROOT + "/web/space/v8Info!queryV8Info.action?tokenId="
				+ Market.prefs().getString("tokenId", null) + "&dpi="
				+ shelf.getWindowManager().getDefaultDisplay().getWidth() + "&v8Id=42", shadowOf(shown).getLastLoadedUrl());
	}

	@Test
	public void aProductPagesDownloadPutsTheBookOnTheShelf() throws Exception {
		MarketHost.addProduct(7, "Sea", "Ann", "pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		BookShelfMainActivity shelf = Screens.welcome("reader1", "secret");
		WebView web = store(shelf);
		String token = Market.prefs().getString("tokenId", null);
		String width = String.valueOf(shelf.getWindowManager().getDefaultDisplay().getWidth());
		assertEquals(home + "?tokenId=" + token + "&dpi=" + width, shadowOf(web).getLastLoadedUrl());

		// The href must end in productId=7, and the market root is prefixed because the page gives
		// a path only.
		Matcher link = Pattern.compile("href=\"([^\"]*productId=7)\"").matcher(fetch(shadowOf(web).getLastLoadedUrl()));
		assertTrue(link.find());
		String product = follow(web, HttpUtil.MARKET_ROOT + link.group(1));
		// Following the link rebuilds the query with dpi, then tokenId, then productId, and the
		// assertion depends on that order.
		assertEquals(HttpUtil.MARKET_ROOT + "/web/main2022/product/productDetail!initProductContentPage.action?dpi="
				+ width + "&tokenId=" + token + "&productId=7", product);
		assertFalse(BookMarketMainActivity.isHomePage);
		// The lazy match stops at the first "};", taking the book object literal out of the
		// product page's script.
		Matcher book = Pattern.compile("var book = (\\{.*?\\});").matcher(fetch(product));
		assertTrue(book.find());
		// A code of 1 means the task was accepted, and the download service is started.
		assertEquals("{'code':1,'errDesc':''}", call(web, "addDownloadTask", book.group(1)));
		assertEquals(DownLoadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());

		BookShelfMainActivity again = Screens.open((BookMarketMainActivity) web.getContext(), R.id.bm_shelf,
				BookShelfMainActivity.class);
		ListView books = again.findViewById(R.id.bm_bookshelf_books);
		// Waits until the shelf's list has an adapter with at least one row before scanning it for
		// the product's name.
		AppState.settle(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
		ListAdapter shown = books.getAdapter();
		boolean listed = false;
		for (int i = 0; i < shown.getCount(); i++) {
			listed |= "Sea".equals(((ContentInfo) shown.getItem(i)).getProductName());
		}
		assertTrue(listed);
	}

	@Test
	public void theBridgeSignsWithTheDeviceCertificateAndUnbindingLogsOut() throws Exception {
		WebView web = store(Screens.welcome("reader1", "secret"));
		// The terminal id is the literal "IMEI" followed by MarketStart.IMEI.
		assertEquals("IMEI" + MarketStart.IMEI, call(web, "getTerminalId"));
		X509Certificate cert;
		try (InputStream in = web.getContext().openFileInput("DeviceCert")) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		// The certificate's serial number in lower-case hex is what the bridge reports as the
		// certificate id.
		String id = cert.getSerialNumber().toString(16);
		// getCertInfo returns "CERTID1=" plus that id, Base64-encoded.
		assertEquals(Base64.encode(("CERTID1=" + id).getBytes()), call(web, "getCertInfo"));
		assertEquals("{'ret':{'code':1,'errDesc':''},'certID':'" + id + "','signResult':'order 1'}",
				call(web, "signTerminalRequest", "order 1"));

		// A page loads an address through the bridge on the UI thread.
		call(web, "otherAuth", HttpUtil.MARKET_ROOT + "/auth");
		// otherAuth posts the load to the main thread, so nothing is loaded until the main looper
		// is idled.
		assertNotEquals(HttpUtil.MARKET_ROOT + "/auth", shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HttpUtil.MARKET_ROOT + "/auth", shadowOf(web).getLastLoadedUrl());

		String binding = call(web, "getBandingInfo");
		// The binding info is the account and password as a query string, and handing it back to
		// unBindingNotify logs the member out.
		assertEquals("memberAcct=reader1&memberPwd=secret", binding);
		assertEquals("{'code':1,'errDesc':'success'}", call(web, "unBindingNotify", binding));
		assertFalse(Market.prefs().getBoolean("islogin", false));
	}
}
