package com.Zaltero.bookmarket;

import android.app.Activity;

import com.Zaltero.bookmarket.tecent.TencentUser;

public class BookMarketLoginActivity extends Activity {
	/** Where the login was started from ("comefrom" extra); RegistUserTool routes by it. */
	public static int mComeFrom;
	/** The Tencent account being authorised; the tecent classes read and fill its fields. */
	public static TencentUser mTencentUser = new TencentUser();

}
