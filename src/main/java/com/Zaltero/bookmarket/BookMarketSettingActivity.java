package com.Zaltero.bookmarket;

import android.app.Activity;

public class BookMarketSettingActivity extends Activity {

}
