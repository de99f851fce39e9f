/*
 * Drives the plug-in screens end to end under Robolectric, from the shelf menu and from a PDF book
 * on the shelf. The helpers shelf, follow, tapBook and row build a screen, move to whatever
 * activity it started next and lay out list rows so they can be clicked. Each test begins from the
 * state setUp leaves: Market.reset, the engine file handed to PlugInHost.serve, and no installed
 * libPDF.so in the app's files directory. The tests check the download path, which threads open
 * connections, cancelling and restarting a download, uninstalling, and refusals when a type has no
 * address or there is no network.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.sun.net.httpserver.HttpServer;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.PlugInHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookMarketPlugInActivityTest {
	/**
	 * Local engine library that the served download is expected to match byte for byte, compared
	 * against the installed copy after each install.
	 */
	private static final Path ENGINE = Paths.get("target/native/libPDF.so");
	/**
	 * Where the app's files directory would hold the installed engine; setUp deletes it so every
	 * test starts with the plug-in not installed.
	 */
	private File installed;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		PlugInHost.serve(ENGINE);
		installed = RuntimeEnvironment.getApplication().getFileStreamPath("libPDF.so");
		installed.delete();
	}

	/**
	 * Takes the intent the from screen started last, asserts it names type, and builds that
	 * activity from the same intent so its extras reach it; the settle call after setup lets
	 * posted work run before the caller looks at the new screen.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		AppState.settle(() -> true);
		return activity;
	}

	/**
	 * Builds the main shelf and settles until its list has an adapter holding exactly books rows,
	 * so callers can pass 0 or 1 and then tap without racing the loader.
	 */
	private static BookShelfMainActivity shelf(int books) throws Exception {
		BookShelfMainActivity shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		ListView list = shelf.findViewById(R.id.bm_bookshelf_books);
		AppState.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == books);
		return shelf;
	}

	/** Taps the shelf's first book. */
	private static void tapBook(BookShelfMainActivity shelf) {
		ListView list = shelf.findViewById(R.id.bm_bookshelf_books);
		list.getAdapter().getView(0, null, list).performClick();
	}

	/** The plug-in list's row at position, laid out as the list shows it. */
	private static View row(BookMarketPlugInActivity plugIns, int position) {
		// A ListView only creates child views once measured and laid out, so the list is forced to
		// 480 by 800 pixels; getChildAt then returns null for any position whose row falls outside
		// that height, which the five rows asserted below are expected to fit inside.
		ListView list = plugIns.findViewById(R.id.bm_pluginlist);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	@Test
	public void theMenuListsTheFiveTypesEachOpeningItsDetail() throws Exception {
		// An empty shelf is enough here because the plug-in manager is reached from the menu
		// button, not from a book.
		BookShelfMainActivity shelf = shelf(0);
		shelf.findViewById(R.id.bm_plugin_manager).performClick();
		BookMarketPlugInActivity plugIns = follow(shelf, BookMarketPlugInActivity.class);
		String[] types = { "pdf", "mp3", "mp4", "txt", "epub" };
		// Each row must show its type in upper case and, when clicked, start the detail screen
		// with the lower-case type as the typename extra, in the order pdf, mp3, mp4, txt, epub.
		for (int i = 0; i < types.length; i++) {
			View row = row(plugIns, i);
			assertEquals(types[i].toUpperCase(), ((TextView) row.findViewById(R.id.bm_plugin_name)).getText().toString());
			row.performClick();
			Intent detail = shadowOf(plugIns).getNextStartedActivity();
			assertEquals(BookMarketPlugInDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(types[i], detail.getStringExtra("typename"));
		}
	}

	@Test
	public void thePdfPlugInInstallsOpensAShelfPdfAndUninstalls() throws Exception {
		// A two-page PDF on the storage card, shelved for account -1, so that once the engine is
		// installed the reader must report "1 / 2".
		File pdf = TestPdf.twoPages(new File(Environment.getExternalStorageDirectory(), "two.pdf"));
		BookMarketDBHelper db = new BookMarketDBHelper(RuntimeEnvironment.getApplication());
		db.open();
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Book_Address", "Book_SizeFromXml" },
				new String[] { "-1", "Two", "pdf", pdf.getPath(), "0" });
		BookShelfMainActivity shelf = shelf(1);
		// Tapping the PDF book before the engine is installed is expected to lead to the plug-in
		// detail screen rather than the reader.
		tapBook(shelf);
		// The threads that open connections: a device's UI thread may not use the network.
		List<Thread> connecting = new CopyOnWriteArrayList<>();
		ProxySelector proxies = ProxySelector.getDefault();
		// Opening a URL connection asks the default ProxySelector for proxies, so this wrapper
		// records each thread that connects and then defers to the previous selector.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				connecting.add(Thread.currentThread());
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		BookMarketPlugInDetailActivity detail;
		TextView sizeShown;
		try {
			detail = follow(shelf, BookMarketPlugInDetailActivity.class);
			sizeShown = detail.findViewById(R.id.bm_plugin_size);
			AppState.settle(() -> sizeShown.getText().length() > 0);
		} finally {
			// Restored in finally so a failed settle cannot leave the recording selector in place
			// for later tests.
			ProxySelector.setDefault(proxies);
		}
		assertFalse(connecting.isEmpty());
		// The size lookup must have connected at least once, and never from the main looper's
		// thread.
		assertFalse(connecting.contains(Looper.getMainLooper().getThread()));
		long size = Files.size(ENGINE);
		// The size text must be the app's own formatting of the served engine's byte count.
		assertEquals(BookMarketCommonTool.GetFileSizeString(size), sizeShown.getText().toString());

		detail.findViewById(R.id.bm_plugin_ope).performClick();
		// The install counts as finished once the isPDFsupported preference turns true; only then
		// are the file bytes, the "100%" label and the button swap checked.
		AppState.settle(() -> Market.prefs().getBoolean("isPDFsupported", false));
		assertArrayEquals(Files.readAllBytes(ENGINE), Files.readAllBytes(installed.toPath()));
		assertEquals("100%", ((TextView) detail.findViewById(R.id.bm_plugin_downloadedvalue)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bm_plugin_uninstall).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.bm_plugin_ope).getVisibility());

		// The tool's library path must be the installed file's directory with a trailing slash,
		// which the reader opened next depends on.
		assertEquals(installed.getParent() + "/", BookMarketPlugInTool.soPath);
		tapBook(shelf);
		DocReaderActivity reader = follow(shelf, DocReaderActivity.class);
		AppState.settle(() -> "1 / 2".equals(((TextView) reader.findViewById(R.id.doc_pageDisplay)).getText().toString()));
		assertEquals("1 / 2", ((TextView) reader.findViewById(R.id.doc_pageDisplay)).getText().toString());

		// Uninstalling is checked right after the click, so deleting the file, clearing the
		// preference and showing the install button again all happen on the click itself.
		detail.findViewById(R.id.bm_plugin_uninstall).performClick();
		assertFalse(installed.exists());
		assertFalse(Market.prefs().getBoolean("isPDFsupported", true));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bm_plugin_ope).getVisibility());
		tapBook(shelf);
		// With the engine gone the same book again leads to the pdf detail screen instead of the
		// reader.
		assertEquals("pdf", follow(shelf, BookMarketPlugInDetailActivity.class).getIntent().getStringExtra("typename"));
	}

	@Test
	public void aDownloadCancelledAndStartedAgainWhileTheFirstStillReadsInstallsWhole() throws Exception {
		byte[] engine = Files.readAllBytes(ENGINE);
		// Makes only the next request stall; getAndSet in the handler clears it, so any later
		// request is served whole.
		AtomicBoolean stallNext = new AtomicBoolean();
		CountDownLatch release = new CountDownLatch(1);
		// A host that sends the stalled download half of the engine, the rest once released.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.setExecutor(Executors.newCachedThreadPool());
		host.createContext(PlugInHost.PDF_PLUGIN, exchange -> {
			exchange.sendResponseHeaders(200, engine.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (stallNext.getAndSet(false)) {
					out.write(engine, 0, engine.length / 2);
					out.flush();
					// Waits at most 10 seconds for the release, then writes the second half
					// whether or not it came, so the handler thread always ends.
					release.await(10, TimeUnit.SECONDS);
					out.write(engine, engine.length / 2, engine.length - engine.length / 2);
				} else {
					out.write(engine);
				}
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so an interruption while waiting is
				// wrapped in one.
				throw new IOException(e);
			}
		});
		host.start();
		String root = System.getProperty("zaltero.plugin.root");
		// Points downloads at the local host; the previous value is put back in finally.
		System.setProperty("zaltero.plugin.root", "http://127.0.0.1:" + host.getAddress().getPort());
		try {
			BookMarketPlugInDetailActivity detail = Robolectric.buildActivity(BookMarketPlugInDetailActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), BookMarketPlugInDetailActivity.class)
							.putExtra("typename", "pdf")).setup().get();
			TextView size = detail.findViewById(R.id.bm_plugin_size);
			// The size has to be known before the first click, and only then is the stall armed so
			// the size request itself is not the one that stalls.
			AppState.settle(() -> size.getText().length() > 0);
			stallNext.set(true);
			View button = detail.findViewById(R.id.bm_plugin_ope);
			button.performClick();
			ProgressBar progress = detail.findViewById(R.id.plugin_prg);
			// Progress above 0 shows the first download is reading and has received the first half
			// before the button is clicked again.
			AppState.settle(() -> progress.getProgress() > 0);
			button.performClick();
			button.performClick();
			// Per the test's name the second click cancels and the third starts a fresh download,
			// which the host serves whole, so the install finishes while the first reader is still
			// held.
			AppState.settle(() -> Market.prefs().getBoolean("isPDFsupported", false));
			// Releasing lets the first, cancelled download receive the rest only after the install
			// has completed.
			release.countDown();
			// Settles until no thread whose class name ends in $StartDownload is left, so the late
			// first reader has had every chance to write before the file is compared.
			AppState.settle(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(thread -> thread.getClass().getName().endsWith("$StartDownload")));
			assertArrayEquals(engine, Files.readAllBytes(installed.toPath()));
			assertEquals(View.VISIBLE, detail.findViewById(R.id.bm_plugin_uninstall).getVisibility());
		} finally {
			System.setProperty("zaltero.plugin.root", root);
			host.stop(0);
		}
	}

	@Test
	public void aTypeWithNoAddressOrNoNetworkDownloadsNothing() throws Exception {
		// txt is expected to have no download address, so clicking install only shows the no-URL
		// toast.
		Intent txt = new Intent(RuntimeEnvironment.getApplication(), BookMarketPlugInDetailActivity.class)
				.putExtra("typename", "txt");
		BookMarketPlugInDetailActivity detail = Robolectric.buildActivity(BookMarketPlugInDetailActivity.class, txt)
				.setup().get();
		detail.findViewById(R.id.bm_plugin_ope).performClick();
		AppState.settle(() -> true);
		assertEquals(detail.getString(R.string.bm_no_url), ShadowToast.getTextOfLatestToast());

		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network and every known network makes the app see no connection at
		// all.
		shadowOf(net).setActiveNetworkInfo(null);
		shadowOf(net).clearAllNetworks();
		// Copies the txt intent and overwrites typename with pdf, a type that does have an
		// address.
		detail = Robolectric.buildActivity(BookMarketPlugInDetailActivity.class,
				new Intent(txt).putExtra("typename", "pdf")).setup().get();
		// With no network the size is never fetched, so the label stays empty.
		assertEquals("", ((TextView) detail.findViewById(R.id.bm_plugin_size)).getText().toString());
		detail.findViewById(R.id.bm_plugin_ope).performClick();
		AppState.settle(() -> true);
		assertEquals(detail.getString(R.string.bm_net_error), ShadowToast.getTextOfLatestToast());
		assertFalse(installed.exists());
		// Neither a file nor the supported flag may appear after the refused download.
		assertTrue(!Market.prefs().getBoolean("isPDFsupported", false));
	}
}
