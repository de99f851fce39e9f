/*
 * Callbacks for loading a page bitmap through an FEMBBitmapHelper.
 */
package com.Zaltero.Mobile.PDF;

public interface BitmapLoadCallBack {
	boolean CanDrawBitmapNow(FEMBBitmapHelper render);
	void startLoadInform();
	void informComplete();
	void BitmapDataLoaded(FEMBBitmapHelper renderparams);
	void LoadBitmapOccurError(final String e);
}
