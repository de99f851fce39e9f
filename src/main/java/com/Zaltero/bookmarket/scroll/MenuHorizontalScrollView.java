package com.Zaltero.bookmarket.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Sliding menu container of menu_scroll_view. The menu itself lies under this view; this view
 * holds the children given to initViews side by side: child 0 is a transparent spacer as wide as
 * the menu, child 1 the screen's content. Scrolled to the spacer's width the content covers the
 * screen (menu in); scrolled to 0 the content slides right and the menu shows through the spacer
 * (menu out).
 */
public class MenuHorizontalScrollView extends HorizontalScrollView {

	/** True while the menu of the screen in front is out. Read by SlidingLinearLayout. */
	public static boolean menuOut = false;

	private boolean mIsMenuOut = false;
	private View[] mChildren;
	private SizeCallBack mSizeCallBack;
	private ListView mListView;
	private Button mMenuBtn;
	private int mMenuWidth = 0;	// width of the spacer = scroll position with the menu in
	private float mDownX;
	private boolean mIsMoved;
	private int mTouchSlop;

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * As initViews(View[], SizeCallBack); listView is the content's main list, whose fling is
	 * stopped when the menu slides out.
	 */
	public void initViews(View[] children, SizeCallBack sizeCallBack, ListView listView) {
		mListView = listView;
		initViews(children, sizeCallBack);
	}

	/**
	 * Puts the children side by side. Once this view has its size, each child gets the size
	 * sizeCallBack.getViewSize reports for it, and the view starts with the menu in.
	 */
	public void initViews(View[] children, SizeCallBack sizeCallBack) {
		mChildren = children;
		mSizeCallBack = sizeCallBack;
		setMenuOut(false);

		LinearLayout parent;
		if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
			parent = (LinearLayout) getChildAt(0);
			parent.removeAllViews();
		} else {
			removeAllViews();
			parent = new LinearLayout(getContext());
			addView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		parent.setOrientation(LinearLayout.HORIZONTAL);
		for (View child : children) {
			child.setVisibility(View.INVISIBLE);
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new MenuOnGlobalLayoutListener());
	}

	private class MenuOnGlobalLayoutListener implements OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			if (w == 0 || h == 0) {
				return;	// not laid out yet, wait for the next pass
			}
			getViewTreeObserver().removeOnGlobalLayoutListener(this);
			mSizeCallBack.onGlobalLayout();
			int[] dims = new int[2];
			for (int i = 0; i < mChildren.length; i++) {
				mSizeCallBack.getViewSize(i, w, h, dims);
				ViewGroup.LayoutParams lp = mChildren[i].getLayoutParams();
				lp.width = dims[0];
				lp.height = dims[1];
				mChildren[i].setLayoutParams(lp);
				mChildren[i].setVisibility(View.VISIBLE);
				if (i == 0) {
					mMenuWidth = dims[0];
				}
			}
			post(new Runnable() {
				@Override
				public void run() {
					scrollTo(mIsMenuOut ? 0 : mMenuWidth, 0);
				}
			});
		}
	}

	/** Records the button that toggles the menu; the screens bind its click themselves. */
	public void setMenuBtn(Button menuBtn) {
		mMenuBtn = menuBtn;
	}

	/** Slides the menu out if it is in, and in if it is out. */
	public void clickMenuBtn() {
		setMenuOut(!mIsMenuOut);
		smoothScrollTo(mIsMenuOut ? 0 : mMenuWidth, 0);
	}

	/**
	 * Toggle used right after the search box lost focus and the soft keyboard was hidden: the
	 * slide is posted so it runs after the layout change the keyboard causes. With false the
	 * menu keeps its state and only the scroll position is put back to match it.
	 */
	public void clickMenuBtnToSelectEt(final boolean toggle) {
		post(new Runnable() {
			@Override
			public void run() {
				if (toggle) {
					clickMenuBtn();
				} else {
					smoothScrollTo(mIsMenuOut ? 0 : mMenuWidth, 0);
				}
			}
		});
	}

	/** True while the menu is out. */
	public boolean getMenuState() {
		return mIsMenuOut;
	}

	private void setMenuOut(boolean out) {
		mIsMenuOut = out;
		menuOut = out;
		if (out && mListView != null) {
			mListView.smoothScrollBy(0, 0);	// stops a running fling
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			menuOut = mIsMenuOut;	// the static follows the screen in front
		}
	}

	/** Touches on the spacer while the menu is out belong to the menu lying below. */
	private boolean isOnMenu(MotionEvent ev) {
		return mIsMenuOut && ev.getX() < mMenuWidth - getScrollX();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnMenu(ev)) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * With the menu in, the content keeps its touches (a drag from the left edge reaches
	 * onTouchEvent through SlidingLinearLayout). With the menu out, touches on the content are
	 * taken here: a tap slides the menu in, a drag moves it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mIsMenuOut;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mIsMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mIsMoved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(ev);
			if (!mIsMoved && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				if (mIsMenuOut) {
					clickMenuBtn();
				} else {
					smoothScrollTo(mMenuWidth, 0);
				}
			} else {
				// after a drag the menu snaps to the nearer side
				setMenuOut(getScrollX() < mMenuWidth / 2);
				smoothScrollTo(mIsMenuOut ? 0 : mMenuWidth, 0);
			}
			return true;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
