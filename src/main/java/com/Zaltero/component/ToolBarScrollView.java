/*
 * Vertical counterpart of the horizontal toolbar view: top and bottom lamps signal that content
 * continues beyond the visible area. The view listens to its own base-class edge transitions.
 * Leaving an edge shows that edge's lamp, and hitting it hides the lamp. A delayed Runnable hides
 * both lamps DisplayTime milliseconds after each show. Each lamp change in the callbacks also
 * passes a message to ZalteroApplication.vf.
 */
package com.Zaltero.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.Zaltero.Mobile.PDF.ZalteroApplication;

public class ToolBarScrollView extends BaseToolBarScrollView implements HitLeaveEdgeListener{

    private View mTopLamp = null;
    private View mBottomLamp = null;
    private final int DisplayTime = 3000;
    public ToolBarScrollView(Context context) {
        super(context);
        init();
    }

    public ToolBarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolBarScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(); 
    }
    private void init(){
        setHitLeaveListener(this);
    }
    /**
     * Applies the initial lamp state at once, as well as at every later onMeasure.
     */
    public void setLamp(View top, View bottom){
        this.mTopLamp = top;
        this.mBottomLamp = bottom;
        setLampInitState();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	setLampInitState();
    }
    /**
     * The top lamp is hidden only when scrollY is 0; the bottom lamp is shown and then hidden
     * after the delay.
     */
    public void setLampInitState(){
        if (mTopLamp != null){
            if (getScrollY() == 0){
                mTopLamp.setVisibility(View.GONE);
            }
        }
        if (mBottomLamp != null){
            mBottomLamp.setVisibility(View.VISIBLE);
            // Each call queues another hide without removing ones already pending.
            postDelayed(mHiddleRunnable,DisplayTime);
        }
    }
    
    /**
     * Clears both lamps together, regardless of which edge scheduled it.
     */
    private Runnable mHiddleRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (mTopLamp != null){
                mTopLamp.setVisibility(View.GONE);
            }
            if (mBottomLamp != null){
                mBottomLamp.setVisibility(View.GONE);
            }
    
        }
    };
    @Override
    public void HitTop() {
        if (mTopLamp != null){
        	ZalteroApplication.vf("i am going to HitTop");
            mTopLamp.setVisibility(View.GONE);
        }
    }

    @Override
    public void LeaveTop() {
        // Null lamps make these callbacks do nothing, so setLamp must be called for any visible
        // effect.
        if (mTopLamp != null){
        	ZalteroApplication.vf("i am going to LeaveTop");
            mTopLamp.setVisibility(View.VISIBLE);
            postDelayed(mHiddleRunnable,DisplayTime);
        }
    }

    @Override
    public void HitBottom() {
        if (mBottomLamp != null){
        	ZalteroApplication.vf("i am going to HitBottom");
            mBottomLamp.setVisibility(View.GONE);
        }
    }

    @Override
    public void LeaveBottom() {
        if (mBottomLamp != null){
        	ZalteroApplication.vf("i am going to LeaveBottom");
            mBottomLamp.setVisibility(View.VISIBLE);
            postDelayed(mHiddleRunnable,DisplayTime);
        }
    }

    /**
     * Horizontal callbacks stay empty because the vertical base class never fires them.
     */
    @Override
    public void HitLeft() {
    
    }

    @Override
    public void LeaveLeft() {
    
    }

    @Override
    public void HitRight() {
    
    }

    @Override
    public void LeaveRight() {
    
    }
    
    

}
