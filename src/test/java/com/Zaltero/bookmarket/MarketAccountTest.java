/*
 * Drives the market's account screens under Robolectric. The shelf's menu rows start the login,
 * registration, settings and bind screens. Each test builds the started screen from the captured
 * Intent, types into its fields and clicks, then checks toasts, shared preferences and what the
 * next screen shows. Accounts are seeded through MarketHost and TencentHost before any screen
 * runs, and AppState.settle waits for background work before a check reads its result.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.download.ConfigInfo;
import com.Zaltero.bookmarket.tecent.OauthAuthorizeWebViewActivity;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MarketHost;
import standin.TencentHost;

@RunWith(RobolectricTestRunner.class)
public class MarketAccountTest {
	@Before
	public void setUp() throws Exception {
		Market.reset();
	}

	/** The shelf of a user who is not logged in. */
	private static ActivityController<BookShelfMainActivity> shelf() throws Exception {
		// setup() takes the activity through create, start and resume, so the menu rows can be
		// clicked once it returns.
		ActivityController<BookShelfMainActivity> shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup();
		// Waits until the book list has an adapter, which is the point these tests treat as the
		// shelf being ready.
		AppState.settle(() -> ((ListView) shelf.get().findViewById(R.id.bm_bookshelf_books)).getAdapter() != null);
		return shelf;
	}

	/** Clicks a row of the screen's menu and returns what it starts. */
	private static Intent menu(Activity screen, int row) {
		screen.findViewById(row).performClick();
		// getNextStartedActivity removes the Intent from the shadow's queue, so each call returns
		// the next start, or null when the click started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String started(Activity activity) {
		// Throws a NullPointerException when nothing was started, so a missing start fails the
		// test.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Builds the login screen from the menu's own Intent, so it keeps the extras the menu set,
	 * such as comefrom. It then fills both fields and presses login.
	 */
	private static BookMarketLoginActivity logIn(Intent login, String name, String password) throws Exception {
		BookMarketLoginActivity screen = Robolectric.buildActivity(BookMarketLoginActivity.class, login).setup().get();
		type(screen, R.id.bm_login_account, name);
		type(screen, R.id.bm_login_password, password);
		screen.findViewById(R.id.bm_loginBtn).performClick();
		// A login ends one of two ways here: it finishes the screen or it shows a toast. Waiting
		// for either lets the caller check both outcomes.
		AppState.settle(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return screen;
	}

	@Test
	public void aLoginFromTheMenuGoesToTheShelfAndTheMenuItCameFromShowsTheAccount() throws Exception {
		MarketHost.addAccount("reader1", "secret");
		ActivityController<BookShelfMainActivity> shelf = shelf();
		// The Intent carries the menu's origin, and that origin decides where a successful login
		// goes; from this row it leads back to the shelf.
		Intent login = menu(shelf.get(), R.id.bm_login);
		// The shelf is paused before the login and resumed after it, so the name checked below
		// must come through the resume path.
		shelf.pause();
		assertEquals(BookShelfMainActivity.class.getName(), started(logIn(login, "reader1", "secret")));
		assertTrue(Market.prefs().getBoolean("islogin", false));
		shelf.resume();
		assertEquals("reader1", text(shelf.get(), R.id.bm_userName));
		// bm_loginState is hidden once an account is logged in; for a guest it is visible.
		assertEquals(View.GONE, shelf.get().findViewById(R.id.bm_loginState).getVisibility());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
		MarketHost.addAccount("reader1", "secret");
		Intent login = menu(shelf().get(), R.id.bm_login);
		BookMarketLoginActivity screen = logIn(login, "reader1", "wrong");
		// A refused password keeps the screen open with the wrong-password notice and leaves
		// islogin false.
		assertEquals(screen.getString(R.string.bm_loginwronge_notice), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertFalse(Market.prefs().getBoolean("islogin", false));
		// The same Intent builds a fresh login screen. An empty password gives the empty-field
		// notice instead.
		logIn(login, "reader1", "");
		assertEquals(screen.getString(R.string.bm_loginnull_notice), ShadowToast.getTextOfLatestToast());
		// Across both attempts only one userLogin request reaches MarketHost, so the empty field
		// is refused before any request is sent.
		assertEquals(1, MarketHost.received("userLogin").size());
	}

	@Test
	public void qqLoginThroughTheAuthorizePageRegistersAndLogsInTheQqAccount() throws Exception {
		TencentHost.signIn("reedy", "Reed Y", "1");
		BookMarketLoginActivity login = Robolectric.buildActivity(BookMarketLoginActivity.class,
				menu(shelf().get(), R.id.bm_login)).setup().get();
		login.findViewById(R.id.bm_qqloginBtn).performClick();
		OauthAuthorizeWebViewActivity page = Market.authorize(login);
		AppState.settle(() -> shadowOf(page).peekNextStartedActivity() != null);
		// The authorize page itself starts the shelf, and that Intent builds the shelf checked
		// next.
		Intent shelf = shadowOf(page).getNextStartedActivity();
		assertEquals(BookShelfMainActivity.class.getName(), shelf.getComponent().getClassName());
		// The QQ account is saved under its QQ name with a qq_ prefix: reedy becomes qq_reedy.
		assertEquals("qq_reedy", Market.prefs().getString("username", null));
		BookShelfMainActivity again = Robolectric.buildActivity(BookShelfMainActivity.class, shelf).setup().get();
		assertEquals("qq_reedy", text(again, R.id.bm_userName));
	}

	@Test
	public void registeringLogsInTheNewAccountAndAnExistingNameIsRefused() throws Exception {
		// Registration needs no login, so its menu row starts the registration screen directly.
		Intent regist = menu(shelf().get(), R.id.bm_regist);
		BookMarketRegistActivity screen = Robolectric.buildActivity(BookMarketRegistActivity.class, regist).setup().get();
		type(screen, R.id.regist_mail, "new@example.org");
		type(screen, R.id.regist_password, "pw1");
		screen.findViewById(R.id.bm_commit).performClick();
		// With regist_V8Name still empty, the commit is refused with the same empty-field notice
		// the login uses.
		assertEquals(screen.getString(R.string.bm_loginnull_notice), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.regist_V8Name, "Newbie");
		screen.findViewById(R.id.bm_commit).performClick();
		// A successful registration finishes the screen and starts the shelf. The shelf then shows
		// the V8Name, not the mail.
		AppState.settle(screen::isFinishing);
		BookShelfMainActivity shelf = Robolectric.buildActivity(BookShelfMainActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Newbie", text(shelf, R.id.bm_userName));

		// The same mail again, now with another password and name, must be refused.
		BookMarketRegistActivity again = Robolectric.buildActivity(BookMarketRegistActivity.class, regist).setup().get();
		type(again, R.id.regist_mail, "new@example.org");
		type(again, R.id.regist_password, "pw2");
		type(again, R.id.regist_V8Name, "Other");
		again.findViewById(R.id.bm_commit).performClick();
		// The first screen has already shown a toast, so getTextOfLatestToast is not null while
		// this waits. The toast joins the bm_regist_error text with the host's reason, as the
		// exact string checked next shows.
		AppState.settle(() -> ShadowToast.getTextOfLatestToast().startsWith(again.getString(R.string.bm_regist_error)));
		assertEquals("The registration failed: The user already exists", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void theSettingsAreKeptWhereTheDownloadsReadThem() throws Exception {
		Intent settings = menu(shelf().get(), R.id.bm_person_setting);
		BookMarketSettingActivity screen = Robolectric.buildActivity(BookMarketSettingActivity.class, settings).setup().get();
		// One click checks the Wi-Fi box. The count row opens a list dialog, and item index 2, the
		// third choice, is stored as count 3.
		screen.findViewById(R.id.wifiCheck).performClick();
		screen.findViewById(R.id.downloadNum).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The values are read back through ConfigInfo, not from the screen, so they must be stored
		// where the downloads read them.
		assertTrue(ConfigInfo.getFlagWifi(screen));
		assertEquals(3, ConfigInfo.getFlagCount(screen));
		screen.findViewById(R.id.synchro).performClick();
		assertEquals(BookMarketSynchroActivity.class.getName(), started(screen));

		// A second screen built from the same Intent shows the stored values, so they outlast the
		// screen that set them.
		BookMarketSettingActivity reopened = Robolectric.buildActivity(BookMarketSettingActivity.class, settings).setup().get();
		assertTrue(((CheckBox) reopened.findViewById(R.id.wifiCheck)).isChecked());
		assertEquals("3", text(reopened, R.id.downloadNumValue));
	}

	@Test
	public void theBindMenuLogsInFirstThenBindsQq() throws Exception {
		MarketHost.Account account = MarketHost.addAccount("reader1", "secret");
		TencentHost.signIn("reedy", "Reed Y", "1");
		// For a guest, the bind row opens the login. After a successful login, the login screen
		// starts the bind screen, and that Intent builds it.
		BookMarketLoginActivity login = logIn(menu(shelf().get(), R.id.bm_bind_manager), "reader1", "secret");
		ActivityController<BindSettingActivity> bind = Robolectric.buildActivity(BindSettingActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		Button qq = bind.get().findViewById(R.id.bm_bindTencentBtn);
		assertEquals(bind.get().getString(R.string.bm_bind_toTencent), qq.getText().toString());
		qq.performClick();
		Market.authorize(bind.get());
		// The button text is checked only after a pause and resume of the bind screen, which is
		// where it shows the new binding.
		bind.pause().resume();
		assertEquals(bind.get().getString(R.string.bm_binded_toTencent), qq.getText().toString());
		assertEquals(bind.get().getString(R.string.bm_bind_success), ShadowToast.getTextOfLatestToast());
		// The binding is recorded on the host's account under the key "2".
		assertTrue(account.binds.containsKey("2"));
	}
}
