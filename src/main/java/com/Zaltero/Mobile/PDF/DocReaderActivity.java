package com.Zaltero.Mobile.PDF;

import android.app.Activity;

import com.Zaltero.Native.Rectangle;

/**
 * The reader screen: opens a document through ZalteroApplication and draws it on a
 * DocReaderSurfaceView.
 */
public class DocReaderActivity extends Activity {
	public static int mScreenWidth;
	public static int mScreenHeight;
	int mSearchTargetPageIndex = -1;

	private ZalteroApplication getZalteroApplication() {
		return (ZalteroApplication) getApplication();
	}

	boolean needDrawLink() {
		ZalteroApplication fapp = getZalteroApplication();
		return fapp.g_HandleLink && fapp.g_LinkDrawUserFace;
	}

	boolean getReflowState() {
		return getZalteroApplication().getReflowState();
	}

	int _CallDrawCurrentState(float scale, int scaleX, int scaleY, int dir) {
		return 0;
	}

	Rectangle GetPageBackGroundRect(int pageIndex) {
		return null;
	}

	Rectangle GetDirtyRectWithFBitmapHelperWithActivityState(FEMBBitmapHelper helper) {
		return null;
	}

	FEMBBitmapHelper getCurrentPageThumbnailHelper() {
		return getZalteroApplication().mThumbnailHelper;
	}

	void surfaceChangedAction() {
	}
}
