package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.weibo.android.R;

/**
 * The first-run guide. Its pages turn with a fling, the dots mark the page shown, and the go
 * button on the last page goes on to the welcome screen, which registers the device and signs in.
 */
public class GuideActivity extends Activity {
	private ViewFlipper mPages;
	private LinearLayout mDots;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		mPages = (ViewFlipper) findViewById(R.id.view_pager);
		mDots = (LinearLayout) findViewById(R.id.ll);
		for (int page : new int[] { R.drawable.guide01, R.drawable.guide02 }) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageResource(page);
			mPages.addView(image);
		}
		View last = getLayoutInflater().inflate(R.layout.guide_go, mPages, false);
		last.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, BookWelcomeActivity.class));
				finish();
			}
		});
		mPages.addView(last);
		for (int i = 0; i < mPages.getChildCount(); i++) {
			ImageView dot = new ImageView(this);
			dot.setPadding(6, 0, 6, 0);
			mDots.addView(dot);
		}
		showDots();
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (velocityX < 0 && mPages.getDisplayedChild() < mPages.getChildCount() - 1) {
					mPages.showNext();
				} else if (velocityX > 0 && mPages.getDisplayedChild() > 0) {
					mPages.showPrevious();
				}
				showDots();
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/** The dot of the page shown is white, the others black. */
	private void showDots() {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			((ImageView) mDots.getChildAt(i)).setImageResource(
					i == mPages.getDisplayedChild() ? R.drawable.guide_dot_white : R.drawable.guide_dot_black);
		}
	}
}
