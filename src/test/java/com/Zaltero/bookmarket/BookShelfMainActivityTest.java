/*
 * Tests the main shelf. The tests cover what each book row shows and the filter by the class
 * shown, the help book on each account's shelf, and the sort that is kept for the next time the
 * shelf opens. They also cover search shown by a downward fling, moving and deleting books, free
 * books from the banner, and what a tap on a book or on the header does. book() and classOf()
 * write guest rows straight into the database before Market.shelf() builds a shelf. names() and
 * row() then read the list's adapter: row() makes a new view each time, so it shows state the
 * shelf keeps outside its views.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.MarketHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookShelfMainActivityTest {
	private BookMarketDBHelper db;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		// The helper is opened on the application context, so rows written before a shelf is built
		// are what that shelf reads.
		db = new BookMarketDBHelper(RuntimeEnvironment.getApplication());
		db.open();
	}

	/** Puts a book on the guest's shelf: column, value, column, value, ... */
	private void book(String... columnsAndValues) {
		// There is one slot per column and value pair, plus one more for Account_id. For example,
		// six arguments give three pairs and four columns, with "-1" put in the last one.
		String[] columns = new String[columnsAndValues.length / 2 + 1];
		String[] values = new String[columns.length];
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			columns[i / 2] = columnsAndValues[i];
			values[i / 2] = columnsAndValues[i + 1];
		}
		columns[columns.length - 1] = "Account_id";
		values[values.length - 1] = "-1";
		db.insertData("Book_INF", columns, values);
	}

	private int classOf(String name) {
		// The class is written for the guest with OPE_Tag "2". Its id is then read back by name,
		// and the first matching row is used.
		db.insertData("Class_INF", new String[] { "Account_id", "Class_Name", "OPE_Tag" }, new String[] { "-1", name, "2" });
		Cursor c = db.fetchNiceData("Class_INF", new String[] { "Class_id" }, "Class_Name = ?", new String[] { name },
				null, null, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	private static List<String> names(BookShelfMainActivity shelf) {
		List<String> names = new ArrayList<>();
		// Names are returned in the adapter's order, so the tests can compare whole lists of
		// names, sort order included.
		ListView list = Market.books(shelf);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ContentInfo) list.getAdapter().getItem(i)).getProductName());
		}
		return names;
	}

	private static View row(BookShelfMainActivity shelf, String name) {
		ListView list = Market.books(shelf);
		// indexOf finds the first book with that name, and getView is given no view to recycle.
		return list.getAdapter().getView(names(shelf).indexOf(name), null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View view) {
		// Returns the drawable resource that the view's background was made from, so the icon for
		// each book type can be compared.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void theListShowsTheBooksOfTheClassShownWithTheirDetails() throws Exception {
		int novels = classOf("Novels");
		book("Book_Name", "Alpha", "Book_Type", "pdf", "Book_Author", "Ann", "Class_id", "" + novels,
				"Book_Address", "/x/alpha.pdf", "Book_Size", "2048", "Read_Index", "0", "Total_Index", "4");
		book("Book_Name", "Beta", "Book_Type", "mp3", "Book_Address", "/x/beta.mp3");
		book("Book_Name", "Gamma", "Book_Type", "epub", "Book_Address", "/x/gamma.epub", "Download_Tag", "1",
				"Download_State", "2", "Download_Progress", "40");
		BookShelfMainActivity shelf = Market.shelf();
		assertEquals(shelf.getString(R.string.bm_bookshelf_category_all),
				((TextView) shelf.findViewById(R.id.bm_bookshelf_topheader_text)).getText().toString());
		// The three books inserted here plus one more, the help book that the next test shows,
		// make four rows.
		assertEquals(4, names(shelf).size());

		View alpha = row(shelf, "Alpha");
		assertEquals("Ann", text(alpha, R.id.bm_bookshelf_bookauthor));
		assertEquals("Novels", text(alpha, R.id.bm_bookshelf_bookclass));
		assertEquals("pdf", text(alpha, R.id.bm_bookshelf_booktype));
		// A Book_Size of 2048 bytes is shown as "2.0KB".
		assertEquals("2.0KB", text(alpha, R.id.bm_bookshelf_sizes));
		assertEquals(R.drawable.bm_book, background(alpha.findViewById(R.id.bm_bookshelf_bookIcon)));
		// Read_Index 0 out of Total_Index 4 gives 25. That is (0 + 1) / 4 of the book, so the read
		// index counts from zero.
		assertEquals(25, ((ProgressBar) alpha.findViewById(R.id.book_local_progress)).getProgress());
		View beta = row(shelf, "Beta");
		assertEquals(shelf.getString(R.string.bm_unknowAuthor), text(beta, R.id.bm_bookshelf_bookauthor));
		assertEquals(shelf.getString(R.string.bm_unknowClass), text(beta, R.id.bm_bookshelf_bookclass));
		// The mp3 book gets the music icon, and its missing author and class are shown with the
		// unknown-author and unknown-class strings.
		assertEquals(R.drawable.bm_music, background(beta.findViewById(R.id.bm_bookshelf_bookIcon)));
		View gamma = row(shelf, "Gamma");
		assertEquals(View.VISIBLE, gamma.findViewById(R.id.book_download_progress).getVisibility());
		assertEquals(40, ((ProgressBar) gamma.findViewById(R.id.book_download_progress)).getProgress());
		// Gamma has Download_State 2 and progress 40, so its bar is visible at 40 and its label
		// reads pause-to-download. Alpha has no download label.
		assertEquals(shelf.getString(R.string.bm_bookshelf_pausetodownload), text(gamma, R.id.bm_bookshelf_download));
		assertEquals(View.GONE, alpha.findViewById(R.id.bm_bookshelf_download).getVisibility());

		assertEquals(View.GONE, alpha.findViewById(R.id.bm_bookshelf_ope).getVisibility());
		alpha.findViewById(R.id.bm_bookshelf_bookbtn).performClick();
		// Opening Alpha's operations panel leaves Beta's hidden. Because the rows are rebuilt each
		// time, this shows the panel state is kept per book.
		assertEquals(View.VISIBLE, row(shelf, "Alpha").findViewById(R.id.bm_bookshelf_ope).getVisibility());
		assertEquals(View.GONE, row(shelf, "Beta").findViewById(R.id.bm_bookshelf_ope).getVisibility());

		// The class is passed through static fields, and a new shelf reads them, as the class
		// screen does.
		BookShelfMainActivity.classid = novels;
		BookShelfMainActivity.classname = "Novels";
		BookShelfMainActivity inClass = Market.shelf();
		assertEquals(List.of("Alpha"), names(inClass));
		assertEquals("Novels", ((TextView) inClass.findViewById(R.id.bm_bookshelf_topheader_text)).getText().toString());
		// Class id -2 lists only Gamma, which is the only book here with Download_Tag 1.
		BookShelfMainActivity.classid = -2;
		assertEquals(List.of("Gamma"), names(Market.shelf()));
	}

	@Test
	public void theHelpBookIsOnEachAccountsShelfOnceAndOpensInTheReader() throws Exception {
		// The shelf is built twice so it can be checked that the help book is still added only
		// once.
		Market.shelf();
		BookShelfMainActivity shelf = Market.shelf();
		assertEquals(List.of("help.pdf"), names(shelf));
		assertEquals(R.drawable.help, background(row(shelf, "help.pdf").findViewById(R.id.bm_bookshelf_bookIcon)));
		// After logging in, the new account's shelf also shows the help book, and only once.
		Market.login(shelf, "reader1", "secret");
		shelf = Market.shelf();
		assertEquals(List.of("help.pdf"), names(shelf));

		Market.prefs().edit().putBoolean("isPDFsupported", true).commit();
		row(shelf, "help.pdf").performClick();
		Intent open = shadowOf(shelf).getNextStartedActivity();
		assertEquals(DocReaderActivity.class.getName(), open.getComponent().getClassName());
		// The help book is opened from the app's private files directory.
		assertEquals(shelf.getFileStreamPath("help.pdf").getPath(), open.getStringExtra("fileName"));
		ActivityController<DocReaderActivity> reader = Robolectric.buildActivity(DocReaderActivity.class, open).setup();
		// This condition never holds, so the call waits without any early exit before the reader
		// is checked.
		AppState.settle(() -> false);
		assertFalse(reader.get().isFinishing());
		reader.pause().stop().destroy();
		// The row is looked up by the reader's path and the logged-in account id. Its read time
		// has been set and its Total_Index is 1.
		Cursor read = db.fetchNiceData("Book_INF", new String[] { "Book_ReadTime", "Total_Index" },
				"Book_Address = ? and Account_id = ?",
				new String[] { open.getStringExtra("fileName"), "" + BookMarketCommonTool.getAccountId(shelf) }, null, null, null);
		assertTrue(read.moveToFirst());
		assertTrue(read.getLong(0) > 0);
		assertEquals(1, read.getInt(1));
		read.close();
	}

	@Test
	public void theSortChosenIsKeptWhenTheShelfOpensAgain() throws Exception {
		// By default the books are listed by Book_ReadTime, newest first (3, 2, 1, 0), with the
		// help book after them.
		book("Book_Name", "b", "Book_Type", "pdf", "Book_Address", "/x/b.pdf", "Book_ReadTime", "3");
		book("Book_Name", "C", "Book_Type", "pdf", "Book_Address", "/x/C.pdf", "Book_ReadTime", "2");
		book("Book_Name", "a", "Book_Type", "pdf", "Book_Address", "/x/a.pdf", "Book_ReadTime", "1");
		book("Book_Name", "a", "Book_Type", "pdf", "Book_Address", "/y/a.pdf", "Book_ReadTime", "0");
		BookShelfMainActivity shelf = Market.shelf();
		assertEquals(List.of("b", "C", "a", "a", "help.pdf"), names(shelf));
		shelf.findViewById(R.id.bm_bookshelf_sort).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 2 sorts by name ignoring case, so C comes after b. The help book stays last.
		dialog.getListView().performItemClick(null, 2, 2);
		AppState.settle(() -> names(shelf).get(0).equals("a"));
		assertEquals(List.of("a", "a", "b", "C", "help.pdf"), names(shelf));

		// A shelf built fresh keeps the name order, and its sort dialog shows choice 2 as checked.
		BookShelfMainActivity again = Market.shelf();
		assertEquals(List.of("a", "a", "b", "C", "help.pdf"), names(again));
		EditText search = again.findViewById(R.id.bm_bookshelf_searchEdit);
		// The search "b" leaves only b, and clearing it brings back the full sorted list.
		search.setText("b");
		assertEquals(List.of("b"), names(again));
		search.setText("");
		assertEquals(List.of("a", "a", "b", "C", "help.pdf"), names(again));
		again.findViewById(R.id.bm_bookshelf_sort).performClick();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void aDownwardFlingOnTheFirstRowShowsTheSearchWhichMatchesInitials() throws Exception {
		book("Book_Name", "Hello world", "Book_Type", "pdf", "Book_Address", "/x/h.pdf");
		book("Book_Name", "数学", "Book_Type", "pdf", "Book_Address", "/x/s.pdf");
		BookShelfMainActivity shelf = Market.shelf();
		// The search bar starts hidden.
		View search = shelf.findViewById(R.id.bookshelf_searchView);
		assertEquals(View.GONE, search.getVisibility());
		ListView list = Market.books(shelf);
		int[] at = new int[2];
		// The touches start 20 and 10 pixels inside the first row's position in the window.
		list.getChildAt(0).getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		float x = at[0] + 20, y = at[1] + 10;
		// The touch goes down, then moves 80 pixels and lifts 160 pixels below where it started,
		// all within 40 ms, which counts as a downward fling.
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 80, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + 160, 0));
		assertEquals(View.VISIBLE, search.getVisibility());

		EditText edit = shelf.findViewById(R.id.bm_bookshelf_searchEdit);
		// "sx" finds the Chinese title by its initials, while "world" matches part of the Latin
		// title. With the search cleared, the two books and the help book make three.
		edit.setText("sx");
		assertEquals(List.of("数学"), names(shelf));
		edit.setText("world");
		assertEquals(List.of("Hello world"), names(shelf));
		edit.setText("");
		assertEquals(3, names(shelf).size());
	}

	@Test
	public void moveNeedsAClassAndDeleteTakesALocalBookWithItsFileAndReaderPrefs() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "local.pdf");
		TestPdf.twoPages(file);
		book("Book_Name", "Local", "Book_Type", "pdf", "Book_Address", file.getPath(), "Download_Tag", "0");
		book("Book_Name", "Busy", "Book_Type", "pdf", "Book_Address", "/x/busy.pdf", "Download_Tag", "1",
				"Download_State", "1");
		BookShelfMainActivity shelf = Market.shelf();
		// Moving a book is refused with bm_noselfclass while the guest has no class of their own.
		row(shelf, "Local").findViewById(R.id.bm_bookshelf_move).performClick();
		assertEquals(shelf.getString(R.string.bm_noselfclass), ShadowToast.getTextOfLatestToast());
		int novels = classOf("Novels");
		row(shelf, "Local").findViewById(R.id.bm_bookshelf_move).performClick();
		AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
		// The first class in the list, Novels, is picked and confirmed, and Local's Class_id is
		// then read back.
		move.getListView().performItemClick(null, 0, 0);
		move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Cursor moved = db.fetchNiceData("Book_INF", new String[] { "Class_id" }, "Book_Name = ?",
				new String[] { "Local" }, null, null, null);
		moved.moveToFirst();
		assertEquals(novels, moved.getInt(0));
		moved.close();

		// Busy is downloading (tag 1, state 1), so deleting it is refused with
		// bm_book_delete_error.
		row(shelf, "Busy").findViewById(R.id.bm_bookshelf_delete).performClick();
		assertEquals(shelf.getString(R.string.bm_book_delete_error), ShadowToast.getTextOfLatestToast());

		// Writing a value creates the book's preferences file under shared_prefs, named after its
		// path with each "/" replaced by "_".
		shelf.getSharedPreferences(file.getPath().replace("/", "_"), 0).edit().putInt("curIndex", 1).commit();
		File prefs = new File(shelf.getApplicationInfo().dataDir + "/shared_prefs/" + file.getPath().replace("/", "_") + ".xml");
		assertTrue(prefs.exists());
		row(shelf, "Local").findViewById(R.id.bm_bookshelf_delete).performClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		// The first item in the delete dialog is chosen before confirming. The book's row, its PDF
		// and its preferences file are all removed.
		delete.getListView().performItemClick(null, 0, 0);
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AppState.settle(() -> !names(shelf).contains("Local"));
		assertFalse(names(shelf).contains("Local"));
		assertFalse(file.exists());
		assertFalse(prefs.exists());
	}

	@Test
	public void theBannerPutsTheFreeBooksOnTheLoggedInAccountsShelf() throws Exception {
		BookShelfMainActivity guest = Market.shelf();
		// As a guest, the banner opens the login screen with no "comefrom" extra.
		guest.findViewById(R.id.banner).performClick();
		Intent login = shadowOf(guest).getNextStartedActivity();
		assertEquals(BookMarketLoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(login.hasExtra("comefrom"));

		Market.login(guest, "reader1", "secret");
		BookShelfMainActivity shelf = Market.shelf();
		shelf.findViewById(R.id.banner).performClick();
		// Once logged in with no free books on offer, the banner shows bm_getbanner_fail and stays
		// visible.
		AppState.settle(() -> shelf.getString(R.string.bm_getbanner_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(shelf.getString(R.string.bm_getbanner_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.banner).getVisibility());

		// Two free books are offered, 3000 and 100 bytes long, and the URL of the first is kept.
		String url = MarketHost.addFreeBook(71, "Free one", "pdf", new byte[3000]);
		MarketHost.addFreeBook(72, "Free two", "epub", new byte[100]);
		shelf.findViewById(R.id.banner).performClick();
		// The shelf is updated later, so the test waits until the second book is listed. The
		// banner is then hidden.
		AppState.settle(() -> names(shelf).contains("Free two"));
		assertEquals(View.GONE, shelf.findViewById(R.id.banner).getVisibility());
		// The free book is stored with Book_Size 3000 taken from its bytes, Download_State -1 and
		// the URL it was offered at.
		Cursor free = db.fetchNiceData("Book_INF", new String[] { "Book_Size", "Download_State", "Download_Url" },
				"Book_Name = ? and Account_id = ?",
				new String[] { "Free one", "" + BookMarketCommonTool.getAccountId(shelf) }, null, null, null);
		assertTrue(free.moveToFirst());
		assertEquals(3000, free.getLong(0));
		assertEquals(-1, free.getInt(1));
		assertEquals(url, free.getString(2));
		free.close();
		// A shelf built later also hides the banner.
		assertEquals(View.GONE, Market.shelf().findViewById(R.id.banner).getVisibility());
	}

	@Test
	public void aTapOpensTheBookByTypeOrSaysWhatIsMissing() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "plain.pdf");
		TestPdf.twoPages(file);
		book("Book_Name", "Plain", "Book_Type", "pdf", "Book_Address", file.getPath());
		book("Book_Name", "Queued", "Book_Type", "pdf", "Book_Address", "/x/queued.pdf", "Download_Tag", "1",
				"Download_State", "-1");
		BookShelfMainActivity shelf = Market.shelf();
		// The PDF flag is not set, so a tap leads to the plug-in page with typename "pdf" instead
		// of the reader.
		row(shelf, "Plain").performClick();
		Intent plugIn = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookMarketPlugInDetailActivity.class.getName(), plugIn.getComponent().getClassName());
		assertEquals("pdf", plugIn.getStringExtra("typename"));
		// A book with Download_State -1 is not opened, and the shelf shows bm_bookshelf_nodownload
		// instead.
		row(shelf, "Queued").performClick();
		assertEquals(shelf.getString(R.string.bm_bookshelf_nodownload), ShadowToast.getTextOfLatestToast());

		shelf.findViewById(R.id.bm_bookshelf_square).performClick();
		assertEquals(BookMarketMainActivity.class.getName(),
				shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		// The header opens the class screen and the shelf finishes itself.
		shelf.findViewById(R.id.bm_bookshelf_topheader_text).performClick();
		assertEquals(BookMarketShowClassActivity.class.getName(),
				shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shelf.isFinishing());
	}
}
