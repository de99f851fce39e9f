/*
 * Extends ScrollView so that it reports when the content reaches or moves away from its top and
 * bottom edges. Each scroll change runs HitCheckFunction, which measures the gap above the view
 * and the gap below the last child. It notifies the HitLeaveEdgeListener only when an edge's
 * touching state changes. The flags start as touching the top and not touching the bottom.
 */
package com.Zaltero.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BaseToolBarScrollView extends ScrollView{
    
    /**
     * A gap above this value counts as leaving an edge, and zero or less counts as hitting it.
     */
    private final int IDoNotthinkJustZeroMeansWeHitEdgesItIsDetectedByThisValue = 0;
    private HitLeaveEdgeListener mHitListener = null;
    /**
     * Initial true matches scrollY 0, so the first downward scroll produces LeaveTop.
     */
    private boolean mHittingTop = true;
    private boolean mHittingBottom = false;
    public BaseToolBarScrollView(Context context) {
        super(context);
    }

    public BaseToolBarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseToolBarScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHitLeaveListener(HitLeaveEdgeListener listener){
        mHitListener = listener;
    }
    
    @Override    
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop){
        // getScrollY already reflects the new position when this runs.
        HitCheckFunction();
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }
    
    private void HitCheckFunction(){
        int N = this.getChildCount();
        rs:if (N > 0){
            View v = this.getChildAt(N-1);
            // Content no taller than the view cannot scroll, so no callbacks fire.
            boolean canDisplayAll = (v.getBottom() <= this.getHeight()) ? true : false;
            if (canDisplayAll){
                break rs;
            }
            // Example: child bottom 1200, height 400, scrollY 800 gives 0, which is HitBottom;
            // scrollY 700 gives 100, which is LeaveBottom.
            int bottomDis = v.getBottom()-(this.getHeight()+this.getScrollY());
            if (bottomDis > IDoNotthinkJustZeroMeansWeHitEdgesItIsDetectedByThisValue){
                // Notifies only on a change from touching to not touching, not on every scroll
                // step.
                if (mHittingBottom && mHitListener != null){
                    mHitListener.LeaveBottom();
                }
                mHittingBottom = false;
            }else{
                if (!mHittingBottom && mHitListener != null){
                    mHitListener.HitBottom();
                }
                mHittingBottom = true;
            }
            v = this.getChildAt(0);
            // The top gap equals the scroll offset, since content starts at y 0.
            int topDis = this.getScrollY();
            if (topDis > IDoNotthinkJustZeroMeansWeHitEdgesItIsDetectedByThisValue){
                if (mHittingTop && mHitListener != null){
                    mHitListener.LeaveTop();
                }
                mHittingTop = false;
            }else{
                if (!mHittingTop && mHitListener != null){
                    mHitListener.HitTop();
                }
                mHittingTop = true;
            }
        }
    }
}
