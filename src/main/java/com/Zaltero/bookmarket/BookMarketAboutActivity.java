/*
 * About screen showing the app name followed by the installed version name, laid out as a sliding
 * pane of the scroll menu container. The return button slides the menu back rather than finishing
 * the activity.
 */
package com.Zaltero.bookmarket;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.weibo.android.R;

//关于
public class BookMarketAboutActivity extends ScrollDemoActivity {
	private Button mReturnBtn;
	private View mAboutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityState = BOOK_ABOUT;
		mAboutView = mInflater.inflate(R.layout.bm_about, null);
		mReturnBtn = (Button) mAboutView.findViewById(R.id.bm_about_return);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollView.clickMenuBtn();
			}
		});
		// If the package lookup fails, the error is only logged and the text view keeps its layout
		// text.
		try {
			((TextView) mAboutView.findViewById(R.id.bm_about_versontop)).setText(getString(R.string.app_name) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		View mLeftView = new View(this);
		mLeftView.setBackgroundColor(Color.TRANSPARENT);
		// The transparent left view is the menu strip, and the about view is the pane that slides
		// over it.
		mChildren = new View[] { mLeftView, mAboutView };
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mReturnBtn));
		mScrollView.setMenuBtn(mReturnBtn);
	}
}
