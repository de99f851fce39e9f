/*
 * Supplies child sizes for a horizontal sliding layout: each child keeps the height it is offered,
 * and every child except index 1 is made narrower by 80 density-scaled pixels.
 */
package com.Zaltero.bookmarket.scroll;

import android.widget.Button;

/**
 * 计算子view的大小。
 *从左到右第0个 为第一个子view，
 * 即侧滑菜单页，
 * */
public class SizeCallBackForMenu implements SizeCallBack {
	private Button menu;
	private float mDensity;
	public SizeCallBackForMenu(Button menu,float density) { 
		this.menu = menu;
		mDensity = density;
	}
	public SizeCallBackForMenu(Button menu) { 
		this.menu = menu;
		// Takes whatever value the static ScrollDemoActivity.mDensity holds when this object is
		// built; later changes to that field are not seen.
		setmDensity(ScrollDemoActivity.mDensity);
		
	}

	@Override
	public void onGlobalLayout() {
	}

	@Override
	public void getViewSize(int idx, int w, int h, int[] dims) {
		dims[0] = w;
		dims[1] = h;

		// Example: width 720 at density 2.0 gives 720 - 80 * 2.0 = 560 for every child but index
		// 1, which keeps the full 720.
		if (idx != 1) {
			dims[0] = (int) (w - 80 * mDensity);
		}

	}
	
	public float getmDensity() {
		return mDensity;
	}
	public void setmDensity(float mDensity) {
		this.mDensity = mDensity;
	}
   
}
