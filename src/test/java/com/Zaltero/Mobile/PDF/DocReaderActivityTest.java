/*
 * Runs the reader activity on a generated two-page PDF with Robolectric's native graphics mode, so
 * rendering produces real pixels that can be inspected. open builds the activity from the same
 * extras the home page sends, then settle waits, through AppState.settle, until the application
 * has a cached bitmap for the current page and scroll origin, and asks the reader to draw. Tests
 * drive touches, toolbar buttons, menus and dialogs. They check the page counter, the
 * application's page width and scroll offset, the surface pixels, the history record and the
 * market database.
 */
package com.Zaltero.Mobile.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.Native.BaseBitmap;
import com.Zaltero.TestPdf;
import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.manager.HistoryManager;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import standin.DisplaySurface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocReaderActivityTest {
	private File pdf;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		pdf = TestPdf.twoPages(new File(Environment.getExternalStorageDirectory(), "two.pdf"));
	}

	/** Starts the reader as the home page does; -1 means no saved view. */
	static ActivityController<DocReaderActivity> open(File file, int page, int sizeX, int startX, int startY)
			throws Exception {
		// Builds the same extras the home page sends. Passing -1 for size and start lets the
		// reader fit the page to the screen width, as the first test checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocReaderActivity.class)
				.putExtra("fileName", file.getPath()).putExtra("PageIndex", page).putExtra("SizeX", sizeX)
				.putExtra("StartX", startX).putExtra("StartY", startY);
		ActivityController<DocReaderActivity> reader = Robolectric.buildActivity(DocReaderActivity.class, intent).setup();
		settle(reader.get());
		return reader;
	}

	/** Runs the render threads and the main looper until the current page's block is drawn. */
	static void settle(DocReaderActivity reader) throws Exception {
		// The wait also ends if the application holds no document. It then asks the reader to draw
		// its current state so the surface matches the settled page.
		ZalteroApplication fapp = (ZalteroApplication) reader.getApplication();
		AppState.settle(() -> fapp.getZalteroDocument() == null || fapp.getCacheBitmapHelper(
				fapp.getCurrentPageIndex(), fapp.getCanvasStartX(), fapp.getCanvasStartY()) != null);
		reader._CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	private static String pageShown(DocReaderActivity reader) {
		return ((TextView) reader.findViewById(R.id.doc_pageDisplay)).getText().toString();
	}

	/** Whether the surface shows the page's text: dark pixels, which no background has. */
	private static boolean showsText(DocReaderActivity reader) {
		// A pixel counts as dark when both its low byte (blue) and next byte (green) are below
		// 0x40.
		Bitmap surface = DisplaySurface.contentOf((DocReaderSurfaceView) reader.findViewById(R.id.mvPDFDisplay));
		int[] pixels = new int[surface.getWidth() * surface.getHeight()];
		surface.getPixels(pixels, 0, surface.getWidth(), 0, 0, surface.getWidth(), surface.getHeight());
		return java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xff) < 0x40 && (p >> 8 & 0xff) < 0x40);
	}

	/**
	 * Down, one midway move and up, 10 ms apart, form a drag from the first point to the second.
	 * The main looper is then idled for 400 ms so delayed work posted by the view runs.
	 */
	private static void touch(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Down and up at one point, 10 ms apart, followed by the same 400 ms of idling.
	 */
	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void opensAtTheGivenPageAndDrawsIt() throws Exception {
		DocReaderActivity reader = open(pdf, 1, -1, -1, -1).get();
		ZalteroApplication fapp = (ZalteroApplication) reader.getApplication();
		assertEquals("2 / 2", pageShown(reader));
		assertEquals(DocReaderActivity.mScreenWidth, fapp.getCurrentPageSizeX());
		assertTrue(showsText(reader));
	}

	@Test
	public void movesByFlingGotoAndZoom() throws Exception {
		DocReaderActivity reader = open(pdf, 0, -1, -1, -1).get();
		ZalteroApplication fapp = (ZalteroApplication) reader.getApplication();
		View surface = reader.findViewById(R.id.mvPDFDisplay);
		// A right-to-left drag goes to page 2, and a left-to-right drag comes back to page 1.
		touch(surface, 300, 200, 20, 200);
		settle(reader);
		assertEquals("2 / 2", pageShown(reader));
		touch(surface, 20, 200, 300, 200);
		settle(reader);
		assertEquals("1 / 2", pageShown(reader));

		// The counter opens the go-to dialog. Page 3 is out of range for two pages, so a toast
		// appears and the page stays at 1; page 2 then goes through.
		reader.findViewById(R.id.doc_pageDisplay).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pageEdit)).setText("3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(reader.getString(R.string.doc_pageEmpty), ShadowToast.getTextOfLatestToast());
		assertEquals("1 / 2", pageShown(reader));
		reader.findViewById(R.id.doc_pageDisplay).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pageEdit)).setText("2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		settle(reader);
		assertEquals("2 / 2", pageShown(reader));

		int width = fapp.getCurrentPageSizeX();
		reader.findViewById(R.id.doc_zoomin).performClick();
		settle(reader);
		// Zoom in scales the page width by 5/4 in integer steps, e.g. 480 becomes 600; zoom out
		// must return the exact earlier width.
		assertEquals(width * 5 / 4, fapp.getCurrentPageSizeX());
		assertTrue(showsText(reader));
		touch(surface, 200, 200, 100, 200);
		// The zoomed page is wider than the screen, so a leftward drag scrolls it and makes the
		// start X positive.
		assertTrue(fapp.getCanvasStartX() > 0);
		reader.findViewById(R.id.doc_zoomout).performClick();
		assertEquals(width, fapp.getCurrentPageSizeX());
	}

	@Test
	public void linksGoToTheirPageOrAddress() throws Exception {
		DocReaderActivity reader = open(pdf, 0, -1, -1, -1).get();
		View surface = reader.findViewById(R.id.mvPDFDisplay);
		// This point on page 1 lies on a link to page 2.
		tap(surface, 100, 95);
		settle(reader);
		assertEquals("2 / 2", pageShown(reader));

		// Page 2 is shorter than the screen and is centred on it.
		int top = (DocReaderActivity.mScreenHeight - 240) / 2;
		// This point on page 2 lies on a web link, which the reader opens as an ACTION_VIEW of
		// that address.
		tap(surface, 56, top + 72);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://zebra.example/"), view.getData());
		// With activity checking on, nothing resolves the intent, so the same tap shows the
		// no-application toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(surface, 56, top + 72);
		assertEquals(reader.getString(R.string.act_docreader_application_nofound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reflowTurnsOnAndOff() throws Exception {
		DocReaderActivity reader = open(pdf, 1, -1, -1, -1).get();
		ZalteroApplication fapp = (ZalteroApplication) reader.getApplication();
		// Menu.FIRST turns reflow on and shows the reflow bar. Its softback button turns reflow
		// off and brings back the normal zoom bar.
		shadowOf(reader).clickMenuItem(android.view.Menu.FIRST);
		settle(reader);
		assertTrue(fapp.getReflowState());
		assertEquals(View.VISIBLE, ((View) reader.findViewById(R.id.refow_zoomin).getParent()).getVisibility());
		assertTrue(showsText(reader));
		reader.findViewById(R.id.reflow_softback).performClick();
		settle(reader);
		assertFalse(fapp.getReflowState());
		assertEquals(View.VISIBLE, ((View) reader.findViewById(R.id.doc_zoomin).getParent()).getVisibility());
	}

	@Test
	public void aReaderReopenedInReflowShowsTheReflowBar() throws Exception {
		ActivityController<DocReaderActivity> reader = open(pdf, 0, -1, -1, -1);
		// Leaves the reader in reflow and destroys it, then starts a new reader with the intent
		// that the home page's history row 0 produces.
		shadowOf(reader.get()).clickMenuItem(android.view.Menu.FIRST);
		settle(reader.get());
		reader.get().onBackPressed();
		reader.pause().stop().destroy();

		ActHomepage home = Robolectric.buildActivity(ActHomepage.class).setup().get();
		android.widget.ListView history = home.findViewById(R.id.lvHistory);
		history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
		Intent intent = shadowOf((android.app.Activity) home).getNextStartedActivity();
		DocReaderActivity again = Robolectric.buildActivity(DocReaderActivity.class, intent).setup().get();
		settle(again);
		ZalteroApplication fapp = (ZalteroApplication) again.getApplication();
		assertTrue(fapp.getReflowState());
		assertEquals(View.VISIBLE, ((View) again.findViewById(R.id.refow_zoomin).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) again.findViewById(R.id.doc_zoomin).getParent()).getVisibility());
		float scale = fapp.mReflowScale;
		again.findViewById(R.id.refow_zoomin).performClick();
		settle(again);
		// Reflow zoom multiplies mReflowScale by 1.25, e.g. 1.0 becomes 1.25.
		assertEquals(scale * 1.25f, fapp.mReflowScale, 0.001f);
		assertTrue(showsText(again));
	}

	@Test
	public void leavingRecordsThePositionThatTheHistoryReopens() throws Exception {
		ActivityController<DocReaderActivity> reader = open(pdf, 0, -1, -1, -1);
		// Zooms in and drags so that the saved view has a custom width and a positive start X.
		// After destroy, the bitmap that was on screen reports a width of -1.
		reader.get().findViewById(R.id.doc_zoomin).performClick();
		settle(reader.get());
		int sizeX = ((ZalteroApplication) reader.get().getApplication()).getCurrentPageSizeX();
		touch(reader.get().findViewById(R.id.mvPDFDisplay), 200, 300, 150, 250);
		ZalteroApplication app = (ZalteroApplication) reader.get().getApplication();
		int startX = app.getCanvasStartX();
		BaseBitmap shown = app.getCacheBitmapHelper(app.getCurrentPageIndex(), startX, app.getCanvasStartY()).mBaseBitmap;
		reader.pause().stop().destroy();
		assertEquals(-1, shown.GetDIBWidth());

		// Destroying the reader stores the page, width and start in the history row. Reopening
		// with those values must restore the same width and scroll.
		HistoryManager history = HistoryManager.getHistoryManager(RuntimeEnvironment.getApplication());
		int row = history.getPositionByFilename(pdf.getPath());
		assertEquals(0, history.getPageByPosition(row));
		assertEquals(sizeX, history.getSizeXByPosition(row));
		assertEquals(startX, history.getStartXByPosition(row));
		assertTrue(startX > 0);

		DocReaderActivity again = open(pdf, history.getPageByPosition(row), history.getSizeXByPosition(row),
				history.getStartXByPosition(row), history.getStartYByPosition(row)).get();
		ZalteroApplication fapp = (ZalteroApplication) again.getApplication();
		assertEquals(sizeX, fapp.getCurrentPageSizeX());
		assertEquals(startX, fapp.getCanvasStartX());
	}

	@Test
	public void aMarketBookKeepsItsReadRecordAndDropsItsCopy() throws Exception {
		// fileName is the address used as the market record key, and realFileName is a temporary
		// copy that is actually read. After destroy the copy is deleted, and Book_INF holds read
		// index 1 and total 2 for that address.
		File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.tmp");
		Files.copy(pdf.toPath(), copy.toPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocReaderActivity.class)
				.putExtra("fileName", "/library/book.pdf").putExtra("realFileName", copy.getPath())
				.putExtra("PageIndex", 1).putExtra("SizeX", 0).putExtra("StartX", 0).putExtra("StartY", 0);
		ActivityController<DocReaderActivity> reader = Robolectric.buildActivity(DocReaderActivity.class, intent).setup();
		settle(reader.get());
		assertEquals("2 / 2", pageShown(reader.get()));
		reader.pause().stop().destroy();

		assertFalse(copy.exists());
		BookMarketDBHelper db = new BookMarketDBHelper(RuntimeEnvironment.getApplication());
		db.open();
		Cursor row = db.fetchNiceData("Book_INF", new String[] { "Read_Index", "Total_Index" },
				" Book_Address = ? ", new String[] { "/library/book.pdf" }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		assertEquals(2, row.getInt(1));
		row.close();
		db.close();
	}

	@Test
	public void errorsCloseTheReaderAndAPasswordIsAsked() throws Exception {
		// A missing file and a text file named .pdf each finish the reader with their own toast.
		DocReaderActivity missing = open(new File(pdf.getParent(), "gone.pdf"), 0, -1, -1, -1).get();
		assertTrue(missing.isFinishing());
		assertEquals(missing.getString(R.string.act_docreader_file_no_exist_or_read), ShadowToast.getTextOfLatestToast());

		File text = new File(pdf.getParent(), "text.pdf");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("just some words".getBytes("UTF-8"));
		}
		DocReaderActivity notPdf = open(text, 0, -1, -1, -1).get();
		assertTrue(notPdf.isFinishing());
		assertEquals(notPdf.getString(R.string.act_docreader_file_format_error), ShadowToast.getTextOfLatestToast());

		// The locked PDF is a resource next to PDFEngineTest. A wrong password gives an error
		// toast and a new prompt dialog, and the right one opens page 1 without finishing.
		File locked = new File(pdf.getParent(), "locked.pdf");
		try (InputStream in = com.Zaltero.Native.PDFEngineTest.class.getResourceAsStream("locked.pdf")) {
			Files.copy(in, locked.toPath());
		}
		DocReaderActivity reader = open(locked, 0, -1, -1, -1).get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.reader_dialog_password_title), shadowOf(ask).getTitle());
		((EditText) shadowOf(ask).getView()).setText("wrong");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(reader.getString(R.string.act_docreader_passwd_error), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != ask);
		((EditText) shadowOf(again).getView()).setText("secret");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		settle(reader);
		assertFalse(reader.isFinishing());
		assertEquals("1 / 2", pageShown(reader));
	}
}
