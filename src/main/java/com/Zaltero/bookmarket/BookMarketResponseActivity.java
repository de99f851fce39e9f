/*
 * Shows the feedback screen inside the sliding-menu frame of ScrollDemoActivity and routes each
 * tap. onCreate inflates the layout, looks up the buttons, then binds one listener class to all of
 * them. The inflated view sits beside a transparent placeholder in the scroll view, with the
 * person button as the menu button. Each of the four category buttons opens
 * BookMarketResponseDetailActivity, passing its own label as responsename.
 */
package com.Zaltero.bookmarket;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.weibo.android.R;

//用户反馈

public class BookMarketResponseActivity extends ScrollDemoActivity {
	private Button mPersonBtn, mSquareBtn;
	private View mResponseView;
	/**
	 * Category labels carry three leading spaces, which the detail screen trims before use.
	 */
	private String mJiemianbumeiguan = "   界面不美观";
	private String mCaozuobufangbian = "   操作不方便";
	private String mGgongnengyouhua = "   功能优化建议";
	private String mGongnengbug = "   功能bug建议";
	private Button mJiemian, mCaozuo, mGongnengYouhua, mGongnengBug;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityState = 19;
		// The view must be inflated before initView, which finds every button inside it. initView
		// must run before bindOnClickListeners, which would otherwise get null buttons.
		mResponseView = mInflater.inflate(R.layout.bm_response, null);
		initView();
		bindOnClickListeners();
		// The first child slot gets an empty transparent View, while the feedback view is the
		// second child.
		View mLeftView = new View(this);
		mLeftView.setBackgroundColor(Color.TRANSPARENT);
		mChildren = new View[] { mLeftView, mResponseView };
		// 初始化slidingmenu
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mPersonBtn));
		// The person button both sizes the menu through SizeCallBackForMenu and is registered as
		// its toggle button.
		mScrollView.setMenuBtn(mPersonBtn);
	}

	private void initView() {
		mPersonBtn = (Button) mResponseView
				.findViewById(R.id.bm_response_person);
		mSquareBtn = (Button) mResponseView
				.findViewById(R.id.bm_response_square);
		mJiemian = (Button) mResponseView.findViewById(R.id.jiemianbumeiguan);
		mJiemian.setText(mJiemianbumeiguan);
		mCaozuo = (Button) mResponseView.findViewById(R.id.caozuobufangbian);
		mCaozuo.setText(mCaozuobufangbian);
		mGongnengYouhua = (Button) mResponseView
				.findViewById(R.id.gongnengyouhua);
		mGongnengYouhua.setText(mGgongnengyouhua);
		mGongnengBug = (Button) mResponseView.findViewById(R.id.gongnengbug);
		mGongnengBug.setText(mGongnengbug);
	}

	private void bindOnClickListeners() {
		// A separate listener instance per button behaves the same as one shared instance, because
		// the listener keeps no state and dispatches on the view id.
		mPersonBtn.setOnClickListener(new BookMarketResponseClickListener());
		mSquareBtn.setOnClickListener(new BookMarketResponseClickListener());
		mJiemian.setOnClickListener(new BookMarketResponseClickListener());
		mCaozuo.setOnClickListener(new BookMarketResponseClickListener());
		mGongnengYouhua.setOnClickListener(new BookMarketResponseClickListener());
		mGongnengBug.setOnClickListener(new BookMarketResponseClickListener());
	}

	private class BookMarketResponseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The Intent is built up front but used only by the four category cases.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.bm_response_person:
				// The person button toggles the sliding menu rather than starting an activity.
				mScrollView.clickMenuBtn();
				break;
			case R.id.bm_response_square:
				bookMarketClickListener(BookMarketResponseActivity.this);
				break;
			case R.id.jiemianbumeiguan:
				// The label text, leading spaces included, becomes the prefilled start of the
				// feedback text on the detail screen.
				intent.putExtra("responsename", mJiemian.getText());
				intent.setClass(BookMarketResponseActivity.this,
						BookMarketResponseDetailActivity.class);
				startActivity(intent);
				break;
			case R.id.caozuobufangbian:
				intent.putExtra("responsename", mCaozuo.getText());
				intent.setClass(BookMarketResponseActivity.this,
						BookMarketResponseDetailActivity.class);
				startActivity(intent);
				break;
			case R.id.gongnengyouhua:
				intent.putExtra("responsename", mGongnengYouhua.getText());
				intent.setClass(BookMarketResponseActivity.this,
						BookMarketResponseDetailActivity.class);
				startActivity(intent);
				break;
			case R.id.gongnengbug:
				intent.putExtra("responsename", mGongnengBug.getText());
				intent.setClass(BookMarketResponseActivity.this,
						BookMarketResponseDetailActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}

	}

}
