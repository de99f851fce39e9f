/*
 * Shows the option screen from a preference XML and applies the stored brightness to this
 * activity, both on creation and again on restart. When the back key is pressed, it reads every
 * stored option from the option manager into fields on the application object before the activity
 * handles the key as usual. Options changed here are therefore pushed to the application only on
 * the back key, not on other ways of leaving the screen.
 */
package com.Zaltero.Mobile.PDF;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.Zaltero.manager.IOptionManager;
import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

public class ActOptionEx extends PreferenceActivity
{
	/**
	 * Created once in onCreate and reused by onRestart and setOptions, which both assume it is
	 * already set.
	 */
	private IOptionManager mIOption = null;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if(this.mIOption == null)
        	this.mIOption = OpManager.getOptionManager(this);
        // Brightness is applied before the preferences load, so the screen opens at the stored
        // level.
        this.mIOption.setActionBrightness(this);
        addPreferencesFromResource(R.xml.option);
    }
	@Override
	protected void onRestart()
	{
		// Applied again on restart because the stored brightness may have changed while another
		// screen was in front.
		this.mIOption.setActionBrightness(this);
		super.onRestart();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	switch(keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
    			// Runs before super.onKeyDown so the options reach the application before the
    			// default back handling.
    			setOptions();
    			break;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() 
    { 
    	super.onStop(); 
    }
    
	private void setOptions()
	{
		// The cast assumes the manifest names this application class; any other class makes it
		// throw ClassCastException.
		ZalteroApplication fapp = (ZalteroApplication)getApplication();
		
		int first = this.mIOption.getImageFirst();
		int mfirst = this.mIOption.getImageSecond();
		int burman = this.mIOption.getImageThird();
		int brightness = this.mIOption.getBrightness();
		int pencil_openness = this.mIOption.getPencilOpenness();
		int highlight_openness = this.mIOption.getHighlightOpenness();
		int note_openness = this.mIOption.getNoteOpenness();

		fapp.g_AnnotPencil_ColorFirst = first;
		fapp.g_AnnotPencil_ColorSecond = mfirst;
		fapp.g_AnnotPencil_ColorThird = burman;
		
		fapp.g_BrightNess = brightness;
		
		fapp.g_AnnotPencil_Opacity = pencil_openness;
		fapp.g_AnnotHighlight_Opacity = highlight_openness;
		fapp.g_AnnotNote_Opacity = note_openness;
		
		boolean isImageByReflow = this.mIOption.isReflowModel();
		// Booleans are stored on the application as int flags, 1 for true and 0 for false.
		if(isImageByReflow)
			fapp.g_ReflowFlags = 1;
		else
			fapp.g_ReflowFlags = 0;
		
		
		int linkState = mIOption.getLinkedModel();
		fapp.setLinkMode(linkState);
		
		boolean isBezierCurve = mIOption.isBezierCurve();
		if(isBezierCurve)
			fapp.g_AnnotPencilUsebezier = 1;
		else
			fapp.g_AnnotPencilUsebezier = 0;
		
		boolean isPowerSavingMode = mIOption.isPowerSavingModel();
		fapp.SetSavingMode(isPowerSavingMode);
	}
	
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
    	String mPrfKey = preferenceScreen.getKey();

    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
