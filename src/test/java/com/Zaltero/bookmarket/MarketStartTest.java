/*
 * Follows the app from its first launch: the guide shown on a first run, then the welcome screen,
 * which registers the device with the CA and logs in a saved account, then the shelf it opens.
 * Each test starts from Market.reset() and shares one SharedPreferences through prefs. Values
 * written before a screen runs are what it reads, and values it writes are checked afterwards.
 * Server traffic is checked through CaHost.REQUESTS and MarketHost.received.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Zaltero.AppState;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import standin.CaHost;
import standin.MarketHost;
import standin.MarketStart;

@RunWith(RobolectricTestRunner.class)
public class MarketStartTest {
	/**
	 * Fetched again after each reset, so each test reads the current store.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		prefs = Market.prefs();
	}

	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs the welcome screen until it starts the shelf, and opens the shelf. */
	private static BookShelfMainActivity welcomeToShelf() throws Exception {
		BookWelcomeActivity welcome = Robolectric.buildActivity(BookWelcomeActivity.class).setup().get();
		// The welcome screen finishes itself after starting the shelf, so waiting for that covers
		// its registration and login work.
		AppState.settle(() -> welcome.isFinishing());
		Intent shelf = shadowOf(welcome).getNextStartedActivity();
		assertEquals(BookShelfMainActivity.class.getName(), shelf.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		BookShelfMainActivity screen = Robolectric.buildActivity(BookShelfMainActivity.class, shelf).setup().get();
		AppState.settle(() -> ((ListView) screen.findViewById(R.id.bm_bookshelf_books)).getAdapter() != null);
		return screen;
	}

	private static ListView books(Activity shelf) {
		return shelf.findViewById(R.id.bm_bookshelf_books);
	}

	@Test
	public void theFirstLaunchShowsTheGuideWhoseGoButtonLeadsToTheWelcome() {
		MainGuideActivity first = Robolectric.buildActivity(MainGuideActivity.class).setup().get();
		// A first launch passes through MainGuideActivity to the guide, and MainGuideActivity
		// closes itself.
		assertEquals(GuideActivity.class.getName(), started(first));
		assertTrue(first.isFinishing());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewFlipper pages = guide.findViewById(R.id.view_pager);
		LinearLayout dots = guide.findViewById(R.id.ll);
		// One dot for each of the three guide pages.
		assertEquals(3, dots.getChildCount());
		// The flings go from page 0 to 1, then to 2. The third fling does not move past the last
		// page, so the displayed index stays 2.
		MarketStart.fling(guide);
		MarketStart.fling(guide);
		MarketStart.fling(guide);
		assertEquals(2, pages.getDisplayedChild());
		// The dot of the shown page is white and the others stay black.
		assertEquals(R.drawable.guide_dot_white,
				shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.guide_dot_black,
				shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		guide.findViewById(R.id.button).performClick();
		assertEquals(BookWelcomeActivity.class.getName(), started(guide));
		assertTrue(guide.isFinishing());

		// A later launch goes straight to the welcome screen, so running the guide to its go
		// button is remembered between launches.
		MainGuideActivity later = Robolectric.buildActivity(MainGuideActivity.class).setup().get();
		assertEquals(BookWelcomeActivity.class.getName(), started(later));
	}

	@Test
	public void registrationKeepsTheCertificateTheCaIssued() throws Exception {
		BookShelfMainActivity shelf = welcomeToShelf();
		assertTrue(prefs.getBoolean("isregisted", false));
		// The newest CA request is this device's. Its IMEI element holds the literal text IMEI
		// followed by MarketStart.IMEI.
		String request = CaHost.REQUESTS.get(CaHost.REQUESTS.size() - 1);
		assertTrue(request, request.contains("<IMEI>IMEI" + MarketStart.IMEI + "</IMEI>"));
		assertNotNull(prefs.getString("userAcct", null));
		assertNotNull(prefs.getString("personTermId", null));
		X509Certificate cert;
		// The certificate the CA issued and its private key are kept as the app files DeviceCert
		// and DeviceKey.
		try (FileInputStream in = shelf.openFileInput("DeviceCert")) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		assertTrue(cert.getSubjectX500Principal().getName().contains(MarketStart.IMEI));
		// DeviceKey holds the key in PKCS#8 form. Matching moduli show that the saved key belongs
		// to the saved certificate.
		RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Files.readAllBytes(shelf.getFileStreamPath("DeviceKey").toPath())));
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());

		// No account is saved, so no login is tried, and the guest's shelf has only the help book.
		assertTrue(MarketHost.received("userLogin").isEmpty());
		assertEquals(1, books(shelf).getAdapter().getCount());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.bm_loginState).getVisibility());
	}

	@Test
	public void aSavedAccountLogsInWithANewTokenAndTheShelfShowsItsBooks() throws Exception {
		MarketHost.addAccount("reader1", "secret");
		// With isregisted already true and a name and password saved, the welcome screen logs that
		// account in.
		prefs.edit().putBoolean("isregisted", true).putString("username", "reader1").putString("userpwd", "secret")
				.commit();
		BookShelfMainActivity shelf = welcomeToShelf();
		// The login stores a tokenId and sends that same token inside the userLogin request.
		String token = prefs.getString("tokenId", null);
		assertNotNull(token);
		assertTrue(MarketHost.received("userLogin").get(0).contains("<tokenId>" + token + "</tokenId>"));
		assertTrue(prefs.getBoolean("islogin", false));
		assertEquals("reader1", ((TextView) shelf.findViewById(R.id.bm_userName)).getText().toString());
		assertEquals(View.GONE, shelf.findViewById(R.id.bm_loginState).getVisibility());

		// Books are stored per Account_id. Of the two rows inserted, only the logged-in account's
		// row is listed, next to help.pdf; the -1 row is left out, so the count is 2.
		int account = BookMarketCommonTool.getAccountId(shelf);
		BookMarketDBHelper db = new BookMarketDBHelper(shelf);
		db.open();
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Book_Address", "Book_SizeFromXml" },
				new String[] { "" + account, "Mine", "pdf", "/x/mine.pdf", "0" });
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Book_Address", "Book_SizeFromXml" },
				new String[] { "-1", "Guest's", "pdf", "/x/guest.pdf", "0" });
		BookShelfMainActivity again = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		// Waits past the adapter's first appearance until it holds more than one book.
		AppState.settle(() -> books(again).getAdapter() != null && books(again).getAdapter().getCount() > 1);
		assertEquals(2, books(again).getAdapter().getCount());
		// The order is not checked, so the names are compared as sets.
		assertEquals(java.util.Set.of("Mine", "help.pdf"), java.util.Set.of(
				((ContentInfo) books(again).getAdapter().getItem(0)).getProductName(),
				((ContentInfo) books(again).getAdapter().getItem(1)).getProductName()));
	}

	@Test
	public void aRefusedLoginAndNoNetworkLeadToTheShelfLoggedOut() throws Exception {
		MarketHost.addAccount("reader1", "secret");
		// A wrong saved password: one login is tried and refused, yet the welcome screen still
		// opens the shelf.
		prefs.edit().putBoolean("isregisted", true).putString("username", "reader1").putString("userpwd", "wrong")
				.commit();
		welcomeToShelf();
		assertEquals(1, MarketHost.received("userLogin").size());
		assertFalse(prefs.getBoolean("islogin", false));

		MarketHost.reset();
		prefs.edit().clear().commit();
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network and every network leaves the app with no connection.
		shadowOf(net).setActiveNetworkInfo(null);
		shadowOf(net).clearAllNetworks();
		welcomeToShelf();
		// With no network, no request reaches MarketHost and isregisted stays false, yet the
		// welcome screen still reaches the shelf.
		assertTrue(MarketHost.RECEIVED.isEmpty());
		assertFalse(prefs.getBoolean("isregisted", false));
	}
}
