/*
 * Tests the class-manager screen that is opened from the shelf. One test creates classes through a
 * name dialog, then renames and deletes them in edit mode, and finally opens a class back on the
 * shelf. The other test checks that bad names are refused. setUp builds a shelf and reaches the
 * screen through its class-manager control, then keeps the screen's list for the helpers: ok and
 * newClass drive the most recent dialog, and row and rowView read the adapter's items and views.
 * Stored results are checked through a BookMarketDBHelper opened on the same screen.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookMarketShowClassActivityTest {
	private BookMarketShowClassActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		BookShelfMainActivity shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		// The screen is reached through the shelf's class-manager control instead of being built
		// alone, so it starts the same way it would from the shelf.
		screen = Screens.open(shelf, R.id.bm_person_classmanager, BookMarketShowClassActivity.class);
		list = screen.findViewById(R.id.bm_personnewclassmanager_list);
	}

	/**
	 * Fills the text box with the given id in the latest dialog and presses its positive button.
	 * It then idles the main looper so that the list refresh and any toast have happened before
	 * the caller asserts. The dialog is returned so a caller can check whether it is still
	 * attached.
	 */
	private static AlertDialog ok(String name, int box) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(box)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Expects the new-class button to open a dialog whose text box has the id bm_classnew.
	 */
	private void newClass(String name) {
		screen.findViewById(R.id.book_new_class).performClick();
		ok(name, R.id.bm_classnew);
	}

	@SuppressWarnings("unchecked")
	private String row(int position, String key) {
		// Each adapter item is a map from String to String. These tests read the keys class_name,
		// class_id and book_num from it.
		return ((Map<String, String>) list.getAdapter().getItem(position)).get(key);
	}

	/** The row's view as the list shows it. */
	private View rowView(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only the children on screen, so the first visible position is
		// subtracted from the adapter position. The looper is idled first so the list has been
		// laid out again after a mode change.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void classesAreMadeRenamedDeletedAndOpenedOnTheShelf() {
		newClass("Novels");
		newClass("Poems");
		// Two classes give four rows: the all-books row at 0, the new classes at 2 and 3, and a
		// row at 1 that this test does not read.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.bm_bookshelf_category_all), row(0, "class_name"));
		assertEquals("Poems", row(3, "class_name"));
		// The book is written straight into Book_INF for account -1 and linked to Poems' class_id,
		// so Poems should count one book.
		BookMarketDBHelper db = new BookMarketDBHelper(screen);
		db.open();
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Class_id" },
				new String[] { "-1", "Odes", "pdf", row(3, "class_id") });

		// Edit mode: this small screen shortens the names, a rename starts from the whole one.
		screen.findViewById(R.id.bm_pnewclassmanager_edit).performClick();
		assertEquals("1", row(3, "book_num"));
		assertEquals("Nov..", row(2, "class_name"));
		// Ticking Novels' box selects it, and the rename that follows acts on that selection.
		rowView(2).findViewById(R.id.bm_class_box).performClick();
		screen.findViewById(R.id.bm_pnewclass_rename).performClick();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Novels", ((EditText) rename.findViewById(R.id.bm_classnewname_value)).getText().toString());
		ok("Tales", R.id.bm_classnewname_value);

		rowView(3).findViewById(R.id.bm_class_box).performClick();
		screen.findViewById(R.id.bm_pnewclass_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting Poems unlinks Odes from it: the book row is kept and its Class_id becomes null.
		Cursor odes = db.fetchNiceData("Book_INF", new String[] { "Class_id" }, "Book_Name = ?", new String[] { "Odes" },
				null, null, null);
		assertTrue(odes.moveToFirst());
		assertTrue(odes.isNull(0));
		odes.close();
		// With no filter the query reads every Class_INF row and finds only Tales, so rows 0 and 1
		// of the list are not stored in this table.
		Cursor classes = db.fetchNiceData("Class_INF", new String[] { "Class_Name" }, null, null, null, null, null);
		assertTrue(classes.moveToFirst());
		assertEquals("Tales", classes.getString(0));
		assertEquals(1, classes.getCount());
		classes.close();

		// The edit control is pressed a second time before the tap, and this time tapping a row
		// opens the class on the shelf.
		screen.findViewById(R.id.bm_pnewclassmanager_edit).performClick();
		rowView(2).performClick();
		assertEquals(BookShelfMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The chosen class reaches the shelf through the static fields classname and classid, and
		// both are read back here.
		assertEquals("Tales", BookShelfMainActivity.classname);
		assertEquals(Integer.parseInt(row(2, "class_id")), BookShelfMainActivity.classid);
	}

	@Test
	public void anEmptyTooLongOrTakenNameIsRefusedAndTheDialogStaysOpen() {
		newClass("Poems");
		screen.findViewById(R.id.book_new_class).performClick();
		// The three arrays are read in step. The empty name gets bm_newclass and the taken name
		// "Poems" gets bm_wrongope. "Sonnets" gets the length message, while the six-letter
		// "Novels" was accepted in the other test.
		String[] names = { "", "Sonnets", "Poems" };
		int[] messages = { R.string.bm_newclass, R.string.bm_class_name_length, R.string.bm_wrongope };
		for (int i = 0; i < names.length; i++) {
			// Each pass reuses the same dialog, because ok always takes the latest one and a
			// refusal leaves it open.
			AlertDialog dialog = ok(names[i], R.id.bm_classnew);
			assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		}
		// Three rows remain: the all-books row, row 1 and Poems. None of the refused names was
		// added.
		assertEquals(3, list.getAdapter().getCount());
	}
}
