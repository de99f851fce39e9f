/*
 * Exercises the local-books screen opened from the shelf's menu row, over a card holding
 * books/Alpha.pdf (4 bytes), books/deep/Beta.txt and an empty folder. Tests click views the
 * adapter builds, read the folder shown in localFileDir and check shelving through Book_INF rows
 * keyed by file path and account id. The shelved helper and a direct insert use the same table, so
 * a row inserted before listing shows up as a checked box.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalBookTransTest {
	private File card;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		card = Environment.getExternalStorageDirectory();
		// Gives the tree a subfolder for the scan to reach and a folder with no books in it.
		new File(card, "books/deep").mkdirs();
		new File(card, "empty").mkdirs();
		// "%PDF" is four bytes, which the list later shows as "4 B".
		Files.write(new File(card, "books/Alpha.pdf").toPath(), "%PDF".getBytes());
		Files.write(new File(card, "books/deep/Beta.txt").toPath(), "text".getBytes());
	}

	/** Local books, opened from the shelf's menu row. */
	static LocalBookTransActivity open() {
		BookShelfMainActivity shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		shelf.findViewById(R.id.bm_localbook_trans).performClick();
		// The shelf starts the screen by intent, and that same intent builds the
		// LocalBookTransActivity, so whatever the shelf put in it reaches the screen.
		Intent local = shadowOf(shelf).getNextStartedActivity();
		return Robolectric.buildActivity(LocalBookTransActivity.class, local).setup().get();
	}

	static ListView list(Activity local) {
		return local.findViewById(R.id.localScanList);
	}

	private static View row(Activity local, int position) {
		// Builds a fresh row from the adapter with no recycled view, independent of what the
		// ListView has laid out; clicks then go to the listeners the adapter attached to it.
		return list(local).getAdapter().getView(position, null, list(local));
	}

	/** The row of the file or folder named name. */
	private static View row(Activity local, String name) {
		for (int i = 0; i < list(local).getAdapter().getCount(); i++) {
			// Matches on the bare file name, not the path.
			if (name.equals(((FileEntity) list(local).getAdapter().getItem(i)).getmFileName())) {
				return row(local, i);
			}
		}
		throw new AssertionError(name);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** How many of the account's shelf rows hold path. */
	private static int shelved(Activity local, String path) {
		BookMarketDBHelper db = new BookMarketDBHelper(local);
		db.open();
		// Counts matching rows, so a book shelved twice would show as 2.
		Cursor rows = db.fetchNiceData("Book_INF", new String[] { "Book_Name" }, "Book_Address = ? and Account_id = ?",
				new String[] { path, "" + BookMarketCommonTool.getAccountId(local) }, null, null, null);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	@Test
	public void aFolderOpensOnATapAndTheGoBackRowGoesUp() {
		LocalBookTransActivity local = open();
		String alpha = card.getPath() + "/books/Alpha.pdf";
		BookMarketDBHelper db = new BookMarketDBHelper(local);
		db.open();
		// Inserting the shelf row before entering books is what makes Alpha's checkbox come up
		// checked later.
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Address" },
				new String[] { "" + BookMarketCommonTool.getAccountId(local), "Alpha", alpha });
		TextView dir = local.findViewById(R.id.localFileDir);
		assertEquals(card.getPath(), dir.getText().toString());
		View books = row(local, "books");
		// A folder shows its entry count: 2 here, for Alpha.pdf and deep.
		assertEquals("2", text(books, R.id.fileSize));
		assertEquals(local.getString(R.string.bm_localbook_dir), text(books, R.id.fileType));
		assertEquals(R.drawable.folder_image,
				shadowOf(books.findViewById(R.id.local_bookIcon).getBackground()).getCreatedFromResId());

		books.performClick();
		assertEquals(card.getPath() + "/books", dir.getText().toString());
		// Inside a folder, position 0 is the go-back row, and clicking it goes up one level.
		assertEquals(View.VISIBLE, row(local, 0).findViewById(R.id.localGoBack).getVisibility());
		View book = row(local, "Alpha.pdf");
		assertEquals("pdf", text(book, R.id.fileType));
		assertEquals("4 B", text(book, R.id.fileSize));
		assertEquals(R.drawable.bm_book,
				shadowOf(book.findViewById(R.id.local_bookIcon).getBackground()).getCreatedFromResId());
		assertTrue(((CheckBox) book.findViewById(R.id.localbook_Check)).isChecked());

		row(local, 0).performClick();
		assertEquals(card.getPath(), dir.getText().toString());
		// Going up also leaves the static mWifiSharePath at the folder now shown.
		assertEquals(card.getPath(), LocalBookTransActivity.mWifiSharePath);
	}

	@Test
	public void theScanListsEveryBookBelowTheFolderAndSaysWhenThereIsNone() throws Exception {
		LocalBookTransActivity local = open();
		Button scan = local.findViewById(R.id.localFileScan);
		TextView dir = local.findViewById(R.id.localFileDir);
		row(local, "books").performClick();
		scan.performClick();
		// Scanning from books also finds deep/Beta.txt, so the scan walks subfolders; results
		// arrive asynchronously, hence the settle.
		AppState.settle(() -> list(local).getAdapter().getCount() == 2);
		assertEquals("Alpha.pdf", ((FileEntity) list(local).getAdapter().getItem(0)).getmFileName());
		assertEquals("Beta.txt", ((FileEntity) list(local).getAdapter().getItem(1)).getmFileName());
		// After a scan the button offers the folder view, and pressing it again brings back the
		// scan label.
		assertEquals(local.getString(R.string.bm_localbook_dir), scan.getText().toString());

		scan.performClick();
		assertEquals(local.getString(R.string.bm_localbook_scan), scan.getText().toString());
		// Goes up from books through the go-back row, then into empty.
		row(local, 0).performClick();
		row(local, "empty").performClick();
		scan.performClick();
		AppState.settle(() -> ShadowToast.getTextOfLatestToast() != null);
		// A scan that finds no books shows this toast and leaves the listing as it was.
		assertEquals(local.getString(R.string.bm_nofile_found), ShadowToast.getTextOfLatestToast());
		// The folder stays listed, and so does its go-back row.
		row(local, 0).performClick();
		assertEquals(card.getPath(), dir.getText().toString());
	}

	@Test
	public void theCheckboxPutsABookOnTheShelfAndTakesItOffAndATapOpensIt() {
		// Set so that tapping a PDF opens the reader.
		Market.prefs().edit().putBoolean("isPDFsupported", true).commit();
		LocalBookTransActivity local = open();
		String alpha = card.getPath() + "/books/Alpha.pdf";
		row(local, "books").performClick();
		CheckBox check = row(local, "Alpha.pdf").findViewById(R.id.localbook_Check);
		// Each click toggles the shelf row, from 0 to 1 and back to 0, with a matching toast each
		// time.
		check.performClick();
		assertEquals(1, shelved(local, alpha));
		assertEquals(local.getString(R.string.bm_addtobookshelf), ShadowToast.getTextOfLatestToast());
		check.performClick();
		assertEquals(0, shelved(local, alpha));
		assertEquals(local.getString(R.string.bm_deletefrombookshelf), ShadowToast.getTextOfLatestToast());

		// Tapping the row of an unshelved book shelves it again and opens the reader on its path.
		row(local, "Alpha.pdf").performClick();
		assertEquals(1, shelved(local, alpha));
		Intent reader = shadowOf(local).getNextStartedActivity();
		assertEquals(DocReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(alpha, reader.getStringExtra("fileName"));
	}
}
