/*
 * Checks the sliding menu, tried on the shelf. It covers which screen each row starts and the
 * comefrom extra passed, for a guest and for a logged-in account, plus the header, logout and the
 * back key. open() turns each click into one string, so a single assertEquals checks the target
 * class and the extra together. Market.shelf() and Market.login set up the screens and session
 * each test works from.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.download.DownLoadService;
import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MarketHost;

/** The sliding menu, as every market screen has it; tried on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ScrollDemoActivityTest {
	@Before
	public void setUp() throws Exception {
		Market.reset();
	}

	/** Clicks the menu row and returns the screen it started, with comefrom (-9 for none). */
	private static String open(ScrollDemoActivity screen, int row) {
		screen.findViewById(row).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// A click that starts nothing gives null. Otherwise the result is like
		// "com.Zaltero.bookmarket.BookMarketRegistActivity -9" when no comefrom was set.
		return next == null ? null
				: next.getComponent().getShortClassName() + " " + next.getIntExtra("comefrom", -9);
	}

	@Test
	public void eachRowOpensItsScreenOrTheLoginWithWhereItCameFrom() throws Exception {
		BookShelfMainActivity shelf = Market.shelf();
		// The person button opens the menu. The shelf row then closes it without starting
		// anything, because the user is already on the shelf.
		shelf.findViewById(R.id.bm_bookshelf_persion).performClick();
		assertTrue(shelf.mScrollView.getMenuState());
		assertNull(open(shelf, R.id.bm_shelf));
		assertFalse(shelf.mScrollView.getMenuState());
		assertFalse(shelf.isFinishing());

		// For a guest, the rows that need an account start the login, each with its own comefrom
		// from 1 to 4.
		String login = "com.Zaltero.bookmarket.BookMarketLoginActivity ";
		assertEquals(login + "1", open(shelf, R.id.bm_login));
		assertEquals("com.Zaltero.bookmarket.BookMarketRegistActivity -9", open(shelf, R.id.bm_regist));
		assertEquals(login + "2", open(shelf, R.id.bm_boughtbook));
		assertEquals(login + "3", open(shelf, R.id.bm_bind_manager));
		assertEquals(login + "4", open(shelf, R.id.bm_person_response));
		// Rows that lead to the login or registration leave the shelf open.
		assertFalse(shelf.isFinishing());
		int[] rows = { R.id.bm_square, R.id.bm_read_history, R.id.bm_plugin_manager, R.id.bm_person_classmanager,
				R.id.bm_localbook_trans, R.id.bm_person_setting, R.id.bm_person_about };
		String[] screens = { "BookMarketMainActivity", "BookReadHistoryActivity", "BookMarketPlugInActivity",
				"BookMarketShowClassActivity", "LocalBookTransActivity", "BookMarketSettingActivity",
				"BookMarketAboutActivity" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals("com.Zaltero.bookmarket." + screens[i] + " -9", open(shelf, rows[i]));
		}
		// Unlike the login rows, at least one of these rows finishes the shelf when it starts its
		// screen.
		assertTrue(shelf.isFinishing());

		// Once logged in, the three account rows start their own screens with no comefrom.
		Market.login(RuntimeEnvironment.getApplication(), "reader1", "secret");
		BookShelfMainActivity logged = Market.shelf();
		assertEquals("com.Zaltero.bookmarket.BookMarketExpendActivity -9", open(logged, R.id.bm_boughtbook));
		assertEquals("com.Zaltero.bookmarket.BindSettingActivity -9", open(logged, R.id.bm_bind_manager));
		assertEquals("com.Zaltero.bookmarket.BookMarketResponseActivity -9", open(logged, R.id.bm_person_response));
	}

	@Test
	public void theHeaderShowsTheAccountsNameAndAvatar() throws Exception {
		Market.login(RuntimeEnvironment.getApplication(), "reader1", "secret");
		BookShelfMainActivity shelf = Market.shelf();
		// Waits until the avatar is set before checking it.
		AppState.settle(() -> shelf.findViewById(R.id.bm_userIcon).getBackground() != null);
		assertNotNull(shelf.findViewById(R.id.bm_userIcon).getBackground());
		assertEquals("reader1", ((TextView) shelf.findViewById(R.id.bm_userName)).getText().toString());
		assertEquals(View.GONE, shelf.findViewById(R.id.bm_loginState).getVisibility());
		// For an account, the login and registration rows are hidden.
		assertEquals(View.GONE, shelf.findViewById(R.id.bm_login).getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.bm_regist).getVisibility());
	}

	@Test
	public void logoutClearsTheAccountAndClosesTheMarketScreens() throws Exception {
		BookShelfMainActivity guest = Market.shelf();
		guest.findViewById(R.id.bm_person_loginout).performClick();
		// A guest's logout only shows this toast and asks nothing.
		assertEquals("您未登录无需注销~", ShadowToast.getTextOfLatestToast());

		Market.login(RuntimeEnvironment.getApplication(), "reader1", "secret");
		// behind is the older shelf; the logout from the newer one must finish it too.
		BookShelfMainActivity behind = Market.shelf();
		BookShelfMainActivity shelf = Market.shelf();
		shelf.findViewById(R.id.bm_person_loginout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle(() -> behind.isFinishing());

		assertNull(Market.prefs().getString("username", null));
		assertNull(Market.prefs().getString("userpwd", null));
		assertFalse(Market.prefs().getBoolean("islogin", false));
		// After logout the account id falls back to -1.
		assertEquals(-1, BookMarketCommonTool.getAccountId(shelf));
		assertFalse(MarketHost.received("userLogout").isEmpty());
		assertEquals(DownLoadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Intent login = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookMarketLoginActivity.class.getName(), login.getComponent().getClassName());
		// The login started after logout carries comefrom -1, unlike the menu's 1 to 4.
		assertEquals(-1, login.getIntExtra("comefrom", -9));
		assertTrue(shelf.isFinishing());
		assertTrue(behind.isFinishing());
	}

	@Test
	public void backOpensTheMenuThenAsksAndCancelKeepsTheScreen() throws Exception {
		BookShelfMainActivity shelf = Market.shelf();
		// The first back opens the menu instead of leaving. The second back asks, and cancel keeps
		// the screen.
		back(shelf);
		assertTrue(shelf.mScrollView.getMenuState());
		assertFalse(shelf.isFinishing());
		back(shelf);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(shelf.isFinishing());
	}

	/**
	 * Sends a whole press, down and then up.
	 */
	private static void back(ScrollDemoActivity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
