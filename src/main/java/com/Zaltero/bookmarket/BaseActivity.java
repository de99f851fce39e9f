package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * Common base of the book market screens (MainGuideActivity, ScrollDemoActivity and its
 * subclasses): each closes on the exit broadcast that logout sends. Lifecycle methods stay
 * protected, as the subclasses declare them.
 */
public class BaseActivity extends Activity {
	private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("com.Zaltero.PDF.exit");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mExitReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mExitReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mExitReceiver);
		super.onDestroy();
	}
}
