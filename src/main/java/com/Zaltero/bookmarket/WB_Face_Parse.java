package com.Zaltero.bookmarket;

import android.content.Context;
import android.widget.EditText;

/**
 * Emoticon picker of the share screen.
 */
public class WB_Face_Parse {
	private Context mContext;

	public WB_Face_Parse(Context context) {
		mContext = context;
	}

	/**
	 * Opens the emoticon window for editText; text is the screen's title text.
	 */
	public void initFaceWindow(EditText editText, String text) {
	}
}
