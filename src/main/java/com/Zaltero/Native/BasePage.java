/*
 * Abstract contract for one page of a native document. It covers loading by index from a
 * BaseDocument, parsing and rendering in start-then-continue steps with progress queries,
 * explicitly created and destroyed render contexts, links, text search with found rectangles, and
 * mapping between device and page coordinates. mPageAddress stays 0 and mPageNumber stays -1 until
 * a subclass loads a page.
 */
package com.Zaltero.Native;

public abstract class BasePage
{
	/**
	 * Stays -1 until a subclass sets it, and GetPageNumber returns it unchanged.
	 */
	protected int mPageNumber = -1;
	public int mPageAddress = 0;
	public boolean mNeedPause = false;

	public String toString() {
		return "BasePage:" + this.mPageNumber + "," + this.mPageAddress;
	}

	public void SetPageOperateNeedPause(boolean value) {
		this.mNeedPause = value;
	}

	public abstract int LoadPage(BaseDocument document, int pageIndex);

	public abstract int ClosePage();

	public abstract int StartParse(boolean needPause);

	public abstract int CreateRenderContext();

	public abstract int DestoryRenderContext(int context);

	/**
	 * Takes the target BaseBitmap, a device rectangle, a rotation, flags, an optional clip and an
	 * int context; ContinueRender takes the same context.
	 */
	public abstract int StartRender(BaseBitmap bitmap, int startX, int startY, int sizeX, int sizeY, int rotate, int flags, Rectangle clip, int context);

	public abstract int ContinueRender(int context);

	public abstract int ContinueParse();

	public abstract int GetPageBBox(Rectangle bbox);

	public abstract int GetPageSize(Point size);

	public abstract int LinkGetCount(Reciever reciever, int context);

	public abstract int LinkGetArea(int linkIndex, int areaIndex, Point[] points);

	public abstract int LinkGetAction(int linkIndex, Reciever reciever);

	public abstract int LinkGetAreaCount(int linkIndex, Reciever reciever);

	public abstract int FindFrom(String pattern, int flags, int startIndex);

	public abstract int CountFoundRect();

	public abstract int GetFoundRect(int index, Rectangle rect);

	public abstract int FindNext();

	public abstract int FindPrev();

	/**
	 * These four conversions are void, so their results can only come back through the Point or
	 * Rectangle that is passed in.
	 */
	public abstract void DeviceToPagePoint(int startX, int startY, int sizeX, int sizeY, int rotate, Point point);

	public abstract void PageToDevicePoint(int startX, int startY, int sizeX, int sizeY, int rotate, Point point);

	public abstract void DeviceToPageRect(int startX, int startY, int sizeX, int sizeY, int rotate, Rectangle rect);

	public abstract void PageToDeviceRect(int startX, int startY, int sizeX, int sizeY, int rotate, Rectangle rect);

	public abstract int GetParseProgress();

	public abstract int GetRenderProgress();

	public int GetPageNumber()
	{
		return this.mPageNumber;
	}
}
