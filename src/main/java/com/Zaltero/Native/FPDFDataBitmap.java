/*
 * Native bitmap with a Java int[] mirror: a successful create also allocates mRgbData of width
 * times height ints, and GetIntRGBData copies native pixels into that array. Unlike FPDFBitmap, it
 * takes no lock, has no state check and logs no errors.
 */
package com.Zaltero.Native;

public class FPDFDataBitmap extends BaseDataBitmap {
	private PDFNativeClass mNativeClass = null;

	public FPDFDataBitmap() {
		InitAndrJFPDF();
	}

	private void InitAndrJFPDF() {
		this.mNativeClass = PDFNativeClass.CreateNativeHandle();
	}

	public int CreateDIB(int width, int height, int format, int stride, int flags) {
		Reciever re = new Reciever();
		int err = this.mNativeClass.CreateDIB(width, height, format, stride, re, flags);
		if (err == 0) {
			this.mBitmapAddress = re.mRecieveValue;
			// A new array is made on each successful create; for example, 200 by 100 gives 20000
			// ints. DestroyDIB leaves it in place.
			this.mRgbData = new int[width * height];
		}
		return err;
	}

	public int DestroyDIB() {
		// With nothing to free, this reports success.
		if (this.mBitmapAddress == 0) {
			return 0;
		}
		int err = this.mNativeClass.DestoryDIB(this.mBitmapAddress);
		if (err == 0)
			this.mBitmapAddress = 0;
		return err;
	}

	public int GetDIBWidth() {
		if (this.mBitmapAddress == 0) {
			return -1;
		}
		return this.mNativeClass.GetDIBWidth(this.mBitmapAddress);
	}

	public int GetDIBHeight() {
		if (this.mBitmapAddress == 0) {
			return -1;
		}
		return this.mNativeClass.GetDIBHeight(this.mBitmapAddress);
	}

	public int GetDIBStride() {
		if (this.mBitmapAddress == 0) {
			return -1;
		}
		return this.mNativeClass.GetDIBStride(this.mBitmapAddress);
	}

	public int GetIntRGBData(int offset, int size) {
		if ((this.mBitmapAddress == 0) || (this.mRgbData == null)) {
			return -1;
		}
		return this.mNativeClass.GetDibDataAsArray(this.mBitmapAddress, this.mRgbData, offset, size);
	}
}
