package com.Zaltero.bookmarket;

import android.app.Activity;

public class GuideActivity extends Activity {

}
