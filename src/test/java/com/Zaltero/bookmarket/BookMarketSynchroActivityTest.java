/*
 * Tests the sync screen that is opened from the settings screen. It checks which books the screen
 * lists, how select-all and the per-book checks behave, and that a record whose file is gone can
 * be deleted. It also checks that notes, highlights, bookmarks and the reading position are sent
 * up to MarketHost and restored on download, and that nothing is sent when no book is checked.
 * setUp logs reader1 in, and book() then writes a real two-page PDF and a Book_INF row for that
 * account. Each book's reader data is kept in SharedPreferences named by prefs(path), with "_Note"
 * and "_Highlight" added for the note and highlight stores.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.Zaltero.Mobile.PDF.ReaderToolsTest;
import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.Native.FPDFPage;
import com.Zaltero.manager.BookMarkManager;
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
import java.lang.reflect.Method;

import standin.MarketHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookMarketSynchroActivityTest {
	private Context app;
	private BookMarketDBHelper db;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		// The helper is opened on the application context, so its rows outlive each activity that
		// the tests build and destroy.
		app = RuntimeEnvironment.getApplication();
		db = new BookMarketDBHelper(app);
		db.open();
		Market.login(app, "reader1", "secret");
	}

	/** Puts a book of the logged-in account on the shelf, read up to its second page of two. */
	private File book(String name, String type, String progress, int productId) throws Exception {
		// The file always gets a ".pdf" name whatever the type argument, so the "epub" book also
		// has a readable file on disk.
		File file = new File(Environment.getExternalStorageDirectory(), name + ".pdf");
		TestPdf.twoPages(file);
		// Read_Index 1 out of Total_Index 2 is zero-based. The reader then shows "2 / 2" and the
		// upload reports currentPage 2.
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Download_Progress",
				"Book_Address", "Book_ProductId", "Read_Index", "Total_Index" }, new String[] {
						"" + new BookMarketCommonTool(app).mFindAccountId(), name, type, progress, file.getPath(),
						"" + productId, "1", "2" });
		return file;
	}

	/** Opens the sync screen from the settings' synchro button. */
	private static BookMarketSynchroActivity synchro() {
		// The sync screen is built from the intent that the synchro button started, so any extras
		// the settings screen puts on it reach the screen.
		BookMarketSettingActivity settings = Robolectric.buildActivity(BookMarketSettingActivity.class).setup().get();
		settings.findViewById(R.id.synchro).performClick();
		return Robolectric.buildActivity(BookMarketSynchroActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
	}

	private static ListView list(BookMarketSynchroActivity synchro) {
		return synchro.findViewById(R.id.synchrolist);
	}

	private static View row(BookMarketSynchroActivity synchro, int position) {
		// getView is given a null view to recycle, so every call builds a new row. What a row
		// shows therefore comes from the adapter's own state, not from an earlier view.
		return list(synchro).getAdapter().getView(position, null, list(synchro));
	}

	/** Presses upload or download, keeps the dialog's choice (all three) and waits for the answer. */
	private static void sync(BookMarketSynchroActivity synchro, int button, int answer) throws Exception {
		synchro.findViewById(button).performClick();
		// The positive button is pressed without changing the dialog's choice, so all three kinds
		// of data are kept.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle is given the toast the test waits for. The assert after it makes the test fail
		// with the actual toast if that toast never appeared.
		AppState.settle(() -> synchro.getString(answer).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(synchro.getString(answer), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the row of the book named and returns the reader's intent it starts. */
	private static Intent open(BookMarketSynchroActivity synchro, String name) {
		// Every row whose name starts with the given name is clicked. The first intent that was
		// started is then returned.
		for (int i = 0; i < list(synchro).getAdapter().getCount(); i++) {
			View row = row(synchro, i);
			if (((TextView) row.findViewById(R.id.fileName)).getText().toString().startsWith(name)) {
				row.performClick();
			}
		}
		return shadowOf(synchro).getNextStartedActivity();
	}

	/** The reader's page of that index, as the reader's application holds it. */
	private static FPDFPage page(DocReaderActivity reader, int index) throws Exception {
		// The page is fetched through the application's private caching method by reflection.
		// Index 1 is the second page.
		Method page = ZalteroApplication.class.getDeclaredMethod("getAndCacheZalteroPage", int.class);
		page.setAccessible(true);
		return (FPDFPage) page.invoke(reader.getApplication(), index);
	}

	private static String prefs(String path) {
		// "/x/a.pdf" becomes "_x_a.pdf", which is the name of the preferences file that holds that
		// book's reader data.
		return path.replace("/", "_");
	}

	@Test
	public void theListHoldsTheAccountsFinishedPdfsAndAMissingFileOffersToDeleteItsRecord() throws Exception {
		book("One", "pdf", "100", 501);
		File gone = book("Gone", "pdf", "100", 502);
		book("Half", "pdf", "40", 503);
		book("Epub", "epub", "100", 504);
		assertTrue(gone.delete());
		BookMarketSynchroActivity synchro = synchro();
		// Of the four books only One and Gone are listed. Half is at 40 percent and Epub is not a
		// pdf, while Gone stays listed even though its file was deleted.
		assertEquals(2, list(synchro).getAdapter().getCount());
		synchro.findViewById(R.id.book_synchro_select_all).performClick();
		assertTrue(((CheckBox) row(synchro, 0).findViewById(R.id.synchro_Check)).isChecked());
		assertTrue(((CheckBox) row(synchro, 1).findViewById(R.id.synchro_Check)).isChecked());
		// A row's check follows its book, whichever view shows it.
		((CheckBox) row(synchro, 0).findViewById(R.id.synchro_Check)).performClick();
		// Unchecking row 0 on a new view leaves row 1 checked, so each row keeps its own check.
		assertTrue(((CheckBox) row(synchro, 1).findViewById(R.id.synchro_Check)).isChecked());

		// Gone sits at position 1 because One was inserted first.
		View missing = row(synchro, 1);
		assertEquals("Gone", ((TextView) missing.findViewById(R.id.fileName)).getText().toString());
		missing.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(synchro.getString(R.string.bm_deletebookdbdata), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the dialog removes Gone from the list, leaving one row, and its Book_INF row
		// is looked up by address and not found.
		assertEquals(1, list(synchro).getAdapter().getCount());
		Cursor rows = db.fetchNiceData("Book_INF", new String[] { "Book_id" }, "Book_Address = ?",
				new String[] { gone.getPath() }, null, null, null);
		assertFalse(rows.moveToFirst());
		rows.close();
	}

	@Test
	public void theCheckedBooksNotesBookmarksAndReadingRecordGoUpAndComeBackIntoTheReader() throws Exception {
		File[] books = { book("One", "pdf", "100", 501), book("Two", "pdf", "100", 502) };
		// The bookmark's page is stored as "1". The upload sends it as bookmarkPage 2, and after
		// download it reads back as "1" again.
		for (File book : books) {
			BookMarkManager.getBookMarkManager(app, prefs(book.getPath()))
					.updateBookMark(new String[] { "At " + book.getName(), "1", "2012-09-26 04:11:05" });
		}
		// A note and a highlight made in the reader on the second page of Two, not saved into it.
		Market.prefs().edit().putBoolean("isPDFsupported", true).commit();
		ActivityController<DocReaderActivity> annotating = Robolectric.buildActivity(DocReaderActivity.class,
				open(synchro(), "Two")).setup();
		DocReaderActivity reader = annotating.get();
		// The reader opens at Read_Index 1, so it shows "2 / 2".
		AppState.settle(() -> "2 / 2".equals(((TextView) reader.findViewById(R.id.doc_pageDisplay)).getText().toString()));
		// The drag points below are offset by top. For example, a screen height of 800 gives a top
		// of (800 - 240) / 2 = 280.
		int top = (DocReaderActivity.mScreenHeight - 240) / 2;
		reader.findViewById(R.id.toolbar_note).performClick();
		// The drag starts and ends at the same point, so it acts as a tap that places the note
		// there.
		ReaderToolsTest.drag(reader, 250, top + 150, 250, top + 150);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(note).getView()).setText("A <note>");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		reader.findViewById(R.id.toolbar_highlight).performClick();
		ReaderToolsTest.drag(reader, 36, top + 72, 120, top + 72, 200, top + 72);
		// The second page holds two annotations, the note and the highlight.
		assertEquals(2, page(reader, 1).AnnotGetCount());
		annotating.pause().stop().destroy();
		String notes = prefs(books[1].getPath()) + "_Note";
		BookMarketSynchroActivity synchro = synchro();
		synchro.findViewById(R.id.book_synchro_select_all).performClick();
		// select-all checks both books before the upload, so each book's data is sent.
		sync(synchro, R.id.bm_upload, R.string.bm_upload_sucess);
		// The first request that MarketHost received on synchroUpload holds the whole upload as
		// XML text.
		String sent = MarketHost.received("synchroUpload").get(0);
		// notationPage 1 is the zero-based second page, while currentPage and bookmarkPage are
		// sent one-based.
		assertTrue(sent.contains("<notationContent>A &lt;note&gt;</notationContent><notationPage>1</notationPage>"));
		assertTrue(sent.contains("<bookmarkPage>2</bookmarkPage><bookmarkName>At Two.pdf</bookmarkName>"));
		assertTrue(sent, sent.contains("<notationColor>#FFFF00</notationColor>"));
		assertTrue(sent, sent.contains("<notationType>1</notationType>") && sent.contains("<quadBox><left>"));
		assertTrue(sent.contains("<readRecordInfo><currentPage>2</currentPage><totalPage>2</totalPage>"));

		// Every local store is cleared and every row's Read_Index is reset to 0, since the update
		// has no where clause. Anything found afterwards must therefore have come from the
		// download.
		for (File book : books) {
			app.getSharedPreferences(prefs(book.getPath()), 0).edit().clear().commit();
		}
		app.getSharedPreferences(notes, 0).edit().clear().commit();
		app.getSharedPreferences(prefs(books[1].getPath()) + "_Highlight", 0).edit().clear().commit();
		db.updateDBData("Book_INF", new String[] { "Read_Index" }, new String[] { "0" }, null, null);
		BookMarketSynchroActivity again = synchro();
		again.findViewById(R.id.book_synchro_select_all).performClick();
		sync(again, R.id.bm_download, R.string.bm_download_sucess);
		// Downloaded entries are saved under indexed keys, starting with noteContent0 and
		// BookMark_Name0.
		assertEquals("A <note>", app.getSharedPreferences(notes, 0).getString("noteContent0", null));
		assertEquals("At One.pdf", app.getSharedPreferences(prefs(books[0].getPath()), 0).getString("BookMark_Name0", null));

		// The reader opens the book at the page read, with the note and highlight downloaded on it
		// and the bookmarks downloaded.
		DocReaderActivity shown = Robolectric.buildActivity(DocReaderActivity.class, open(again, "Two")).setup().get();
		// The page display reads "2 / 2" again, so the downloaded reading record has set the
		// reader's position back.
		AppState.settle(() -> "2 / 2".equals(((TextView) shown.findViewById(R.id.doc_pageDisplay)).getText().toString()));
		assertEquals(2, page(shown, 1).AnnotGetCount());
		shadowOf(shown).clickMenuItem(R.id.doc_menu_bookmarks);
		Intent bookmarks = shadowOf(shown).getNextStartedActivity();
		// The bookmark handle is released before a manager is fetched for the file name in the
		// bookmarks screen's intent.
		BookMarkManager.ReleaseBookMarkHandle();
		BookMarkManager manager = BookMarkManager.getBookMarkManager(shown, bookmarks.getStringExtra("FILENAME"));
		ListView marks = new ListView(shown);
		// reflashBookMark fills a list made only for this check, which shows one bookmark on
		// stored page "1".
		manager.reflashBookMark(marks);
		assertEquals(1, marks.getAdapter().getCount());
		assertEquals("1", manager.getPageByPosition(0));
		// Nothing was changed in this reading, so Back leaves without asking to save.
		shown.onBackPressed();
		assertTrue(shown.isFinishing());
	}

	@Test
	public void withNoBookCheckedUploadAndDownloadAreRefused() throws Exception {
		book("One", "pdf", "100", 501);
		BookMarketSynchroActivity synchro = synchro();
		// One's row is listed but not checked, since select-all was never pressed.
		synchro.findViewById(R.id.bm_upload).performClick();
		assertEquals("当前没有任何数据无法操作~", ShadowToast.getTextOfLatestToast());
		synchro.findViewById(R.id.bm_download).performClick();
		assertEquals("当前没有任何数据无法操作~", ShadowToast.getTextOfLatestToast());
		// Both buttons show the same toast without opening a dialog, and MarketHost receives no
		// upload.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(MarketHost.received("synchroUpload").isEmpty());
	}
}
