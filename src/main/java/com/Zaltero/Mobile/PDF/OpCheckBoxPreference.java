/*
 * Check box preference that reads and writes its state through the option manager instead of its
 * own default storage. It picks one of three settings, Bezier curves, reflow mode or power saving,
 * by comparing its key with string resources. The box is set from the stored value when it is
 * built, and the store is updated after each click.
 */
package com.Zaltero.Mobile.PDF;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

public class OpCheckBoxPreference extends CheckBoxPreference	
{
	private OpManager mOpManager;
	private Context mContext;
	private String mKey;
	public OpCheckBoxPreference(Context context, AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
		mContext = context;
		mOpManager = OpManager.getOptionManager(mContext);
		// The key comes from the XML attributes, so it is available right after the super
		// constructor.
		mKey = this.getKey();

		if(mContext.getString(R.string.key_beziercurve).equals(mKey))
			super.setChecked(mOpManager.getBezierCurve());
		if(mContext.getString(R.string.key_reflow_model).equals(mKey))
			super.setChecked(mOpManager.getImageByReflow());
		if(mContext.getString(R.string.key_power_saving).equals(mKey))
			super.setChecked(mOpManager.getPowerSavingMode());
	}
	
	public OpCheckBoxPreference(Context context, AttributeSet attrs) 
	{
		this(context, attrs,android.R.attr.checkBoxPreferenceStyle);

	}

	public OpCheckBoxPreference(Context context) 
	{
		this(context, null);
	}
	
	@Override
	protected void onClick()
	{
		// super.onClick toggles the box first, so isChecked already holds the new value.
		super.onClick();
		if(mContext.getString(R.string.key_beziercurve).equals(mKey))
			mOpManager.setBezierCurve(super.isChecked());
		if(mContext.getString(R.string.key_reflow_model).equals(mKey))
		{
			mOpManager.setImageByReflow(super.isChecked());
			// The box is set again from the stored value, so it shows whatever the manager kept
			// even if that differs from the click.
			super.setChecked(mOpManager.getImageByReflow());
		}
		if(mContext.getString(R.string.key_power_saving).equals(mKey))
			mOpManager.setPowerSavingMode(super.isChecked());
	}
}
