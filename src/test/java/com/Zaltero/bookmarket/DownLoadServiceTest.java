package com.Zaltero.bookmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.view.View;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.Zaltero.bookmarket.download.DownLoadService;
import com.Zaltero.bookmarket.util.DownloadUtil;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import standin.MarketHost;

@RunWith(RobolectricTestRunner.class)
public class DownLoadServiceTest {
	private Application app;
	private BookShelfMainActivity shelf;
	/**
	 * Built on the first delivered intent and reused by every later deliver call in the same test,
	 * so pause and resume reach the running service rather than a fresh one.
	 */
	private ServiceController<DownLoadService> service;
	/**
	 * Counts onStartCommand calls so each delivered intent gets its own start id, starting at 1.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		app = RuntimeEnvironment.getApplication();
		// Registers 10000 blocks of every kind for external storage, so any StatFs query the
		// download path makes on that directory sees that space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
	}

	private static byte[] random(int size) {
		byte[] content = new byte[size];
		// Seeding with the size makes equal sizes give equal bytes, so the three 48 KiB books in
		// the thread-count test carry identical content.
		new Random(size).nextBytes(content);
		return content;
	}

	/** Puts a book on the shelf as the free-books banner does: queued, not started. */
	private void banner(String guid, String source, String coUrl) {
		ContentInfo book = new ContentInfo();
		book.setProductGuid(guid);
		// The name is set to the guid because book() finds shelf entries by product name.
		book.setProductName(guid);
		book.setContentSource(source);
		book.setCoUrl(coUrl);
		book.setOriginFileType("pdf");
		// The cover is served too, so the download also fetches a thumbnail; the first test checks
		// it lands under icons.
		book.setThumbUrl(MarketHost.serve("/covers/" + guid + ".png", cover()));
		book.setWebThumbUrl(book.getThumbUrl());
		BookMarketDBHelper db = new BookMarketDBHelper(app);
		db.open();
		new DownloadUtil(app).downloadBannerBook(app, book, db, true);
	}

	private static byte[] cover() {
		try {
			// The path is resolved against the working directory; a missing file surfaces as
			// IllegalStateException.
			return Files.readAllBytes(new File("res/drawable/bm_book.png").toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private BookShelfMainActivity openShelf(int books) throws Exception {
		shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		// Waits for the exact count rather than just a non-null adapter, so every queued book is
		// listed before any lookup.
		AppState.settle(() -> list().getAdapter() != null && list().getAdapter().getCount() == books);
		return shelf;
	}

	private ListView list() {
		return shelf.findViewById(R.id.bm_bookshelf_books);
	}

	/** The book named guid, as the shelf shows it now. */
	private ContentInfo book(String guid) {
		// Reads the adapter on each call, so a status checked after settle comes from the object
		// the shelf holds at that moment.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			ContentInfo book = (ContentInfo) list().getAdapter().getItem(i);
			if (guid.equals(book.getProductName())) {
				return book;
			}
		}
		// A missing guid fails the test with the guid as its message.
		throw new AssertionError(guid);
	}

	/** The shelf's row of the book, laid out as the list shows it. */
	private View row(String guid) {
		ListView list = list();
		// Lays the list out at a fixed 480x800 so it creates child views; without a layout
		// getChildCount stays zero and no row is found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child index and adapter position line up because the list has just been laid out
			// from the top; a book whose row falls below 800 pixels is not a child and ends in the
			// AssertionError.
			if (list.getAdapter().getItem(i) == book(guid)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(guid);
	}

	/** Opens the book's row and presses its download button. */
	private Button pressDownload(String guid) {
		((CheckBox) row(guid).findViewById(R.id.bm_bookshelf_bookbtn)).setChecked(true);
		// Idles the main looper so the checked box's effect on the row is applied before the
		// button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The row is fetched again after idling, since the list may have rebuilt its child views.
		Button button = row(guid).findViewById(R.id.bm_bookshelf_download);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button comes back before deliver runs, so its label shows the state right after the
		// press, such as the start-download text in the first test.
		return button;
	}

	/** Hands the service the intents the shelf started, as the system does. */
	private void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
			// Only the first intent builds and creates the service; later intents go straight to
			// onStartCommand on that instance.
			if (service == null) {
				service = Robolectric.buildService(DownLoadService.class, intent).create();
			}
			// startId is pre-incremented, so the first delivered intent gets id 1.
			service.get().onStartCommand(intent, 0, ++startId);
		}
	}

	private static File saved(String name) {
		// Where the service's file is expected: the co directory under the content folder, with
		// -1_ before the served name.
		return new File(DownloadUtil.contentDir() + "co/-1_" + name);
	}

	@Test
	public void aBookDownloadsWholeWithItsCoverAndOpens() throws Exception {
		File pdf = TestPdf.twoPages(new File(app.getCacheDir(), "b.pdf"));
		byte[] content = Files.readAllBytes(pdf.toPath());
		banner("book1", "6", MarketHost.serve("/content/book1.pdf", content));
		openShelf(1);
		// -1 is the status a book queued by banner has before any download.
		assertEquals(-1, book("book1").getStatus());
		assertEquals(shelf.getString(R.string.bm_bookshelf_start_download), pressDownload("book1").getText().toString());
		deliver();

		// 3 is the status this test pairs with progress 100 and the redownload label.
		AppState.settle(() -> book("book1").getStatus() == 3);
		assertEquals(100, book("book1").getProgress());
		assertEquals(shelf.getString(R.string.bm_bookshelf_redownload),
				((Button) row("book1").findViewById(R.id.bm_bookshelf_download)).getText().toString());
		assertArrayEquals(content, Files.readAllBytes(saved("book1.pdf").toPath()));
		assertTrue(new File(DownloadUtil.contentDir() + "icons/-1_book1.png").exists());
		BookMarketDBHelper db = new BookMarketDBHelper(app);
		db.open();
		// Download_Time is read straight from Book_INF to check that completion stamped a positive
		// value.
		Cursor row = db.fetchNiceData("Book_INF", new String[] { "Download_Time" }, "Product_Guid = ?",
				new String[] { "book1" }, null, null, null);
		assertTrue(row.moveToFirst());
		assertTrue(row.getLong(0) > 0);
		row.close();
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notes).getNotification(9999));

		// The preference is set before the tap, after which the row is expected to start
		// DocReaderActivity on the saved path.
		Market.prefs().edit().putBoolean("isPDFsupported", true).commit();
		row("book1").performClick();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(DocReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(saved("book1.pdf").getPath(), reader.getStringExtra("fileName"));
	}

	@Test
	public void aPausedBookResumesFromItsBreakpointByRange() throws Exception {
		// 48 KiB makes the transfer long enough for the pause to land partway through, which the
		// breakpoint bounds below check.
		byte[] content = random(48 * 1024);
		banner("big", "6", MarketHost.serve("/content/big.bin", content));
		openShelf(1);
		pressDownload("big");
		deliver();
		// Waits for status 1 with some progress, so the second press pauses a download that is
		// already writing bytes.
		AppState.settle(() -> book("big").getStatus() == 1 && book("big").getProgress() > 0);
		ProgressBar bar = row("big").findViewById(R.id.book_download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(book("big").getProgress(), bar.getProgress());

		pressDownload("big");
		deliver();
		AppState.settle(() -> book("big").getStatus() == 2);
		// The breakpoint must lie strictly inside the content and equal the bytes on disk, so the
		// resumed download can append to the file.
		long breakpoint = book("big").getBreakPoint();
		assertTrue(breakpoint > 0 && breakpoint < content.length);
		assertEquals(breakpoint, saved("big.bin").length());
		assertEquals(shelf.getString(R.string.bm_bookshelf_pausetodownload),
				((Button) row("big").findViewById(R.id.bm_bookshelf_download)).getText().toString());

		pressDownload("big");
		deliver();
		AppState.settle(() -> book("big").getStatus() == 3);
		// get(1) is the second request for the file, the one made on resume; its Range runs from
		// the breakpoint to the content length, e.g. bytes=20480-49152 for a pause at 20 KiB.
		assertEquals("bytes=" + breakpoint + "-" + content.length,
				MarketHost.received("/content/big.bin").get(1));
		assertArrayEquals(content, Files.readAllBytes(saved("big.bin").toPath()));
	}

	@Test
	public void theShelfResumesABookLeftDownloadingWhenItOpens() throws Exception {
		byte[] content = random(16 * 1024);
		banner("left", "6", MarketHost.serve("/content/left.bin", content));
		// The app was closed halfway through the download.
		saved("left.bin").getParentFile().mkdirs();
		try (RandomAccessFile part = new RandomAccessFile(saved("left.bin"), "rw")) {
			// The first 8192 bytes on disk plus state 1 and breakpoint 8192 in Book_INF form the
			// leftovers of an unfinished download.
			part.write(content, 0, 8192);
		}
		BookMarketDBHelper db = new BookMarketDBHelper(app);
		db.open();
		db.updateDBData("Book_INF", new String[] { "Download_State", "Book_Breakpoint" }, new String[] { "1", "8192" },
				"Product_Guid = ?", new String[] { "left" });

		openShelf(1);
		// No button is pressed; the only started intent comes from opening the shelf, and deliver
		// hands it over.
		deliver();
		AppState.settle(() -> book("left").getStatus() == 3);
		// get(0): the resumed request is the first the host sees, asking for bytes=8192-16384.
		assertEquals("bytes=8192-" + content.length, MarketHost.received("/content/left.bin").get(0));
		assertArrayEquals(content, Files.readAllBytes(saved("left.bin").toPath()));
	}

	@Test
	public void booksBeyondTheThreadCountWaitAndStartAsOthersEnd() throws Exception {
		// With two download threads allowed, the third of three books has to wait.
		Market.prefs().edit().putInt("download_threadnum", 2).commit();
		for (String guid : new String[] { "q1", "q2", "q3" }) {
			banner(guid, "6", MarketHost.serve("/content/" + guid + ".bin", random(48 * 1024)));
		}
		openShelf(3);
		pressDownload("q1");
		pressDownload("q2");
		pressDownload("q3");
		deliver();
		// 6 is the status paired with the wait-download label; q1 and q2 are still at 1 at that
		// moment.
		AppState.settle(() -> book("q3").getStatus() == 6);
		assertEquals(1, book("q1").getStatus());
		assertEquals(1, book("q2").getStatus());
		assertEquals(shelf.getString(R.string.bm_bookshelf_wait_download),
				((Button) row("q3").findViewById(R.id.bm_bookshelf_download)).getText().toString());

		// By the time q3 reaches 3, both earlier books read 3 as well, and q3's file holds all
		// 49152 bytes.
		AppState.settle(() -> book("q3").getStatus() == 3);
		assertEquals(3, book("q1").getStatus());
		assertEquals(3, book("q2").getStatus());
		assertEquals(48 * 1024, saved("q3.bin").length());
	}

	@Test
	public void wifiOnlyDownloadsWaitOnAMobileNetwork() throws Exception {
		Market.prefs().edit().putBoolean("onlywifi_download", true).commit();
		banner("w", "6", MarketHost.serve("/content/w.bin", random(8 * 1024)));
		// The system's last connectivity broadcast, which a new receiver gets at once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		openShelf(1);
		pressDownload("w");
		deliver();
		// With only the sticky broadcast and no Wi-Fi info set, the book waits at status 6.
		AppState.settle(() -> book("w").getStatus() == 6);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh broadcast while still without Wi-Fi shows the Wi-Fi notice, leaves the book at 6
		// and writes no file.
		assertEquals(app.getString(R.string.bm_wifi_download_notice), ShadowToast.getTextOfLatestToast());
		assertEquals(6, book("w").getStatus());
		assertFalse(saved("w.bin").exists());

		ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as connected, so the next broadcast lets the waiting book run through to
		// status 3.
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppState.settle(() -> book("w").getStatus() == 3);
	}

	@Test
	public void aMissingFileAndANonHttpAddressAreResourceErrors() throws Exception {
		// The gone path is never served, so the host has no file for it; the second book uses an
		// ftp address.
		banner("gone", "6", MarketHost.start() + "/content/gone.pdf");
		banner("ftp", "6", "ftp://127.0.0.1/ftp.pdf");
		openShelf(2);
		pressDownload("gone");
		deliver();
		AppState.settle(() -> book("gone").getStatus() == 5);
		// The URL error toast is checked only for the missing file; the ftp book is checked only
		// for status 5.
		assertEquals(app.getString(R.string.bm_download_url_error), ShadowToast.getTextOfLatestToast());
		pressDownload("ftp");
		deliver();
		AppState.settle(() -> book("ftp").getStatus() == 5);
	}

	@Test
	public void aRefusedRightsObjectFailsTheBook() throws Exception {
		// Content source 1 instead of 6 routes the download through qryRo requests, which this
		// test expects to end at status 4 with the rights-object error toast.
		banner("paid", "1", MarketHost.serve("/content/paid.pdf", random(4096)));
		openShelf(1);
		pressDownload("paid");
		deliver();
		AppState.settle(() -> book("paid").getStatus() == 4);
		// Sleeping and idling again checks that status 4 still holds after any late callbacks, not
		// just when first seen.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, book("paid").getStatus());
		// Exactly two qryRo requests arrive, and the first names the book's guid as contentId.
		assertEquals(2, MarketHost.received("qryRo").size());
		assertTrue(MarketHost.received("qryRo").get(0).contains("<contentId>paid</contentId>"));
		assertEquals(app.getString(R.string.bm_download_ro_error), ShadowToast.getTextOfLatestToast());
		assertFalse(saved("paid.pdf").exists());
		// The ro folder may not exist at all; a null listing counts as empty.
		String[] ro = new File(DownloadUtil.contentDir() + "ro/").list();
		assertEquals(0, ro == null ? 0 : ro.length);
	}
}
