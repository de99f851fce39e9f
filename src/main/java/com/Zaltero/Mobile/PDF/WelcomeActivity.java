/*
 * Starts a background download of the update file, then either goes straight to ActHomepage or,
 * when launched with the mustshow extra set to true, shows the welcome gallery. The download
 * reports its progress only through the static NetLoaderHelper.mUpdatetFileState. On a
 * configuration change while the gallery is showing, the adapter is rebuilt and the selected page
 * restored.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.weibo.android.R;

import java.io.IOException;

public class WelcomeActivity extends Activity {
	private OnePerFlingGalley mWelcomeView;
	private WelcomeAdapter mWelcomeAdapter = null;
	private boolean assignshow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomelayout);
		mWelcomeView = (OnePerFlingGalley) findViewById(R.id.welcome_galley);
		// Started before the branch below, so the download runs even when this activity finishes
		// at once.
		downloadUpdateInformation();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			assignshow  = extras.getBoolean("mustshow");
		}
		
		if(!assignshow)
		{
			SharedPreferences settings = getSharedPreferences("fuckWelcome", Context.MODE_PRIVATE);
			boolean fuckWelcomeShowed = settings.getBoolean("fuckWelcomeShowed", false);
			
	    	// fuckWelcome ignores both flags and calls gotoReader, so this branch always leaves
	    	// for ActHomepage.
	    	fuckWelcome(!fuckWelcomeShowed, !fuckWelcomeShowed);
		}
		else
		{
			mWelcomeAdapter = new WelcomeAdapter(this);
			mWelcomeView.setAdapter(mWelcomeAdapter);
		}
	}

    private void haveSeenWelcome() 
    {
		SharedPreferences settings = WelcomeActivity.this.getSharedPreferences("fuckWelcome", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("fuckWelcomeShowed", true);
		editor.commit();
    }
    
	private void fuckWelcome(boolean needShow, boolean needJustShown) {
		gotoReader();
	}
	
	private void gotoReader()
	{
		Intent intent = new Intent();
		intent.setClass(this, ActHomepage.class);
		startActivity(intent);
		
		// Finishing removes this activity from the back stack, so Back from the homepage does not
		// return here.
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SharedPreferences settings = getSharedPreferences("fuckWelcome", Context.MODE_PRIVATE);
		boolean fuckWelcomeShowed = settings.getBoolean("fuckWelcomeShowed", false);
		
		if (assignshow || !fuckWelcomeShowed)
		{
			// The position is read before the adapter is replaced so the same page can be
			// reselected; the old adapter's cache is released first.
			int position = mWelcomeView.getSelectedItemPosition();
			mWelcomeView = (OnePerFlingGalley) findViewById(R.id.welcome_galley);
			if (null != mWelcomeAdapter) {
				mWelcomeAdapter.ReleaseCache();
			}
			mWelcomeAdapter = new WelcomeAdapter(this);
			mWelcomeView.setAdapter(mWelcomeAdapter);
			mWelcomeView.setSelection(position);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	// state: 0 loading, 1 complete, -1 error
	private void downloadUpdateInformation() {
		// Set on the calling thread before the worker starts, so anything reading the state right
		// after this sees loading rather than a stale result.
		NetLoaderHelper.mUpdatetFileState = 0;
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				NetLoaderHelper helper = NetLoaderHelper.CreateHelperHandler(getApplication());
				try {
					helper.LoadFileByRelativePath(NetLoaderHelper.getUpdateUrl(), false);
					// Reached only when loading returned without an exception; either caught
					// exception records -1 instead.
					NetLoaderHelper.mUpdatetFileState = 1;
				} catch (IOException e) {
					NetLoaderHelper.mUpdatetFileState = -1;
				} catch (ErrorException e) {
					NetLoaderHelper.mUpdatetFileState = -1;
				}
			}}).start();
	}
}
