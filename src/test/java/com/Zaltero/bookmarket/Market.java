package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.tecent.OauthAuthorizeWebViewActivity;
import com.Zaltero.bookmarket.tecent.TencentUser;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.SynchroUtil;
import com.weibo.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import standin.MarketHost;
import standin.MarketStart;
import standin.Start;

/**
 * What every market test starts from: the reader's state, the server stand-ins with no accounts,
 * the app installed on a phone with its IMEI, and no market state left by another test.
 */
public final class Market {
	public static void reset() throws Exception {
		AppState.reset();
		MarketHost.start();
		MarketHost.reset();
		Start.install(MarketStart.IMEI);
		set(BookMarketDBHelper.class, "mSQLiteDatabase", null);
		set(BookMarketDBHelper.class, "mDatabaseHelper", null);
		set(ScrollDemoActivity.class, "mDrawable", null);
		ScrollDemoActivity.isNeedRefreshAgain = false;
		BookShelfMainActivity.classid = -1;
		BookShelfMainActivity.classname = "";
		BookShelfMainActivity.mIsLoaded = false;
		HttpUtil.mResponseCode = null;
		HttpUtil.mBannerBooks = new ArrayList<ContentInfo>();
		HttpUtil.mWeiBoINFS = null;
		HttpUtil.mV8Name = null;
		BookMarketLoginActivity.mComeFrom = 0;
		BookMarketLoginActivity.mExtras = null;
		BookMarketShareActivity.mIsShareToSina = false;
		BookMarketShareActivity.mIsShareToQQ = false;
		BookMarketShare2Activity.mShareToTencent = false;
		BookMarketLoginActivity.mTencentUser = new TencentUser();
		BindSettingActivity.mIsBindToTencent = false;
		BindSettingActivity.mBindQQSuccess = false;
		RegistUserTool.mIsRegestOK = false;
		SynchroUtil.mRequestCode = null;
		SynchroUtil.mResponseCode = null;
		BookMarketMainActivity.isHomePage = false;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Logs name in as the app's login does: a token, userLogin, the saved account and its row. */
	public static MarketHost.Account login(Context context, String name, String password) throws Exception {
		MarketHost.Account account = MarketHost.addAccount(name, password);
		HttpUtil.getToken(context);
		BookMarketCommonTool tool = new BookMarketCommonTool(context);
		if (!tool.userLogin(name, password)) {
			throw new AssertionError("login refused");
		}
		tool.setUserInfo(name, password);
		BookMarketCommonTool.updateLoginDB(name, "", context);
		return account;
	}

	/**
	 * Waits for from to start the authorize page, opens it, loads the page the WebView was given
	 * from the Tencent stand-in and tells the WebView's client the page it led to has finished.
	 */
	public static OauthAuthorizeWebViewActivity authorize(Activity from) throws Exception {
		AppState.settle(() -> shadowOf(from).peekNextStartedActivity() != null);
		OauthAuthorizeWebViewActivity page = Robolectric.buildActivity(OauthAuthorizeWebViewActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		WebView web = page.findViewById(R.id.web);
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertEquals(200, authorize.getResponseCode());
		shadowOf(web).getWebViewClient().onPageFinished(web, authorize.getURL().toString());
		AppState.settle(page::isFinishing);
		return page;
	}

	/** Opens the shelf as the menu does, and runs it until its list is loaded. */
	public static BookShelfMainActivity shelf() throws InterruptedException {
		BookShelfMainActivity shelf = Robolectric.buildActivity(BookShelfMainActivity.class).setup().get();
		AppState.settle(() -> books(shelf).getAdapter() != null);
		return shelf;
	}

	/** The shelf's list of books. */
	public static ListView books(Activity shelf) {
		return shelf.findViewById(R.id.bm_bookshelf_books);
	}

	/** The market's preferences. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
	}
}
