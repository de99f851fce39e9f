/*
 * Drives the bookmark screen against a real two-page document. setUp resets the shared app state,
 * points the engine at the plug-in copy that AppState.reset placed in the files directory, and
 * opens the PDF through the application, so the screen works on the same document a reader would.
 * The test adds bookmarks through the options-menu dialog, reads them back as list rows, deletes
 * one through its check box, then taps the remaining one. It checks that the application's current
 * page moves and that the screen finishes. tearDown closes the document and frees the engine
 * library that setUp initialised, in the reverse order.
 */
package com.Zaltero.Mobile.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Native.BaseDocument;
import com.Zaltero.bookmarket.BookMarketPlugInTool;
import com.Zaltero.manager.BookMarkManager;
import com.weibo.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActBookmarkTest {
	/**
	 * The store name is the manager's prefix plus the document's base name. The test passes it as
	 * the screen's FILENAME extra, and also opens the SharedPreferences of that name to check the
	 * stored count.
	 */
	private static final String BOOKMARKS = BookMarkManager.BOOKMARK_FILE_PREFIX + "two";
	private ZalteroApplication fapp;
	private BaseDocument doc;

	/** The two-page test PDF open in the app, as the reader leaves it when it starts this screen. */
	@Before
	public void setUp() throws Exception {
		com.Zaltero.AppState.reset();
		fapp = (ZalteroApplication) RuntimeEnvironment.getApplication();
		// AppState.reset copies libPDF.so into the files directory and leaves soPath empty, so it
		// must be pointed at that directory, with a trailing slash, before InitLibrary runs.
		BookMarketPlugInTool.soPath = fapp.getFilesDir().getPath() + "/";
		File pdf = TestPdf.twoPages(new File(Environment.getExternalStorageDirectory(), "two.pdf"));
		fapp.InitDocumentAndLists(ZalteroApplication.DocumentType_PDF, fapp);
		doc = fapp.getZalteroDocument();
		// Both engine calls must return 0, so a loading failure stops the test in setUp, before
		// any screen is built.
		assertEquals(0, doc.InitLibrary(fapp.g_maxLibSize));
		assertEquals(0, doc.StartLoadDocument(pdf.getPath(), null, null));
	}

	@After
	public void tearDown() {
		doc.CloseDocument();
		doc.DestoryLibrary();
	}

	/**
	 * Opens the add dialog through options-menu item 0, optionally replaces the proposed name, and
	 * confirms. Passing null keeps the name the dialog opened with. The main looper is idled
	 * afterwards so that work queued by the confirm runs before the caller reads the rows.
	 */
	private static void addBookmark(ActBookmark screen, String name) {
		shadowOf(screen).clickMenuItem(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		if (name != null) {
			((EditText) dialog.findViewById(R.id.bkDialog_AddBookName)).setText(name);
		}
		dialog.findViewById(R.id.bkDialog_Yes).performClick();
		// removeDialog(0), so the next add builds a new dialog. (Robolectric's removeDialog only
		// forgets the dialog; on a device it also dismisses it.)
		assertNull(shadowOf(screen).getDialogById(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins a row's name, its page, and whether its creation time has the yyyy-MM-dd HH:mm:ss
	 * shape, e.g. "Chapter two|2|true", so the actual time never affects an assertion. It reads
	 * children of the list, so the rows must already be laid out.
	 */
	private static String row(ListView list, int position) {
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.BookMarkItem_BookmarkName)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.BookMarkItem_DestPage)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.BookMarkItem_CreateTime)).getText().toString()
						.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
	}

	@Test
	public void addsListsDeletesAndGoesToABookmark() {
		// currentPageIndex is passed as the string "1", a zero-based page; the rows display it as
		// page 2.
		Intent intent = new Intent(fapp, ActBookmark.class).putExtra("FILENAME", BOOKMARKS)
				.putExtra("currentPageIndex", "1");
		ActBookmark screen = Robolectric.buildActivity(ActBookmark.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvBookMark);
		View delete = screen.findViewById(R.id.delBookMark);
		assertEquals("Add bookmark", shadowOf(screen).getOptionsMenu().findItem(0).getTitle().toString());

		// The dialog's name as it opens, then a typed one; both on the reader's page 2.
		addBookmark(screen, null);
		// Rows keep their order of addition. The first bookmark, added with the dialog's opening
		// name, shows an empty name.
		addBookmark(screen, "Chapter two");
		assertEquals(2, list.getCount());
		assertEquals("|2|true", row(list, 0));
		assertEquals("Chapter two|2|true", row(list, 1));
		// Delete stays disabled while no row is checked.
		assertFalse(delete.isEnabled());

		// Checking the first row enables Delete, which removes it and moves the other up.
		list.getChildAt(0).findViewById(R.id.BookMarkItem_CheckBox).performClick();
		assertTrue(delete.isEnabled());
		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals("Chapter two|2|true", row(list, 0));
		assertFalse(delete.isEnabled());
		// After the delete, activeMaxNum in the bookmark preferences holds 1, the number of
		// bookmarks left.
		assertEquals(1, screen.getSharedPreferences(BOOKMARKS, 0).getInt("activeMaxNum", -1));

		// Tapping it moves the app to its page and closes the screen.
		assertEquals(0, fapp.getCurrentPageIndex());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(1, fapp.getCurrentPageIndex());
		assertTrue(screen.isFinishing());
	}
}
