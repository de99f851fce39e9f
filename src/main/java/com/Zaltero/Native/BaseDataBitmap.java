/*
 * Abstract bitmap that keeps a Java int[] (mRgbData) beside the native address, so pixels are read
 * into the object itself rather than into a caller's array.
 */
package com.Zaltero.Native;

import com.Zaltero.Mobile.PDF.FEMBBitmapHelper;

public abstract class BaseDataBitmap
{
	public int[] mRgbData = null;
	protected int mBitmapAddress = 0;
	private FEMBBitmapHelper mBitmapMessage = null;

	/**
	 * The first message is copied into a new helper; later ones overwrite that same instance
	 * through CopyData.
	 */
	public void setBitmapMessage(FEMBBitmapHelper message) {
		if (this.mBitmapMessage == null)
			this.mBitmapMessage = new FEMBBitmapHelper(message);
		else
			this.mBitmapMessage.CopyData(message);
	}

	public abstract int CreateDIB(int width, int height, int format, int stride, int flags);

	public abstract int DestroyDIB();

	public abstract int GetDIBWidth();

	public abstract int GetDIBHeight();

	public abstract int GetDIBStride();

	public abstract int GetIntRGBData(int offset, int size);
}
