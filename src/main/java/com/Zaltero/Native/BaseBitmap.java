/*
 * Abstract base for a bitmap that lives in native memory and is referred to by an integer address.
 * mBitmapAddress stays 0 until a subclass's CreateDIB stores a handle, and both BitmapHasCreate
 * and toString use that 0 to mean no bitmap. Subclasses supply creation, destruction, size
 * queries, pixel copy-out and drawing onto an Android Canvas, each returning an int code.
 */
package com.Zaltero.Native;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class BaseBitmap
{
	public static final int FPDFDIB_BGR = 1;
	public static final int FPDFDIB_BGRA = 3;
	public static final int FPDFDIB_BGRx = 2;
	public static final int FPDFDIB_GRAY = 4;
	protected int mBitmapAddress = 0;

	public boolean BitmapHasCreate()
	{
		return mBitmapAddress != 0;
	}

	public String toString()
	{
		// With no native bitmap this returns null rather than a string, so code that logs or
		// concatenates it must allow for null.
		if (this.mBitmapAddress == 0)
			return null;
		return "add=" + this.mBitmapAddress + ",w=" + GetDIBWidth() + ",h=" + GetDIBHeight();
	}

	public abstract int CreateDIB(int width, int height, int format, int stride, int flags);

	public abstract int DestroyDIB();

	public abstract int GetDIBWidth();

	public abstract int GetDIBHeight();

	public abstract int GetDIBStride();

	public abstract int GetIntRGBData(int[] rgbData, int offset, int size);

	public abstract int GetDIBDataAddress();

	public abstract int Memset(int color, int size);

	public abstract int DrawToCanvas(int canvasStartx, int canvasStarty, int embstartx, int embstarty, int width, int height, Canvas canvas);

	public abstract int DrawToCanvas(Rect src, Rect dst, Canvas canvas);

	@Deprecated
	public abstract int CopyIncludeNatvieData(BaseBitmap source);
}
