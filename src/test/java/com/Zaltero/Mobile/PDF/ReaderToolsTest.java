/*
 * Drives DocReaderActivity under Robolectric the way a user would: it opens a generated two-page
 * PDF, clicks menu items and toolbar buttons, and sends touch drags to the page surface. It then
 * checks the page shown, toasts, dialogs, started intents, shared preferences and the annotation
 * count of the app's current cached page. Opening and settling go through DocReaderActivityTest.
 * Each UI helper idles the main looper after it acts, so posted work has run before the next
 * assertion.
 */
package com.Zaltero.Mobile.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.TestPdf;
import com.Zaltero.Native.FPDFPage;
import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The reader's tools, as its menu and toolbar reach them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {
	/**
	 * Rewritten before every test, so each test starts from the same two-page file with its
	 * outline.
	 */
	private File pdf;

	@Before
	public void setUp() throws Exception {
		// AppState is reset before two.pdf is written under external storage, and that happens
		// before any test opens the reader.
		AppState.reset();
		pdf = TestPdf.twoPages(new File(Environment.getExternalStorageDirectory(), "two.pdf"));
	}

	private static ActivityController<DocReaderActivity> open(File file) throws Exception {
		// Opens at page index 0. The three trailing -1 values pass through to
		// DocReaderActivityTest.open unchanged.
		return DocReaderActivityTest.open(file, 0, -1, -1, -1);
	}

	private static void settle(DocReaderActivity reader) throws Exception {
		DocReaderActivityTest.settle(reader);
	}

	/**
	 * Reads the page indicator, which shows "2 / 2" when the second of two pages is current.
	 */
	private static String pageShown(DocReaderActivity reader) {
		return ((TextView) reader.findViewById(R.id.doc_pageDisplay)).getText().toString();
	}

	/**
	 * Fetches the page at the application's current index through getAndCacheZalteroPage, so
	 * annotation counts follow whatever page the reader is on.
	 */
	private static FPDFPage page(DocReaderActivity reader) {
		ZalteroApplication fapp = (ZalteroApplication) reader.getApplication();
		return (FPDFPage) fapp.getAndCacheZalteroPage(fapp.getCurrentPageIndex());
	}

	/** A press, moves through the points and a release, on the page's surface. */
	public static void drag(DocReaderActivity reader, float... xy) {
		View surface = reader.findViewById(R.id.mvPDFDisplay);
		// One base time is shared by every event. Pair k gets the event time t + 20k, because i
		// steps by 2 and is multiplied by 10.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is a press, the last pair a release, and any pairs between are moves.
			// For example, (250, 300, 250, 300) is a tap: a press and a release at one point. A
			// single pair would send only a press.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
		// Advances 400 ms of looper time, so handlers posted with a delay up to that long run
		// before the caller asserts.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private static void menu(DocReaderActivity reader, int item) {
		// Takes either a resource id or a plain Menu.FIRST offset, which is how the outline and
		// about items are reached.
		shadowOf(reader).clickMenuItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static void answer(String text, int button) {
		// Assumes the latest dialog's custom view is itself the EditText. Any other view type
		// fails with a ClassCastException.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void searchMovesToEachHitAndSaysWhenItWrapsOrFindsNothing() throws Exception {
		DocReaderActivity reader = open(pdf).get();
		menu(reader, R.id.doc_menu_search);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.search_layout).getVisibility());
		EditText text = reader.findViewById(R.id.search_text);
		// An empty search box is rejected with the text tip toast before any search starts.
		reader.findViewById(R.id.search_button).performClick();
		assertEquals(reader.getString(R.string.doc_search_textTip), ShadowToast.getTextOfLatestToast());

		// Only page 2 contains "zebra", so the search lands on index 1 with one highlighted
		// rectangle.
		text.setText("zebra");
		reader.findViewById(R.id.search_button).performClick();
		settle(reader);
		assertEquals("2 / 2", pageShown(reader));
		assertEquals(1, reader.mSearchTargetPageIndex);
		DocReaderSurfaceView view = reader.findViewById(R.id.mvPDFDisplay);
		assertEquals(1, view.mSearchRect.size());
		// Searching down past the only hit wraps: a toast says the search is back at the start
		// point, and the target stays at index 1.
		reader.findViewById(R.id.search_button_down).performClick();
		assertEquals(reader.getString(R.string.doc_search_returntothestartpoint), ShadowToast.getTextOfLatestToast());
		assertEquals(1, reader.mSearchTargetPageIndex);

		// "giraffe" appears on neither page, so the reader reports that the whole file has no
		// match and clears the previous highlight.
		text.setText("giraffe");
		reader.findViewById(R.id.search_button_up).performClick();
		assertEquals(reader.getString(R.string.doc_search_wholefilenotfound), ShadowToast.getTextOfLatestToast());
		assertEquals(0, view.mSearchRect.size());
	}

	@Test
	public void outlineOpensChildLevelsGoesBackAndJumps() throws Exception {
		DocReaderActivity reader = open(pdf).get();
		// Menu.FIRST + 1 opens the outline dialog, whose view is a ListView holding the top level,
		// "One" and "Two".
		menu(reader, Menu.FIRST + 1);
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(2, list.getAdapter().getCount());
		View two = list.getAdapter().getView(1, null, list);
		assertEquals("Two", ((TextView) two.findViewById(R.id.OutLineItem_OutLineFileName)).getText().toString());
		// The image beside "Two" opens its child level, which lists ".." and "Zebra", still two
		// rows.
		two.findViewById(R.id.outLineItem_OutLineAfterImage).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("..", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.OutLineItem_OutLineFileName)).getText().toString());
		// Clicking ".." returns to the top level, so the second row is "Two" again.
		list.performItemClick(null, 0, 0);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking a title jumps to its page and dismisses the dialog.
		list.performItemClick(null, 1, 1);
		settle(reader);
		assertEquals("2 / 2", pageShown(reader));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// This copy is written without /Outlines, so the same menu item only shows the empty
		// toast.
		reader = open(TestPdf.twoPages(new File(pdf.getParent(), "plain.pdf"), false)).get();
		menu(reader, Menu.FIRST + 1);
		assertEquals(reader.getString(R.string.bk_isEmpty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmarksOptionsAboutAndPropertiesJoinTheReader() throws Exception {
		ActivityController<DocReaderActivity> controller = open(pdf);
		DocReaderActivity reader = controller.get();
		// One bookmark is added on page 0 before the list opens, which is why activeMaxNum reads 1
		// below.
		reader.findViewById(R.id.toolbar_addbookmark).performClick();
		menu(reader, R.id.doc_menu_bookmarks);
		Intent bookmarks = shadowOf(reader).getNextStartedActivity();
		assertEquals(ActBookmark.class.getName(), bookmarks.getComponent().getClassName());
		String file = bookmarks.getStringExtra("FILENAME");
		// The FILENAME extra is the path with every "/" turned into "_", and it doubles as the
		// name of the bookmark preferences.
		assertEquals(pdf.getPath().replace("/", "_"), file);
		assertEquals("0", bookmarks.getStringExtra("currentPageIndex"));
		assertEquals(1, reader.getSharedPreferences(file, Context.MODE_PRIVATE).getInt("activeMaxNum", 0));
		// ActBookmark moves the app's page; the reader follows it when it comes back.
		controller.pause();
		((ZalteroApplication) reader.getApplication()).setCurrentPageIndex(1);
		controller.resume();
		settle(reader);
		assertEquals("2 / 2", pageShown(reader));

		menu(reader, R.id.doc_menu_options);
		assertEquals(ActOptionEx.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Brightness 100 is stored through OpManager. After a pause and resume, the window shows
		// the converted value from sbPro2brightPro, within 0.001.
		OpManager.getOptionManager(reader).setBrightness(100);
		controller.pause().resume();
		assertEquals(OpManager.sbPro2brightPro(100),
				reader.getWindow().getAttributes().screenBrightness, 0.001f);

		// Menu.FIRST + 2 starts the about screen. The test builds it from that same intent to
		// check its body text.
		menu(reader, Menu.FIRST + 2);
		Intent about = shadowOf(reader).getNextStartedActivity();
		ActAbout shown = Robolectric.buildActivity(ActAbout.class, about).setup().get();
		assertEquals(reader.getString(R.string.about_body),
				((TextView) shown.findViewById(R.id.about_main_about_body)).getText().toString());

		menu(reader, R.id.doc_menu_property);
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The properties dialog lists the page count right after the doc_total_pageOne label, and
		// the size string CommonStatic computes for the file.
		assertTrue(info, info.contains(reader.getString(R.string.doc_total_pageOne) + "2"));
		assertTrue(info, info.contains(com.Zaltero.common.CommonStatic.GetFileSizeString(pdf.getPath())));
	}

	@Test
	public void annotationsAreAddedErasedUndoneCopiedAndSaved() throws Exception {
		ActivityController<DocReaderActivity> controller = open(pdf);
		DocReaderActivity reader = controller.get();
		// A tap with the note tool asks for the note text. A blank answer is refused with a toast
		// and adds nothing, so a second tap is needed.
		reader.findViewById(R.id.toolbar_note).performClick();
		drag(reader, 250, 300, 250, 300);
		answer(" ", DialogInterface.BUTTON_POSITIVE);
		assertEquals(reader.getString(R.string.annot_note_content_empty_tip), ShadowToast.getTextOfLatestToast());
		drag(reader, 250, 300, 250, 300);
		answer("Look here", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, page(reader).AnnotGetCount());

		reader.findViewById(R.id.toolbar_highlight).performClick();
		// The highlight stroke runs along one row, y 95 on screen, and adds exactly one
		// annotation.
		drag(reader, 46, 95, 120, 95, 200, 95);
		assertEquals(2, page(reader).AnnotGetCount());
		reader.findViewById(R.id.toolbar_pencil).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.pencil_setting_layout).getVisibility());
		// A pencil stroke may add more than one annotation, so only "more than two" is checked,
		// and the count is kept for later comparisons.
		drag(reader, 60, 250, 100, 260, 140, 250);
		assertTrue(page(reader).AnnotGetCount() > 2);
		int withPencil = page(reader).AnnotGetCount();

		// The reader keeps the note for the market's sync too, and forgets it when it is erased.
		String notes = pdf.getPath().replace("/", "_") + "_Note";
		assertEquals(1, reader.getSharedPreferences(notes, 0).getInt("noteCount", 0));
		reader.findViewById(R.id.toolbar_eraser).performClick();
		// The eraser tap lands 2 units from the note's point (252, 298 against 250, 300) and
		// removes only that one annotation, which also drops noteCount to 0.
		drag(reader, 252, 298, 252, 298);
		assertEquals(withPencil - 1, page(reader).AnnotGetCount());
		assertEquals(0, reader.getSharedPreferences(notes, 0).getInt("noteCount", 0));
		// The undo button is found by its "undo" tag inside tools_plate. It brings back both the
		// annotation and the note record.
		reader.findViewById(R.id.tools_plate).findViewWithTag("undo").performClick();
		assertEquals(withPencil, page(reader).AnnotGetCount());
		assertEquals(1, reader.getSharedPreferences(notes, 0).getInt("noteCount", 0));

		reader.findViewById(R.id.toolbar_copy).performClick();
		// Copy mode with a drag along the same row copies page 1's text, which includes "Go to".
		drag(reader, 46, 95, 200, 95);
		assertEquals(reader.getString(R.string.annot_copy_sucess), ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Go to"));

		// Unsaved annotations make back raise the save dialog instead of leaving.
		reader.onBackPressed();
		assertEquals(reader.getString(R.string.reader_dialog_save_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		menu(reader, R.id.doc_menu_save_as);
		// A name containing "/" is refused as illegal. "copy" then writes copy.pdf next to the
		// original.
		answer("a/b", DialogInterface.BUTTON_POSITIVE);
		assertEquals(reader.getString(R.string.act_docment_save_file_name_illegal), ShadowToast.getTextOfLatestToast());
		menu(reader, R.id.doc_menu_save_as);
		answer("copy", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(pdf.getParent(), "copy.pdf").exists());
		menu(reader, R.id.doc_menu_save_samefile);
		assertEquals(reader.getString(R.string.act_docreader_save_success), ShadowToast.getTextOfLatestToast());
		// Once the same file is saved, there is nothing left unsaved, so back finishes the
		// activity.
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
		controller.pause().stop().destroy();

		// Reopening the saved file shows the same count as before the eraser, so the undone erase
		// and the pencil strokes were written.
		assertEquals(withPencil, page(open(pdf).get()).AnnotGetCount());
	}

	@Test
	public void theBookKeepsNoNoteThatIsUndoneOrLeftUnsaved() throws Exception {
		ActivityController<DocReaderActivity> controller = open(pdf);
		DocReaderActivity reader = controller.get();
		SharedPreferences notes = reader.getSharedPreferences(pdf.getPath().replace("/", "_") + "_Note", 0);
		reader.findViewById(R.id.toolbar_note).performClick();
		drag(reader, 250, 300, 250, 300);
		answer("Unsaved one", DialogInterface.BUTTON_POSITIVE);
		// Undoing the only note empties the page and the note count. Redo then brings the note
		// record back.
		reader.findViewById(R.id.tools_plate).findViewWithTag("undo").performClick();
		assertEquals(0, page(reader).AnnotGetCount());
		assertEquals(0, notes.getInt("noteCount", 0));
		reader.findViewById(R.id.tools_plate).findViewWithTag("redo").performClick();
		assertEquals(1, notes.getInt("noteCount", 0));

		reader.onBackPressed();
		// The neutral button closes the reader without saving, as the reopened file's count of 0
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(reader.isFinishing());
		controller.pause().stop().destroy();
		DocReaderActivity again = open(pdf).get();
		assertEquals(0, page(again).AnnotGetCount());
		// With no changes made, back finishes at once and no dialog appears.
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void aDocumentThatForbidsAnnotationsSaysSo() throws Exception {
		File restricted = new File(pdf.getParent(), "restricted.pdf");
		try (InputStream in = getClass().getResourceAsStream("restricted.pdf")) {
			// Files.copy without REPLACE_EXISTING fails if restricted.pdf already exists.
			Files.copy(in, restricted.toPath());
		}
		DocReaderActivity reader = open(restricted).get();
		reader.findViewById(R.id.toolbar_note).performClick();
		// The note tool is refused with a permission toast, and a tap afterwards adds no
		// annotation.
		assertEquals(reader.getString(R.string.act_docment_not_permission_annotation), ShadowToast.getTextOfLatestToast());
		drag(reader, 250, 300, 250, 300);
		assertEquals(0, page(reader).AnnotGetCount());
	}
}
