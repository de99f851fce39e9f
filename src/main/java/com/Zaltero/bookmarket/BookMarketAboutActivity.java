package com.Zaltero.bookmarket;

import android.app.Activity;

public class BookMarketAboutActivity extends Activity {

}
