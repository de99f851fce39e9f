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
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.Zaltero.manager.BookMarkManager;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.MarketHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookMarketSynchroActivityTest {
	private Context app;
	private BookMarketDBHelper db;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		app = RuntimeEnvironment.getApplication();
		db = new BookMarketDBHelper(app);
		db.open();
		Market.login(app, "reader1", "secret");
	}

	/** Puts a book of the logged-in account on the shelf, read up to its second page of two. */
	private File book(String name, String type, String progress, int productId) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name + ".pdf");
		TestPdf.twoPages(file);
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Download_Progress",
				"Book_Address", "Book_ProductId", "Read_Index", "Total_Index" }, new String[] {
						"" + new BookMarketCommonTool(app).mFindAccountId(), name, type, progress, file.getPath(),
						"" + productId, "1", "2" });
		return file;
	}

	/** Opens the sync screen from the settings' synchro button. */
	private static BookMarketSynchroActivity synchro() {
		BookMarketSettingActivity settings = Robolectric.buildActivity(BookMarketSettingActivity.class).setup().get();
		settings.findViewById(R.id.synchro).performClick();
		return Robolectric.buildActivity(BookMarketSynchroActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
	}

	private static ListView list(BookMarketSynchroActivity synchro) {
		return synchro.findViewById(R.id.synchrolist);
	}

	private static View row(BookMarketSynchroActivity synchro, int position) {
		return list(synchro).getAdapter().getView(position, null, list(synchro));
	}

	/** Presses upload or download, keeps the dialog's choice (all three) and waits for the answer. */
	private static void sync(BookMarketSynchroActivity synchro, int button, int answer) throws Exception {
		synchro.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle(() -> synchro.getString(answer).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(synchro.getString(answer), ShadowToast.getTextOfLatestToast());
	}

	private static String prefs(String path) {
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
		assertEquals(2, list(synchro).getAdapter().getCount());
		synchro.findViewById(R.id.book_synchro_select_all).performClick();
		assertTrue(((CheckBox) row(synchro, 0).findViewById(R.id.synchro_Check)).isChecked());
		assertTrue(((CheckBox) row(synchro, 1).findViewById(R.id.synchro_Check)).isChecked());
		// A row's check follows its book, whichever view shows it.
		((CheckBox) row(synchro, 0).findViewById(R.id.synchro_Check)).performClick();
		assertTrue(((CheckBox) row(synchro, 1).findViewById(R.id.synchro_Check)).isChecked());

		View missing = row(synchro, 1);
		assertEquals("Gone", ((TextView) missing.findViewById(R.id.fileName)).getText().toString());
		missing.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(synchro.getString(R.string.bm_deletebookdbdata), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list(synchro).getAdapter().getCount());
		Cursor rows = db.fetchNiceData("Book_INF", new String[] { "Book_id" }, "Book_Address = ?",
				new String[] { gone.getPath() }, null, null, null);
		assertFalse(rows.moveToFirst());
		rows.close();
	}

	@Test
	public void theCheckedBooksNotesBookmarksAndReadingRecordGoUpAndComeBackIntoTheReader() throws Exception {
		File[] books = { book("One", "pdf", "100", 501), book("Two", "pdf", "100", 502) };
		for (File book : books) {
			BookMarkManager.getBookMarkManager(app, prefs(book.getPath()))
					.updateBookMark(new String[] { "At " + book.getName(), "1", "2012-09-26 04:11:05" });
		}
		// The reader keeps its own annotations in the PDF; the note file holds what a sync brought.
		String notes = prefs(books[1].getPath()) + "_Note";
		app.getSharedPreferences(notes, 0).edit().putInt("noteCount", 1).putString("noteContent0", "A <note>")
				.putInt("noteIndex0", 1).putString("noteTime0", "2012-09-27 09:30:12")
				.putString("noteBbox0", "<left>10.0</left><bottom>20.0</bottom><right>30.0</right><top>40.0</top>").commit();
		app.getSharedPreferences(prefs(books[1].getPath()) + "_Highlight", 0).edit().putInt("highlightCount", 1)
				.putInt("highlightColor0", 0xff00ff00).commit();
		BookMarketSynchroActivity synchro = synchro();
		synchro.findViewById(R.id.book_synchro_select_all).performClick();
		sync(synchro, R.id.bm_upload, R.string.bm_upload_sucess);
		String sent = MarketHost.received("synchroUpload").get(0);
		assertTrue(sent.contains("<notationContent>A &lt;note&gt;</notationContent><notationPage>1</notationPage>"));
		assertTrue(sent.contains("<bookmarkPage>2</bookmarkPage><bookmarkName>At Two.pdf</bookmarkName>"));
		assertTrue(sent.contains("<notationColor>#00FF00</notationColor>"));
		assertTrue(sent.contains("<readRecordInfo><currentPage>2</currentPage><totalPage>2</totalPage>"));

		for (File book : books) {
			app.getSharedPreferences(prefs(book.getPath()), 0).edit().clear().commit();
		}
		app.getSharedPreferences(notes, 0).edit().clear().commit();
		db.updateDBData("Book_INF", new String[] { "Read_Index" }, new String[] { "0" }, null, null);
		BookMarketSynchroActivity again = synchro();
		again.findViewById(R.id.book_synchro_select_all).performClick();
		sync(again, R.id.bm_download, R.string.bm_download_sucess);
		assertEquals("A <note>", app.getSharedPreferences(notes, 0).getString("noteContent0", null));
		assertEquals("At One.pdf", app.getSharedPreferences(prefs(books[0].getPath()), 0).getString("BookMark_Name0", null));

		// The reader opens the book at the page read, and its bookmarks are those downloaded.
		Market.prefs().edit().putBoolean("isPDFsupported", true).commit();
		row(again, 1).performClick();
		DocReaderActivity reader = Robolectric.buildActivity(DocReaderActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get();
		AppState.settle(() -> "2 / 2".equals(((TextView) reader.findViewById(R.id.doc_pageDisplay)).getText().toString()));
		shadowOf(reader).clickMenuItem(R.id.doc_menu_bookmarks);
		Intent bookmarks = shadowOf(reader).getNextStartedActivity();
		BookMarkManager.ReleaseBookMarkHandle();
		BookMarkManager manager = BookMarkManager.getBookMarkManager(reader, bookmarks.getStringExtra("FILENAME"));
		ListView shown = new ListView(reader);
		manager.reflashBookMark(shown);
		assertEquals(1, shown.getAdapter().getCount());
		assertEquals("1", manager.getPageByPosition(0));
	}

	@Test
	public void withNoBookCheckedUploadAndDownloadAreRefused() throws Exception {
		book("One", "pdf", "100", 501);
		BookMarketSynchroActivity synchro = synchro();
		synchro.findViewById(R.id.bm_upload).performClick();
		assertEquals("当前没有任何数据无法操作~", ShadowToast.getTextOfLatestToast());
		synchro.findViewById(R.id.bm_download).performClick();
		assertEquals("当前没有任何数据无法操作~", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(MarketHost.received("synchroUpload").isEmpty());
	}
}
