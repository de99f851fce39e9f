/*
 * Shares a shelved book, "Alpha" with product id 71, to the reader's feed and to the external
 * platform served by TencentHost. shareFromShelf shelves the book for whichever account is current
 * and taps its share button; share logs in first so that tap opens the share screen. pick and
 * photograph feed the screen a picture through the gallery or the camera result, and finish clicks
 * the finish button and settles on the expected toast. The tests cover the text counter and its
 * limits, picture scaling, upload and refusal, emoticons, authorising the platform at share time
 * or through a bind, the distinct failure toasts, and a guest who logs in along the way.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.tecent.OauthAuthorizeWebViewActivity;
import com.Zaltero.bookmarket.tecent.TencentUser;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import standin.MarketHost;
import standin.TencentHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookMarketShareActivityTest {
	/**
	 * The logged-in account returned by Market.login; the tests read its feed to see what the
	 * share posted.
	 */
	private MarketHost.Account account;

	@Before
	public void setUp() throws Exception {
		Market.reset();
	}

	/** Shelves the book "Alpha", product 71, for the account shown and taps its share button. */
	private static Intent shareFromShelf() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		BookMarketDBHelper db = new BookMarketDBHelper(app);
		db.open();
		// The row takes the current account's id, so a guest's book and a logged-in reader's book
		// are shelved the same way.
		db.insertData("Book_INF", new String[] { "Account_id", "Book_Name", "Book_Type", "Book_ProductId" },
				new String[] { "" + BookMarketCommonTool.getAccountId(app), "Alpha", "pdf", "71" });
		BookShelfMainActivity shelf = Market.shelf();
		ListView books = Market.books(shelf);
		for (int i = 0; i < books.getAdapter().getCount(); i++) {
			if ("Alpha".equals(((ContentInfo) books.getAdapter().getItem(i)).getProductName())) {
				// Clicks the share button inside the matching row rather than the row itself,
				// which would open the book.
				books.getAdapter().getView(i, null, books).findViewById(R.id.bm_bookshelf_share).performClick();
			}
		}
		return shadowOf(shelf).getNextStartedActivity();
	}

	/** The share screen of a logged-in reader, for the book "Alpha". */
	private BookMarketShareActivity share() throws Exception {
		// Logging in before shareFromShelf matters: without an account the share button leads to
		// the login screen instead, as the last test shows.
		account = Market.login(RuntimeEnvironment.getApplication(), "reader1", "secret");
		return Robolectric.buildActivity(BookMarketShareActivity.class, shareFromShelf()).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Picks content from the gallery, as the gallery returns it. */
	private static void pick(Activity share, byte[] content) {
		share.findViewById(R.id.pic).performClick();
		Intent pick = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The returned URI is given both a cursor whose DATA column holds a file path and an input
		// stream with content, so the screen can resolve the picture either way.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] { { "/storage/DCIM/7.jpg" } });
		shadowOf(share.getContentResolver()).setCursor(picture, row);
		shadowOf(share.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(content));
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** Takes a picture with the camera, which writes it where the intent says. */
	private static void photograph(Activity share, byte[] content) throws Exception {
		share.findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(share).getNextStartedActivity();
		// The camera intent names the output file in EXTRA_OUTPUT; writing there and returning no
		// data mirrors how a camera hands back a full-size photo.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(content);
		}
		shadowOf(share).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void finish(Activity share, int toast) throws InterruptedException {
		share.findViewById(R.id.bm_share_finish).performClick();
		// Sharing finishes off the main thread, so the toast is settled on first and then asserted
		// with a readable message.
		AppState.settle(() -> share.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(share.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBooksNameIsSharedToTheFeedWithItsProductId() throws Exception {
		BookMarketShareActivity share = share();
		// The text starts as the book name in 《》 brackets, 7 characters, so the counter shows 140
		// - 7 = 133.
		assertEquals("《Alpha》", text(share, R.id.edit));
		assertEquals("133", text(share, R.id.share_textcount));
		finish(share, R.string.bm_share_success);
		MarketHost.Feed feed = account.feed.get(0);
		assertEquals("71", feed.productId);
		assertEquals("《Alpha》", feed.content);
		// With no other platform chosen the feed entry lists no platforms.
		assertTrue(feed.platforms.isEmpty());
	}

	@Test
	public void clearedTextAndTextOverTheLimitAreRefused() throws Exception {
		BookMarketShareActivity share = share();
		share.findViewById(R.id.textnumlinearlayout).performClick();
		assertEquals("", text(share, R.id.edit));
		assertEquals("140", text(share, R.id.share_textcount));
		share.findViewById(R.id.share).performClick();
		assertEquals("内容不可以为空~", ShadowToast.getTextOfLatestToast());
		((EditText) share.findViewById(R.id.edit)).setText("x".repeat(141));
		assertEquals("-1", text(share, R.id.share_textcount));
		share.findViewById(R.id.share).performClick();
		assertEquals("内容长度超过限制~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void aGalleryPictureIsScaledShownAndJoinsTheTextAsItsAddress() throws Exception {
		BookMarketShareActivity share = share();
		// A 1280 by 960 picture is expected to be scaled to 320 pixels wide both in the preview
		// and in the uploaded file.
		pick(share, jpeg(1280, 960));
		BitmapDrawable shown = (BitmapDrawable) share.findViewById(R.id.tmppic).getBackground();
		assertEquals(320, shown.getBitmap().getWidth());
		// Running the main looper lays out the screen so the preview and the counter are checked
		// to keep a non-zero width beside each other.
		ShadowLooper.idleMainLooper();
		assertTrue(share.findViewById(R.id.tmppic).getWidth() > 0);
		assertTrue(share.findViewById(R.id.share_textcount).getWidth() > 0);
		finish(share, R.string.bm_share_success);
		String content = account.feed.get(0).content;
		// The picture's address is appended to the text between [F] and [/F]; the URL between them
		// is fetched and decoded to check the upload's width.
		assertTrue(content, content.matches("《Alpha》\\[F\\]http://127\\.0\\.0\\.1:\\d+/feed/.+\\.png\\[/F\\]"));
		URL picture = new URL(content.substring(content.indexOf("[F]") + 3, content.indexOf("[/F]")));
		assertEquals(320, BitmapFactory.decodeStream(picture.openStream()).getWidth());
	}

	@Test
	public void anUnreadableOrTooLargePictureIsRefused() throws Exception {
		BookMarketShareActivity share = share();
		pick(share, "not a picture".getBytes());
		assertEquals(share.getString(R.string.bm_shareimage_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// 2100 KiB from the camera is refused with the same error toast as an unreadable gallery
		// picture, and no preview is set.
		photograph(share, new byte[2100 * 1024]);
		assertEquals(share.getString(R.string.bm_shareimage_error), ShadowToast.getTextOfLatestToast());
		assertNull(share.findViewById(R.id.tmppic).getBackground());
	}

	@Test
	public void anEmoticonIsInsertedAtTheCursor() throws Exception {
		BookMarketShareActivity share = share();
		((EditText) share.findViewById(R.id.edit)).setSelection(1);
		share.findViewById(R.id.face).performClick();
		AlertDialog faces = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(share.getString(R.string.bm_bookshelf_share), shadowOf(faces).getTitle().toString());
		GridView grid = faces.findViewById(R.id.face_gridvew);
		ListAdapter adapter = grid.getAdapter();
		// The grid holds one entry for each text in the default smiley array; item 21 inserts
		// [smile].
		assertEquals(share.getResources().getStringArray(R.array.default_smiley_texts).length, adapter.getCount());
		grid.performItemClick(adapter.getView(21, null, grid), 21, 21);
		assertEquals("《[smile]Alpha》", text(share, R.id.edit));
		assertFalse(faces.isShowing());
	}

	@Test
	public void qqIsChosenAuthorisedAndPostedToWithTheTextAndCameraPicture() throws Exception {
		TencentHost.signIn("reedy", "Reed Y", "1");
		BookMarketShareActivity share = share();
		photograph(share, jpeg(640, 480));
		// The share button opens the platforms screen, which is built from that intent and
		// answered back to the share screen when it closes.
		share.findViewById(R.id.share).performClick();
		Intent platforms = shadowOf(share).getNextStartedActivity();
		BookMarketShare2Activity share2 = Robolectric.buildActivity(BookMarketShare2Activity.class, platforms).setup().get();
		share2.findViewById(R.id.share2_tencent_checkbox).performClick();
		// Market.authorize completes the authorisation page, whose result is fed back to the
		// platforms screen by hand.
		OauthAuthorizeWebViewActivity page = Market.authorize(share2);
		shadowOf(share2).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertFalse(BookMarketShare2Activity.mShareToTencent);
		share2.findViewById(R.id.bm_share2_back).performClick();
		shadowOf(share).receiveResult(platforms, shadowOf(share2).getResultCode(), shadowOf(share2).getResultIntent());

		finish(share, R.string.bm_share_success);
		// The feed entry must list platform "2", and the saveFeedAction request must carry the
		// token secret as otherplatformUid next to the access token.
		assertEquals(List.of("2"), account.feed.get(0).platforms);
		TencentUser qq = BookMarketLoginActivity.mTencentUser;
		String entry = MarketHost.received("saveFeedAction").get(0);
		assertTrue(entry, entry.contains("<otherplatformUid>" + qq.mAccessTokenSecret + "</otherplatformUid><accessToken>"
				+ qq.mAccessToken + "</accessToken>"));
		assertEquals(1, TencentHost.POSTS.size());
		String post = TencentHost.POSTS.get(0);
		// Exactly one post reaches the external host, holding the book name and the camera picture
		// as share.jpg.
		assertTrue(post, post.contains("Alpha") && post.contains("filename=\"share.jpg\""));
	}

	@Test
	public void aBoundAccountPostsToQqWithItsBindAfterANewStart() throws Exception {
		TencentHost.signIn("reedy", "Reed Y", "1");
		account = Market.login(RuntimeEnvironment.getApplication(), "reader1", "secret");
		BindSettingActivity bind = Robolectric.buildActivity(BindSettingActivity.class).setup().get();
		bind.findViewById(R.id.bm_bindTencentBtn).performClick();
		Market.authorize(bind);
		// A fresh TencentUser empties the tokens kept in memory, so the post can only rely on what
		// the bind stored.
		BookMarketLoginActivity.mTencentUser = new TencentUser();
		BookMarketShareActivity share = Robolectric.buildActivity(BookMarketShareActivity.class, shareFromShelf()).setup().get();
		finish(share, R.string.bm_share_success);
		assertEquals(List.of("2"), account.feed.get(0).platforms);
		assertEquals(1, TencentHost.POSTS.size());
		assertTrue(TencentHost.POSTS.get(0).contains("Alpha"));
	}

	@Test
	public void aRefusedPictureAndShareAndNoNetworkAreToldApart() throws Exception {
		BookMarketShareActivity share = share();
		pick(share, jpeg(100, 100));
		share.findViewById(R.id.textnumlinearlayout).performClick();
		MarketHost.reset();
		finish(share, R.string.bm_sharepic_fail);
		((EditText) share.findViewById(R.id.edit)).setText("Alpha");
		finish(share, R.string.bm_share_fail);
		ConnectivityManager net = (ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setActiveNetworkInfo(null);
		shadowOf(net).clearAllNetworks();
		finish(share, R.string.bm_net_error);
	}

	@Test
	public void aGuestsShareThroughQqLoginKeepsTheBook() throws Exception {
		TencentHost.signIn("reedy", "Reed Y", "1");
		Intent login = shareFromShelf();
		// A guest's share tap is expected to open the login screen with comefrom -2 instead of the
		// share screen.
		assertEquals(-2, login.getIntExtra("comefrom", 0));
		BookMarketLoginActivity screen = Robolectric.buildActivity(BookMarketLoginActivity.class, login).setup().get();
		screen.findViewById(R.id.bm_qqloginBtn).performClick();
		OauthAuthorizeWebViewActivity page = Market.authorize(screen);
		// After the platform login the authorisation page starts the next screen off the main
		// thread, so the test settles until it has one.
		AppState.settle(() -> shadowOf(page).peekNextStartedActivity() != null);
		BookMarketShareActivity share = Robolectric.buildActivity(BookMarketShareActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("《Alpha》", text(share, R.id.edit));
		// The share screen reached through login must still carry Alpha's text and product id 71.
		assertEquals(71, share.getIntent().getIntExtra("bookproductid", 0));
	}
}
