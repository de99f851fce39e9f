/*
 * A LinearLayout that takes touch gestures away from its children when a press starts within 20
 * pixels of the screen's left edge, or while the shared MenuHorizontalScrollView.menuOut flag is
 * set.
 */
package com.Zaltero.bookmarket.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {

    /**
     * Last motion point X
     */
    private float lastMotionX = -1;

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
   

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastMotionX = (int) ev.getRawX();   //RawX 坐标不会受到偏移影响
        }
        // lastMotionX changes only on ACTION_DOWN and is cut to a whole pixel, so a press at raw x
        // 19.7 becomes 19 and is intercepted. While menuOut is true, every gesture is taken from
        // the children.
        return lastMotionX < 20 || MenuHorizontalScrollView.menuOut ? true : super.onInterceptTouchEvent(ev);
    }
   
}
