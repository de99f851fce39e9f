package com.Zaltero.bookmarket;

import android.app.Activity;

public class BindSettingActivity extends Activity {
	/** True while binding the account to Tencent weibo is in progress. */
	public static boolean mIsBindToTencent;
	/** Set when the Tencent (QQ) binding succeeded. */
	public static boolean mBindQQSuccess;

}
