package com.Zaltero.bookmarket;

import android.content.Context;
import android.content.SharedPreferences;

import com.Zaltero.AppState;
import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.util.HttpUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
		BookMarketMainActivity.isHomePage = false;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The market's preferences. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
	}
}
