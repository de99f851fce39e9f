/*
 * Shows and hides two indicator views ("lamps") to hint that horizontal content continues
 * off-screen. It registers itself as its own edge listener. The base class's left and right
 * transitions then show or hide the matching lamp. Each show posts a Runnable that hides both
 * lamps after DisplayTime. onMeasure resets the lamps through setLampInitState.
 */
package com.Zaltero.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ToolBarHorizontalScrollView extends BaseToolBarHorizontalScrollView implements HitLeaveEdgeListener{

    private View mLeftLamp = null;
    private View mRightLamp = null;
    /**
     * Delay in milliseconds passed to postDelayed before both lamps are hidden.
     */
    private final int DisplayTime = 3000;
    public ToolBarHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public ToolBarHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(); 
    }
    private void init(){
        setHitLeaveListener(this);
    }
    /**
     * Only stores the views; visibility is first applied at the next onMeasure.
     */
    public void setLamp(View left, View right){
        this.mLeftLamp = left;
        this.mRightLamp = right;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure can run many times, and each run shows the right lamp again and queues another
        // hide.
        setLampInitState();
    }
    /**
     * The left lamp is hidden only at scroll offset 0. The right lamp is always shown briefly,
     * even when the content fits.
     */
    public void setLampInitState(){
        if (mLeftLamp != null){
            if (getScrollX() == 0){
                mLeftLamp.setVisibility(View.GONE);
            }
        }
        if (mRightLamp != null){
            mRightLamp.setVisibility(View.VISIBLE);
            // Earlier posts of the same Runnable stay queued, so an older pending hide can fire
            // before DisplayTime has passed since this call.
            postDelayed(mHiddleRunnable,DisplayTime);
        }
    }
    /**
     * Hides both lamps whichever edge triggered the post.
     */
    private Runnable mHiddleRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (mLeftLamp != null){
                mLeftLamp.setVisibility(View.GONE);
            }
            if (mRightLamp != null){
                mRightLamp.setVisibility(View.GONE);
            }
    
        }
    };
    
    /**
     * The horizontal base class fires only left and right callbacks, so the vertical ones have no
     * work to do.
     */
    @Override
    public void HitTop() {
    
    }

    @Override
    public void LeaveTop() {
    
    }

    @Override
    public void HitBottom() {
    
    }

    @Override
    public void LeaveBottom() {
    
    }

    @Override
    public void HitLeft() {
        if (mLeftLamp != null){
            mLeftLamp.setVisibility(View.GONE);
        }
    }

    @Override
    public void LeaveLeft() {
        // Shows the lamp only briefly: the posted Runnable hides it again after DisplayTime.
        if (mLeftLamp != null){
            mLeftLamp.setVisibility(View.VISIBLE);
            postDelayed(mHiddleRunnable,DisplayTime);
        }
    }

    @Override
    public void HitRight() {
        // Reaching the right edge means there is nothing more to the right, so the hint is
        // removed.
        if (mRightLamp != null){
            mRightLamp.setVisibility(View.GONE);
        }
    }

    @Override
    public void LeaveRight() {
        if (mRightLamp != null){
            mRightLamp.setVisibility(View.VISIBLE);
            postDelayed(mHiddleRunnable,DisplayTime);
        }
    }
    
    

}
