package com.Zaltero.bookmarket;

import android.app.Activity;

public class BookMarketMainActivity extends Activity {
	/** Whether the store page shows its home page; set by QuatetixWebView. */
	public static boolean isHomePage;

}
