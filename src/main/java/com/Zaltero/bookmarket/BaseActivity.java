package com.Zaltero.bookmarket;

import android.app.Activity;

/**
 * Common base of the book market screens (MainGuideActivity, ScrollDemoActivity and its
 * subclasses). It adds nothing to Activity; lifecycle methods are left to the subclasses, which
 * declare them with their own (protected or public) access.
 */
public class BaseActivity extends Activity {

}
