/*
 * Tests the reading-history screen that is opened from the shelf. The first test reads a
 * never-read book from the shelf and checks that it then heads the history, ahead of a book with
 * an older read time, and that tapping it starts the reader on its file. The second test checks
 * that a book whose file is missing can have its record deleted. book() writes guest rows
 * (Account_id -1) with a given read time, and history() reaches the screen through the shelf's
 * history control.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookReadHistoryActivityTest {
	private BookMarketDBHelper db;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		// The helper is opened on the application context, so the rows it writes are there for
		// every activity that the tests build.
		db = new BookMarketDBHelper(RuntimeEnvironment.getApplication());
		db.open();
	}

	private void book(String name, String path, String readTime) {
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Book_Address", "Book_ReadTime" },
				new String[] { "-1", name, "pdf", path, readTime });
	}

	private static BookReadHistoryActivity history(BookShelfMainActivity shelf) {
		return Screens.open(shelf, R.id.bm_read_history, BookReadHistoryActivity.class);
	}

	@Test
	public void theBookTheReaderLeftComesFirstAndOpensAsOnTheShelf() throws Exception {
		// Both PDFs are written to the app's external files directory, so their paths exist when
		// the shelf and the reader look them up.
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File novel = TestPdf.twoPages(new File(dir, "novel.pdf"));
		// Older has read time 1000, and Novel has none because it has not been read yet.
		book("Older", TestPdf.twoPages(new File(dir, "older.pdf")).getPath(), "1000");
		book("Novel", novel.getPath(), null);
		// The PDF plug-in is installed.
		Market.prefs().edit().putBoolean("isPDFsupported", true).commit();
		BookShelfMainActivity shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		ListView books = shelf.findViewById(R.id.bm_bookshelf_books);
		// The shelf fills its adapter later, so the test waits for two items. Before Novel is read
		// it sits at position 1.
		AppState.settle(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
		assertEquals("Novel", ((ContentInfo) books.getAdapter().getItem(1)).getProductName());
		books.getAdapter().getView(1, null, books).performClick();
		ActivityController<DocReaderActivity> reader = Robolectric.buildActivity(DocReaderActivity.class,
				shadowOf(shelf).getNextStartedActivity()).setup();
		// The condition holds at once. The call is made only so the reader's posted work has its
		// turn before the test checks that the reader did not finish.
		AppState.settle(() -> true);
		assertFalse(reader.get().isFinishing());
		// The reader is taken through pause, stop and destroy. Novel then comes before Older,
		// whose read time is 1000.
		reader.pause().stop().destroy();

		BookReadHistoryActivity history = history(shelf);
		ListView list = history.findViewById(R.id.bm_readhistory_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Novel", ((ContentInfo) list.getAdapter().getItem(0)).getProductName());
		assertEquals("Older", ((ContentInfo) list.getAdapter().getItem(1)).getProductName());
		// performItemClick goes through the list's item-click listener, just as a tap on the row
		// would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals(DocReaderActivity.class.getName(), open.getComponent().getClassName());
		// The reader gets the book's path in the "fileName" extra.
		assertEquals(novel.getPath(), open.getStringExtra("fileName"));
	}

	@Test
	public void aBookWhoseFileIsGoneOffersToDeleteItsRecord() throws Exception {
		// The path does not exist, so a tap shows a dialog instead of opening a reader.
		book("Gone", "/nowhere/gone.pdf", "1000");
		BookReadHistoryActivity history = history(Robolectric.buildActivity(BookShelfMainActivity.class).setup().get());
		ListView list = history.findViewById(R.id.bm_readhistory_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the row from the list and also its Book_INF record. RowCount counts
		// the records named Gone, and none is left.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db.RowCount("Book_INF", "Book_id", "Book_Name = ?", new String[] { "Gone" }, null));
	}
}
