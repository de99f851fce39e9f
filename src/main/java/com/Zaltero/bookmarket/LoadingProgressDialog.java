/*
 * ProgressDialog whose onKeyDown returns true for every key, marking each press handled so the
 * dialog's default key handling never runs.
 */
package com.Zaltero.bookmarket;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * 继承{@link ProgressDialog}，主要是为了消除onKeyDown
 */
public class LoadingProgressDialog extends ProgressDialog {

	public LoadingProgressDialog(Context context) {
		super(context);
		
	}

	// 吞掉所有按键事件，对话框不会被按键关闭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return true;
	
	}
}
