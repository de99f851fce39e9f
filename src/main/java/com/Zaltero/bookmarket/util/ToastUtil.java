package com.Zaltero.bookmarket.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short messages through one Toast per owner: a new message replaces the one on screen
 * instead of queueing behind it. Calls from other threads are posted to the main looper.
 * Owners call cancelToast() in onDestroy.
 */
public class ToastUtil {
	private Context mContext;
	private Toast mToast;
	private Handler mMainHandler;

	public ToastUtil(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	public void showToast(int resId) {
		showToast(mContext.getString(resId));
	}

	public void showToast(final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
				mToast.show();
			}
		});
	}

	public void cancelToast() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
			}
		});
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mMainHandler.post(r);
		}
	}
}
