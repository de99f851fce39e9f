/*
 * Concrete native bitmap that forwards each operation to a PDFNativeClass handle created in the
 * constructor. Creating, destroying, filling and drawing lock the shared Bitmap_Async object and,
 * inside the lock, return -100 when PDFNativeClass.getEMBState is nonzero. Queries run the same
 * state check without locking, and a missing bitmap gives -1. Nonzero native codes go to
 * PDFNativeClass.ErrorHanlde through ef and are then returned unchanged.
 */
package com.Zaltero.Native;

import android.graphics.Canvas;
import android.graphics.Rect;

public class FPDFBitmap extends BaseBitmap
{
	private PDFNativeClass mNativeClass = null;
	/**
	 * This is the same array object as FPDFPage.Page_Async, not a copy, so bitmap calls contend
	 * for one monitor with any code that synchronises on it.
	 */
	private static final byte[] Bitmap_Async = FPDFPage.Page_Async;

	public FPDFBitmap() {
		InitAndrJFPDF();
	}

	private void InitAndrJFPDF() {
		this.mNativeClass = PDFNativeClass.CreateNativeHandle();
	}

	/**
	 * The new address comes back through the Reciever and is stored only when err is 0. Logging
	 * runs after the lock is released.
	 */
	public int CreateDIB(int width, int height, int format, int stride, int flags) {
		Reciever re = new Reciever();
		int err;
		synchronized (Bitmap_Async)
		{
			if (PDFNativeClass.getEMBState() != 0)
				return -100;
			err = this.mNativeClass.CreateDIB(width, height, format, stride, re, flags);
			if (err == 0)
				this.mBitmapAddress = re.mRecieveValue;
		}
		if (err != 0) {
			ef(err, "FPDFBitmap: CreateDIB return " + err + ";width=" + width + ",height=" + height + ",format=" + format + ",stride=" + stride + ",flags=" + flags);
		}
		return err;
	}

	public int DestroyDIB() {
		int err = 0;
		// A bitmap never created or already destroyed returns 0 without taking the lock. The
		// address is cleared only on success, so a failed destroy can be retried.
		if (this.mBitmapAddress != 0)
		{
			synchronized (Bitmap_Async)
			{
				if (PDFNativeClass.getEMBState() != 0) {
					return -100;
				}
				err = this.mNativeClass.DestoryDIB(this.mBitmapAddress);
				if (err == 0)
					this.mBitmapAddress = 0;
			}
			if (err != 0) {
				ef(err, "FPDFBitmap: DestroyDIB return " + err);
			}
		}
		return err;
	}

	public int GetDIBWidth()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		if (this.mBitmapAddress == 0)
		{
			return -1;
		}
		return this.mNativeClass.GetDIBWidth(this.mBitmapAddress);
	}

	public int GetDIBHeight() {
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		if (this.mBitmapAddress == 0)
		{
			return -1;
		}
		return this.mNativeClass.GetDIBHeight(this.mBitmapAddress);
	}

	public int GetDIBStride() {
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		if (this.mBitmapAddress == 0)
		{
			return -1;
		}
		return this.mNativeClass.GetDIBStride(this.mBitmapAddress);
	}

	/**
	 * Fills the caller's array through GetDibDataAsArray; a missing bitmap or null array returns
	 * -1 before any native call.
	 */
	public int GetIntRGBData(int[] rgbData, int offset, int size) {
		int err;
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		if ((this.mBitmapAddress == 0) || (rgbData == null))
		{
			return -1;
		}
		err = this.mNativeClass.GetDibDataAsArray(this.mBitmapAddress, rgbData, offset, size);

		if (err != 0) {
			ef(err, "FPDFBitmap: GetIntRGBData return " + err + ";offset=" + offset + ",size=" + size);
		}
		return err;
	}

	public int Memset(int color, int size) {
		int err;
		if (this.mBitmapAddress == 0)
		{
			return -1;
		}if (size < 0)
		size = GetDIBHeight() * GetDIBStride();
		synchronized (Bitmap_Async)
		{
			if (PDFNativeClass.getEMBState() != 0) {
				return -100;
			}
			// The data address is fetched inside the lock, after the state check has passed.
			err = this.mNativeClass.Memset(GetDIBDataAddress(), color, size);
		}
		if (err != 0) {
			ef(err, "FPDFBitmap: Memset return " + err + ";color=" + color + ",size=" + size);
		}
		return err;
	}

	/**
	 * With no bitmap this returns 0, not -1, and it returns -100 when the state check fails.
	 */
	public int GetDIBDataAddress() {
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		if (this.mBitmapAddress == 0)
		{
			return 0;
		}
		return this.mNativeClass.GetDibData(this.mBitmapAddress);
	}

	public int DrawToCanvas(int canvasStartx, int canvasStarty, int embstartx, int embstarty, int width, int height, Canvas canvas) {
		int err;
		if ((this.mBitmapAddress == 0) || (canvas == null))
		{
			return -1;
		}
		synchronized (Bitmap_Async)
		{
			if (PDFNativeClass.getEMBState() != 0) {
				return -100;
			}
			err = this.mNativeClass.DrawToCanvas(this.mBitmapAddress, canvasStartx, canvasStarty, embstartx, embstarty, width, height, canvas, false);
		}

		if (err != 0) {
			ef(err, "FPDFBitmap: DrawToCanvas return " + err + ";cSx=" + canvasStartx + ",cSy=" + canvasStarty + ",esx=" + embstartx + "esy=" + embstarty + ",w=" + width + ",h=" + height);
		}

		return err;
	}

	public void ef(int err, String msg) {
		PDFNativeClass.ErrorHanlde(err, msg);
	}

	@Deprecated
	public int CopyIncludeNatvieData(BaseBitmap embsrc) {
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		if ((embsrc == null) || (!(embsrc instanceof FPDFBitmap))) {
			return -1;
		}
		return 0;
	}

	/**
	 * Draws the src region into dst on the canvas under the shared lock; only dst and canvas are
	 * checked for null here, and errors are logged with both rects.
	 */
	public int DrawToCanvas(Rect src, Rect dst, Canvas canvas) {
		int err;
		if ((this.mBitmapAddress == 0) || (dst == null) || (canvas == null)) {
			return -1;
		}
		synchronized (Bitmap_Async)
		{
			if (PDFNativeClass.getEMBState() != 0) {
				return -100;
			}
			err = this.mNativeClass.DrawToCanvas(this.mBitmapAddress, src, dst, canvas, false);
		}
		if (err != 0) {
			ef(err, "FPDFBitmap: DrawToCanvas return " + err + ";src=" + src + ",dst=" + dst);
		}

		return err;
	}
}
