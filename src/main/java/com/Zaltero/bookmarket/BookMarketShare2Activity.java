package com.Zaltero.bookmarket;

import android.app.Activity;

public class BookMarketShare2Activity extends Activity {
	/** True while sharing to Tencent weibo is in progress. */
	public static boolean mShareToTencent;

}
