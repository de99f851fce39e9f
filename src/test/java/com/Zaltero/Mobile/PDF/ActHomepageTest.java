/*
 * Exercises the home screen's history, file-browser and favourites tabs, and its update check.
 * Each test starts from AppState.reset, so the manager singletons and the served update text are
 * fresh. History rows are seeded through HistoryManager before the screen starts, so the screen
 * reads them when it is created. Helpers build rows straight from the adapter and fake long-press
 * menus with the long-click listener plus a hand-made menu item. They also read back the intent
 * the screen asked to start. Test files are real files under Robolectric's external storage root.
 */
package com.Zaltero.Mobile.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.manager.FileScanManager;
import com.Zaltero.manager.HistoryManager;
import com.Zaltero.manager.HobbyManager;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class ActHomepageTest {
	/**
	 * Update document template. The first %s fills xmlMinReaderVersion and the second
	 * readerNewestVersion. The tests below show which dialog, if any, these two values produce and
	 * which VersionInfo it offers. Only the type-1 push entry is expected in the dialog.
	 */
	private static final String UPDATE = "<Update><UpdateInfo><xmlVersion>3</xmlVersion>"
			+ "<xmlMinReaderVersion>%s</xmlMinReaderVersion>"
			+ "<readerNewestMustUpdateVersion>0.9</readerNewestMustUpdateVersion>"
			+ "<readerNewestVersion>%s</readerNewestVersion></UpdateInfo>"
			+ "<pushInfoList title=\"News\" lid=\"1\">"
			+ "<PushInfo type=\"1\" priority=\"1\" url=\"true\"><title>Shown</title><describe>always</describe></PushInfo>"
			+ "<PushInfo type=\"-1\" priority=\"2\"><title>Hidden</title><describe>never</describe></PushInfo>"
			+ "</pushInfoList>"
			+ "<VersionInfo vid=\"1.5\"><path>http://get.example/1.5.apk</path><updateDescripte>Needed fixes</updateDescripte></VersionInfo>"
			+ "<VersionInfo vid=\"2.0\"><path>http://get.example/2.0.apk</path><updateDescripte>Faster pages</updateDescripte>"
			+ "<moreDetail>http://get.example/2.0.html</moreDetail></VersionInfo></Update>";

	private File root;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		root = Environment.getExternalStorageDirectory();
	}

	private ActHomepage start() {
		return Robolectric.buildActivity(ActHomepage.class).setup().get();
	}

	/**
	 * Creates the parent folders and writes 8192 zero bytes, which the browser lists as "8.0 KB".
	 * The tests only check the intent that would open the file, never its contents.
	 */
	private File pdf(String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[8192]);
		}
		return file;
	}

	/**
	 * Asks the adapter for a new view rather than a laid-out child, so a row can be used without
	 * measuring or laying out the list.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(ListView list, int position, int textId) {
		return ((TextView) row(list, position).findViewById(textId)).getText().toString();
	}

	private static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	/**
	 * The long-click is sent first so that the later choice, which carries no row, applies to that
	 * position. Across the tests, group 0 is used for history rows, 1 for browser rows and 2 for
	 * favourites.
	 */
	private static void contextMenu(ActHomepage home, ListView list, int position, int group, int item) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		home.onContextItemSelected(new RoboMenu().add(group, item, 0, ""));
	}

	/**
	 * Presses a button on the newest alert dialog, then drains the main looper so the work it
	 * triggers has run before the next assertion.
	 */
	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The -9 defaults make a missing extra fail rather than match the -1 values that mean no saved
	 * view.
	 */
	private static void assertOpened(ActHomepage home, File file, int page, int sizeX, int startX, int startY) {
		Intent intent = shadowOf((Activity) home).getNextStartedActivity();
		assertEquals(DocReaderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(file.getPath(), intent.getStringExtra("fileName"));
		assertEquals(page, intent.getIntExtra("PageIndex", -9));
		assertEquals(sizeX, intent.getIntExtra("SizeX", -9));
		assertEquals(startX, intent.getIntExtra("StartX", -9));
		assertEquals(startY, intent.getIntExtra("StartY", -9));
	}

	@Test
	public void welcomeDownloadsTheUpdateThatTheHomePageOffers() throws Exception {
		// The minimum version is 0.5 and the newest is 2.0. The welcome screen only forwards to
		// the home page and finishes; starting the home page begins the download.
		UpdateHost.serve(String.format(UPDATE, "0.5", "2.0"));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(ActHomepage.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		ActHomepage home = start();
		// Pumps the main looper until the download state leaves Started, for at most ten seconds;
		// the state must then be Successed.
		AppState.settle(() -> NetLoaderHelper.mUpdatetFileState != NetLoaderHelper.UpdatetFileState_Started);
		assertEquals(NetLoaderHelper.UpdatetFileState_Successed, NetLoaderHelper.mUpdatetFileState);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.update_can_dialog_title), shadowOf(dialog).getTitle());
		ListView list = (ListView) shadowOf(dialog).getView();
		// Two rows: the 2.0 update description first, then the title of the only shown push entry.
		// The type -1 entry does not appear.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Faster pages", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Shown", name(list, 1, android.R.id.text1));

		// The positive button views the 2.0 package path, and the neutral button views its
		// moreDetail page.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf((Activity) home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://get.example/2.0.apk"), view.getData());
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Uri.parse("http://get.example/2.0.html"), shadowOf((Activity) home).getNextStartedActivity().getData());
	}

	@Test
	public void updateDialogFollowsTheVersions() throws Exception {
		// Writes the update file straight into the helper's cache path and marks the download as
		// succeeded, so the home page reads it on start without serving anything.
		NetLoaderHelper helper = NetLoaderHelper.CreateHelperHandler(RuntimeEnvironment.getApplication());
		File update = new File(helper.getCacheFileFullPathByRelativePath(
				NetLoaderHelper.WebFileName2CacheFileName(NetLoaderHelper.getUpdateUrl())));
		NetLoaderHelper.mUpdatetFileState = NetLoaderHelper.UpdatetFileState_Successed;

		try (FileOutputStream out = new FileOutputStream(update)) {
			out.write(String.format(UPDATE, "1.5", "2.0").getBytes("UTF-8"));
		}
		ActHomepage home = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With minimum version 1.5, the must-update dialog appears, cannot be cancelled, and
		// offers the 1.5 package.
		assertEquals(home.getString(R.string.update_must_dialog_title), shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("http://get.example/1.5.apk"), shadowOf((Activity) home).getNextStartedActivity().getData());

		// Clears the recorded dialogs so that the null check sees only the second start. With
		// minimum 0.5 and newest 1.0, no dialog appears.
		ShadowAlertDialog.reset();
		try (FileOutputStream out = new FileOutputStream(update)) {
			out.write(String.format(UPDATE, "0.5", "1.0").getBytes("UTF-8"));
		}
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void historyOpensStarsDeletesAndClears() throws Exception {
		File a = pdf("a.pdf");
		File b = pdf("b.pdf");
		HistoryManager history = HistoryManager.getHistoryManager(RuntimeEnvironment.getApplication());
		// The last four slots of the a.pdf entry hold page 3, size 600 and start 10, 20. The b.pdf
		// entry has none of these.
		history.addHistory(new Object[] { null, a.getPath(), null, null, 3, 600, 10, 20 });
		history.addHistory(new Object[] { null, b.getPath(), null, null, null, null, null, null });
		ActHomepage home = start();
		ListView list = home.findViewById(R.id.lvHistory);
		TextView empty = home.findViewById(R.id.tvhp_empty);

		assertEquals(2, list.getAdapter().getCount());
		// b.pdf, added last, is listed first, which leaves a.pdf on row 1.
		assertEquals("b.pdf", name(list, 0, R.id.HistoryItem_FileName));
		click(list, 1);
		assertOpened(home, a, 3, 600, 10, 20);

		// The row's star toggles a.pdf into the favourites and back out. isExcit gives a
		// non-negative result while the file is present and a negative one once it is removed.
		row(list, 1).findViewById(R.id.HistoryItem_ImageAfter).performClick();
		HobbyManager hobby = HobbyManager.getHobbyManager(home);
		assertTrue(hobby.isExcit(a.getPath()) >= 0);
		row(list, 1).findViewById(R.id.HistoryItem_ImageAfter).performClick();
		assertTrue(hobby.isExcit(a.getPath()) < 0);

		// Context item 1 shows a dialog whose message contains the path; item 0 removes the
		// history row.
		contextMenu(home, list, 1, 0, 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(a.getPath()));
		contextMenu(home, list, 1, 0, 0);
		assertEquals(1, list.getAdapter().getCount());

		// Once b.pdf is gone from disk, tapping it starts nothing and shows the file-missing
		// dialog instead.
		b.delete();
		click(list, 0);
		assertNull(shadowOf((Activity) home).getNextStartedActivity());
		assertEquals(home.getString(R.string.com_file_no_existence),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Options item 0 clears the history and shows the empty-text view with the history
		// message.
		shadowOf((Activity) home).clickMenuItem(0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(home.getString(R.string.hp_history_empty), empty.getText().toString());
	}

	@Test
	public void filesBrowseOpenCopyDeleteAndSend() throws Exception {
		// notes.txt is not listed, so the docs folder shows three rows: the up entry, sub and
		// x.pdf.
		File x = pdf("docs/x.pdf");
		new File(root, "docs/sub").mkdirs();
		new File(root, "other").mkdirs();
		pdf("docs/notes.txt");
		ActHomepage home = start();
		// Tab 1 is the browser, which opens at the storage root. Row 0 is "..", and entries show
		// full paths.
		home.getTabHost().setCurrentTab(1);
		ListView list = home.findViewById(R.id.lvFileScan);
		FileScanManager files = FileScanManager.getFileScanManager(home, null);

		assertEquals("..", files.getFilenameByPosition(0).toString());
		assertEquals(new File(root, "docs").getPath(), files.getFilenameByPosition(1).toString());
		click(list, 1);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(new File(root, "docs/sub").getPath(), files.getFilenameByPosition(1).toString());
		assertEquals(x.getPath(), files.getFilenameByPosition(2).toString());
		assertEquals("8.0 KB", name(list, 2, R.id.FileScanItem_FileSize));
		click(list, 2);
		assertOpened(home, x, 0, -1, -1, -1);

		// Context item 0 of group 1 copies x.pdf, after which the options menu's item 2 reads
		// Paste.
		contextMenu(home, list, 2, 1, 0);
		RoboMenu menu = new RoboMenu();
		home.onPrepareOptionsMenu(menu);
		assertEquals(home.getString(R.string.com_paste), menu.findItem(2).getTitle().toString());
		// Back moves up one folder to the root, where row 2 is the other folder.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(root.getPath(), files.getCurFolder().toString());
		click(list, 2);
		assertEquals(new File(root, "other").getPath(), files.getCurFolder().toString());

		// With 2 available blocks the paste is refused with the not-enough-space toast. With 100
		// blocks it writes the full 8192-byte copy.
		ShadowStatFs.registerStats(root, 100, 2, 2);
		shadowOf((Activity) home).clickMenuItem(2);
		assertEquals(home.getString(R.string.docreader_sdcard_size_not_enough), ShadowToast.getTextOfLatestToast());
		ShadowStatFs.registerStats(root, 100, 100, 100);
		shadowOf((Activity) home).clickMenuItem(2);
		File copy = new File(root, "other/x.pdf");
		assertEquals(8192, copy.length());
		// A second paste finds the copy already there and asks about it. Confirming leaves an
		// 8192-byte copy, and the folder still lists just ".." and x.pdf.
		shadowOf((Activity) home).clickMenuItem(2);
		assertEquals(home.getString(R.string.com_file_existence),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(8192, copy.length());
		assertEquals(2, list.getAdapter().getCount());

		// Item 2 sends the copy through a chooser wrapping an ACTION_SEND for its file URI. Item 3
		// shows a dialog titled with its path, and item 1 deletes it once confirmed.
		contextMenu(home, list, 1, 1, 2);
		Intent chooser = shadowOf((Activity) home).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		contextMenu(home, list, 1, 1, 3);
		assertEquals(copy.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		contextMenu(home, list, 1, 1, 1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(copy.exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void upFromAFirstLevelFolderReachesTheRoot() throws Exception {
		ActHomepage home = start();
		home.getTabHost().setCurrentTab(1);
		ListView list = home.findViewById(R.id.lvFileScan);
		FileScanManager files = FileScanManager.getFileScanManager(home, null);
		// Taps the up row until row 0 stops being "..". The loop is capped at 30 taps, so a walk
		// that never reaches the top fails on the assertion below instead of looping forever.
		for (int i = 0; i < 30 && "..".equals(files.getFilenameByPosition(0).toString()); i++) {
			click(list, 0);
		}
		// At "/" there is no up entry, and rows are absolute paths.
		assertEquals("/", files.getCurFolder().toString());
		assertTrue(files.getFilenameByPosition(0).toString().startsWith("/"));
	}

	@Test
	public void favouritesOpenUnstarDeleteAndClear() throws Exception {
		File a = pdf("a.pdf");
		File b = pdf("b.pdf");
		HistoryManager history = HistoryManager.getHistoryManager(RuntimeEnvironment.getApplication());
		history.addHistory(new Object[] { null, a.getPath(), null, null, null, null, null, null });
		history.addHistory(new Object[] { null, b.getPath(), null, null, null, null, null, null });
		ActHomepage home = start();
		ListView historyList = home.findViewById(R.id.lvHistory);
		// History row 0 is b.pdf and row 1 is a.pdf. Starring both makes both favourites, and tab
		// 2 then lists a.pdf first.
		row(historyList, 0).findViewById(R.id.HistoryItem_ImageAfter).performClick();
		row(historyList, 1).findViewById(R.id.HistoryItem_ImageAfter).performClick();
		home.getTabHost().setCurrentTab(2);
		ListView list = home.findViewById(R.id.lvHobby);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a.pdf", name(list, 0, R.id.HobbyItem_FileName));
		click(list, 0);
		assertOpened(home, a, 0, -1, -1, -1);

		row(list, 0).findViewById(R.id.HobbyItem_ImageAfter).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// Unstarring in favourites also sets slot 3 of the matching history entry back to
		// favor_out.
		assertEquals(R.drawable.favor_out, history.getObjectByPosition(history.getPositionByFilename(a.getPath()))[3]);

		contextMenu(home, list, 0, 2, 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(b.getPath()));
		// Context item 1 in group 2 shows a dialog naming b.pdf; item 0 removes it and resets its
		// history icon as well.
		contextMenu(home, list, 0, 2, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(R.drawable.favor_out, history.getObjectByPosition(history.getPositionByFilename(b.getPath()))[3]);

		// Starring history row 0, b.pdf, brings back one favourite. Options item 0 then clears the
		// favourites and resets b.pdf's history icon.
		home.getTabHost().setCurrentTab(0);
		row(historyList, 0).findViewById(R.id.HistoryItem_ImageAfter).performClick();
		home.getTabHost().setCurrentTab(2);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf((Activity) home).clickMenuItem(0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(R.drawable.favor_out, history.getObjectByPosition(history.getPositionByFilename(b.getPath()))[3]);
		TextView empty = home.findViewById(R.id.tvhp_empty);
		assertEquals(home.getString(R.string.hp_hobby_empty), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
