/*
 * Declares option getters: three image values, brightness, highlight, note and pencil openness,
 * linked model, three boolean modes, and a method applying brightness to an Activity.
 */
package com.Zaltero.manager;

import android.app.Activity;

public interface IOptionManager {
	public int getImageFirst();
	
	public int getImageSecond();
	
	public int getImageThird();
	
	public int getBrightness();
	
	public int getHighlightOpenness();
	
	public int getNoteOpenness();
	
	public int getPencilOpenness();
	
	public int getLinkedModel();
	
	public boolean isBezierCurve();
	
	public boolean isPowerSavingModel();
	
	public boolean isReflowModel();
	
	public void setActionBrightness(Activity activity);
}
