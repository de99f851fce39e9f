/*
 * Extends HorizontalScrollView so that it reports when the content reaches or moves away from its
 * left and right edges. On each scroll change, HitCheckFunction compares the scroll offset with
 * the left edge and with the last child's right edge. It calls the registered HitLeaveEdgeListener
 * only when an edge's state flips between touching and not touching. Two flags keep the last known
 * state of each edge.
 */
package com.Zaltero.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class BaseToolBarHorizontalScrollView extends HorizontalScrollView{

    /**
     * Gap threshold: a gap above this value means the edge has been left, and zero or less means
     * it is being touched.
     */
    private final int IDoNotthinkJustZeroMeansWeHitEdgesItIsDetectedByThisValue = 0;
    private HitLeaveEdgeListener mHitListener = null;
    /**
     * Starts as touching the left edge, matching a scroll offset of 0, so the first scroll
     * rightward reports LeaveLeft without any earlier HitLeft.
     */
    private boolean mHittingLeft = true;
    private boolean mHittingRight = false;

    public BaseToolBarHorizontalScrollView(Context context) {
        super(context);
    }

    public BaseToolBarHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseToolBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHitLeaveListener(HitLeaveEdgeListener listener){
        mHitListener = listener;
    }
    
    @Override    
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop){
        // Runs before the superclass call, but getScrollX already holds the new offset at this
        // point.
        HitCheckFunction();
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }
    
    private void HitCheckFunction(){
        int N = this.getChildCount();
        rs:if (N > 0){
            View v = this.getChildAt(N-1);
            // When the last child fits inside the width, no edge can be left, so no callbacks fire
            // and the flags keep their values.
            boolean canDisplayAll = (v.getRight() <= this.getWidth()) ? true : false;
            if (canDisplayAll){
                break rs;
            }
            // Example: child right 800, width 300, scrollX 500 gives 0, which is HitRight; scrollX
            // 450 gives 50, which is LeaveRight.
            int rightDis = v.getRight()-(this.getWidth()+this.getScrollX());
            if (rightDis > IDoNotthinkJustZeroMeansWeHitEdgesItIsDetectedByThisValue){
                // The flag check makes the callback fire once per transition, not on every scroll
                // step.
                if (mHittingRight && mHitListener != null){
                    mHitListener.LeaveRight();
                }
                mHittingRight = false;
            }else{
                if (!mHittingRight && mHitListener != null){
                    mHitListener.HitRight();
                }
                mHittingRight = true;
            }
            v = this.getChildAt(0);
            // The left gap is just the scroll offset, because content starts at x 0.
            int leftDis = this.getScrollX();
            if (leftDis > IDoNotthinkJustZeroMeansWeHitEdgesItIsDetectedByThisValue){
                if (mHittingLeft && mHitListener != null){
                    mHitListener.LeaveLeft();
                }
                mHittingLeft = false;
            }else{
                if (!mHittingLeft && mHitListener != null){
                    mHitListener.HitLeft();
                }
                mHittingLeft = true;
            }
        }
    }
}
