/*
 * Opens books of each type from their shelf rows and follows the screen each row starts. book
 * writes a short file to the storage card and inserts its Book_INF row with a read index of 1500
 * and a given download state; open taps the row whose product name matches and returns the started
 * intent, and text reads a label. The media tests capture the ShadowMediaPlayer the player
 * creates, drive play and pause, then tear the activity down and check what was stored: the read
 * history, the saved position and read time. The last test checks that a protected book without
 * rights, or one still downloading, is refused while the shelf stays open.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.Zaltero.AppState;
import com.talvatro.main.com.multimedia.main.player.AudioPlayerActivity;
import com.talvatro.main.com.multimedia.main.player.VideoPlayerActivity;
import com.weibo.android.R;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import standin.Media;

/** Books of each type opened from their shelf rows: the players, the EPUB reader, protected books. */
@RunWith(RobolectricTestRunner.class)
public class BookMarketPlugInToolTest {
	/**
	 * Opened once per test in setUp and shared by book and by the tests that read rows back after
	 * a player closes.
	 */
	private BookMarketDBHelper db;

	@Before
	public void setUp() throws Exception {
		Market.reset();
		db = new BookMarketDBHelper(RuntimeEnvironment.getApplication());
		db.open();
	}

	/** A file of the storage card, shelved for the guest as name, with its download state. */
	private String book(String name, String file, String type, String state) throws Exception {
		// The file content is fixed and the same for every book, so players and readers only ever
		// see these eight bytes.
		File path = new File(Environment.getExternalStorageDirectory(), file);
		Files.write(path.toPath(), new byte[] { 'f', 't', 'y', 'p', 0, 1, 2, 3 });
		// Read_Index 1500 is the stored position the video test expects playback to start from;
		// state is passed through so a test can shelve a book as still downloading.
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Book_Address", "Read_Index", "Download_State" },
				new String[] { "-1", name, type, path.getPath(), "1500", state });
		return path.getPath();
	}

	/** Taps the shelf row of name and returns the screen it starts. */
	private static Intent open(BookShelfMainActivity shelf, String name) {
		// Clicks every row whose name matches, not only the first, and returns null when nothing
		// was started.
		ListView list = Market.books(shelf);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((ContentInfo) list.getAdapter().getItem(i)).getProductName())) {
				list.getAdapter().getView(i, null, list).performClick();
			}
		}
		return shadowOf(shelf).getNextStartedActivity();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void anMp3PlaysPausesStopsWhenLeftAndTheReadHistoryListsIt() throws Exception {
		// Media.know is given a 90000 ms duration for the file, which the player must show as
		// 1:30.
		Media.know(book("Song", "song.mp3", "mp3", "3"), 90000);
		ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
		// The listener fires when the player creates its MediaPlayer; the one-element array lets
		// the lambda hand that shadow back to the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
		BookShelfMainActivity shelf = Market.shelf();
		ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class,
				open(shelf, "Song")).setup();
		AudioPlayerActivity audio = player.get();
		assertEquals("歌曲", text(audio, R.id.audio_name));
		assertEquals("歌手", text(audio, R.id.audio_author));
		assertEquals("1:30", text(audio, R.id.duration));
		assertEquals(ShadowMediaPlayer.State.STARTED, made[0].getState());
		SeekBar progress = audio.findViewById(R.id.seekbar);
		// Playback must advance the seek bar to at least 2000 before the elapsed label is checked
		// against 0:00.
		AppState.settle(() -> progress.getProgress() >= 2000);
		assertTrue(progress.getProgress() >= 2000);
		assertFalse("0:00".equals(text(audio, R.id.has_played)));
		audio.findViewById(R.id.playbutton).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, made[0].getState());
		audio.findViewById(R.id.back).performClick();
		assertTrue(audio.isFinishing());
		// The player is only released once the activity goes through pause, stop and destroy,
		// which moves the shadow to END.
		player.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, made[0].getState());

		// Playing the song is enough for it to become the single entry of the read history.
		BookReadHistoryActivity history = Screens.open(shelf, R.id.bm_read_history, BookReadHistoryActivity.class);
		ListView read = history.findViewById(R.id.bm_readhistory_list);
		assertEquals(1, read.getAdapter().getCount());
		assertEquals("Song", ((ContentInfo) read.getAdapter().getItem(0)).getProductName());
	}

	@Test
	public void anMp4PlaysFromItsPageIndexAndLeavingKeepsWhereItStood() throws Exception {
		String film = book("Film", "film.mp4", "mp4", "3");
		Media.know(film, 600000);
		ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
				open(Market.shelf(), "Film")).setup().visible();
		VideoView video = player.get().findViewById(R.id.vv);
		// The video starts playing only after the view is visible, so the test settles until the
		// captured player reports STARTED.
		AppState.settle(() -> made[0] != null && made[0].getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(ShadowMediaPlayer.State.STARTED, made[0].getState());
		assertEquals(DataSource.toDataSource(film), made[0].getDataSource());
		// Playback must resume from the stored Read_Index of 1500 rather than from zero.
		assertTrue(video.getCurrentPosition() >= 1500);
		player.get().findViewById(R.id.playbutton).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, made[0].getState());
		// The paused position is taken before teardown because destroying the activity must save
		// exactly this value as Read_Index.
		int stood = video.getCurrentPosition();
		player.pause().stop().destroy();
		Cursor row = db.fetchNiceData("Book_INF", new String[] { "Read_Index", "Book_ReadTime" }, "Book_Address = ?",
				new String[] { film }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(stood, row.getInt(0));
		// A Book_ReadTime above 0 shows leaving the player also stamped when the book was read.
		assertTrue(row.getLong(1) > 0);
		row.close();
	}

	@Test
	public void anEpubGoesToTheEpubReaderWhichShowsItsNameAndRecordsTheRead() throws Exception {
		String novel = book("Novel", "novel.epub", "epub", "3");
		Intent open = open(Market.shelf(), "Novel");
		// EPUB books are opened with ACTION_VIEW and the file path in the BookPath extra.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(novel, open.getStringExtra("BookPath"));
		ActivityController<FBReader> reader = Robolectric.buildActivity(FBReader.class, open).setup();
		ViewGroup content = reader.get().findViewById(android.R.id.content);
		// The reader's first content child must show the file name of the book.
		assertEquals("novel.epub", ((TextView) content.getChildAt(0)).getText().toString());
		reader.pause().stop().destroy();
		Cursor row = db.fetchNiceData("Book_INF", new String[] { "Book_ReadTime" }, "Book_Address = ?",
				new String[] { novel }, null, null, null);
		assertTrue(row.moveToFirst());
		assertTrue(row.getLong(0) > 0);
		row.close();
	}

	@Test
	public void aProtectedBookWithNoRightsObjectIsRefusedAndTheShelfStaysUsable() throws Exception {
		book("Locked", "locked.dcf", "mp3", "3");
		// A row in download state 1 is expected to be refused with the downloading notice before
		// any decryption is tried.
		book("Loading", "loading.dcf", "mp3", "1");
		BookShelfMainActivity shelf = Screens.welcome(null, null);
		AppState.settle(() -> Market.books(shelf).getAdapter() != null);
		open(shelf, "Loading");
		assertEquals(shelf.getString(R.string.bm_bookshelf_downloadingnotice), ShadowToast.getTextOfLatestToast());
		open(shelf, "Locked");
		// The rights check for the locked book finishes off the main thread, so the test settles
		// until the decrypt-failure toast appears.
		AppState.settle(() -> shelf.getString(R.string.bm_decrypt_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(shelf.getString(R.string.bm_decrypt_fail), ShadowToast.getTextOfLatestToast());
		// Any progress dialog must be closed, the shelf kept open and no screen started after the
		// refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shelf.isFinishing());
		assertEquals(null, shadowOf(shelf).getNextStartedActivity());
	}
}
