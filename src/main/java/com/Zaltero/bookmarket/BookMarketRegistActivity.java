package com.Zaltero.bookmarket;

import android.app.Activity;

public class BookMarketRegistActivity extends Activity {

}
