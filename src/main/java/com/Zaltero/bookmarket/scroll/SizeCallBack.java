/*
 * Callback contract: a no-argument layout hook and a getViewSize method.
 */
package com.Zaltero.bookmarket.scroll;

public interface SizeCallBack {
	void onGlobalLayout(); // 计算子布局宽高，放回菜单View中的背大小

	void getViewSize(int l, int t, int oldl, int[] oldt);
}
