/*
 * Tracks one rendered piece of a page: its bitmap, which page it shows, its origin and its size. A
 * counter acts as a one-holder lock, and lockBitmap and unlockBitmap must be called in pairs
 * around a render. A destroy request that arrives while the bitmap is locked is deferred until
 * unlock. An action queued with addUnlockMessageToStack is run by the next unlock instead of
 * releasing the lock. HandleLink clips the page's link areas to this bitmap's rectangle so that
 * hit tests can use them.
 */
package com.Zaltero.Mobile.PDF;

import com.Zaltero.Native.BaseBitmap;
import com.Zaltero.Native.BaseDocument;
import com.Zaltero.Native.BasePage;
import com.Zaltero.Native.FPDFBitmap;
import com.Zaltero.Native.FPDFDocument;
import com.Zaltero.Native.FPDFPage;
import com.Zaltero.Native.LinkArea;
import com.Zaltero.Native.Rectangle;

import java.util.ArrayList;

public class FEMBBitmapHelper
{
	/**
	 * Page index, origin and size of a rendered piece, copied by value between helpers.
	 */
	public class FEMBHelperParams
	{
		public FEMBHelperParams(){this.Clear();}
		public FEMBHelperParams(FEMBHelperParams ref){this.Copy(ref);}
		public void Copy(FEMBHelperParams ref)
		{
			if(ref != null){
				this.mPageNumber = ref.mPageNumber; 
				this.mStartX = ref.mStartX; 
				this.mStartY = ref.mStartY; 
				this.mPageSizeX = ref.mPageSizeX; 
				this.mPageSizeY = ref.mPageSizeY;
			}
		}
		public void Clear()
		{
			// Sentinels marking no page: index -1, origin Integer.MAX_VALUE and sizes -1.
			this.mPageNumber = -1;
			this.mStartX = Integer.MAX_VALUE;
			this.mStartY = Integer.MAX_VALUE;
			this.mPageSizeX = -1;
			this.mPageSizeY = -1;
		}
		
		public String toString()
		{
			return new StringBuilder("FEMBBitmapHelper[").append(this.mPageNumber).append(',').append(this.mStartX).append(',').
				append(this.mStartY).append(',').append(this.mPageSizeX).append(',').append(this.mPageSizeY).
				append(',').append(mAddressFlags).append(']').toString();
		}
		int mPageNumber;
		int mStartX;
		int mStartY;
		int mPageSizeX;
		int mPageSizeY;
	}
	
	public interface ForceActionWhileUnlocked
	{
		void action(FEMBBitmapHelper helper,FEMBHelperParams params);
	}
	
	public ArrayList<Rectangle> linkAreas;
	BaseBitmap mBaseBitmap;
	private final byte[] Helper_Async = new byte[0];
	/**
	 * Copies the params and flags only; the new helper has no bitmap, no link areas and an
	 * unlocked counter.
	 */
	public FEMBBitmapHelper(FEMBBitmapHelper ref)
	{
		this.mParams = new FEMBHelperParams(ref.mParams);
		this.mAddressFlags = ref.mAddressFlags;
	}
	FEMBBitmapHelper(BaseDocument doc)
	{
		this.mParams = new FEMBHelperParams();
		// Only an FPDFDocument gets a bitmap; for any other document mBaseBitmap stays null, so
		// Destory and HandleLink do nothing.
		if(doc instanceof FPDFDocument){this.mBaseBitmap = new FPDFBitmap();}
	}
	private FEMBHelperParams mParams;
	/**
	 * Reused buffer for the params of the pending unlock action, allocated on first use.
	 */
	private FEMBHelperParams __last_params;
	public boolean BitmapIsUsing(){return this._render_any_thread_ > 0;}
	/**
	 * Lock count; lockBitmap only raises it from 0, so through it the count is 0 or 1.
	 */
	private int _render_any_thread_ = 0;
	public boolean lockBitmap()
	{
		if(this._render_any_thread_ > 0){return false;}
		this._render_any_thread_++;
		return true;
	}
	/**
	 * True while addUnlockMessageToStack has queued an action that the next unlockBitmap will run.
	 */
	protected boolean RenderNeedToPause()
	{
		return this.__last_listener != null;
	}
	/**
	 * return value: whether the action can be post while unlock
	 * @param action
	 */
	public boolean addUnlockMessageToStack(ForceActionWhileUnlocked action,FEMBHelperParams params)
	{
		// Only one action is kept, so a new call replaces any older pending one.
		this.__last_listener = action;
		if(this.__last_params == null)
			this.__last_params = new FEMBHelperParams();
		// Copy ignores null, so a null params leaves the previous values in the buffer.
		this.__last_params.Copy(params);
		ZalteroApplication.track("FEMBBitmapHelper: addUnlockMessageToStack :push message to MessageStack");
		return true;
	}
	private ForceActionWhileUnlocked __last_listener = null;
	private boolean __Delete__after__unlock = false;
	/**
	 * Releases the lock: performs a deferred destroy, or runs the pending unlock action.
	 * @param releaseDIB
	 */
	public void unlockBitmap(boolean releaseDIB)
	{
		if(this.__Delete__after__unlock)
		{
			// The deferred destroy frees the DIB only when the caller passes releaseDIB, but it
			// clears the flag and releases the lock either way.
			if(this.mBaseBitmap != null &&releaseDIB)
				this.mBaseBitmap.DestroyDIB();
			this.__Delete__after__unlock = false;
			this._render_any_thread_--;
		}else 
		{
			// A pending action takes the lock over for the render it starts.
			ForceActionWhileUnlocked action = this.__last_listener;
			this.__last_listener = null;
			if(action != null)
			{
				// The counter is not decremented here, so the action runs with the bitmap still
				// locked and must unlock it itself.
				action.action(this,this.__last_params);
			}else
			{
				this._render_any_thread_--;
			}
		}
	}
	
	public boolean Destory(final boolean resetvalue,final boolean destoryafterunlock)
	{
		ZalteroApplication.track("FEMBBitmapHelper: Destory [" + mParams.mPageNumber +","+ mParams.mStartX +","+ mParams.mStartY + "]");
		boolean result = true;
		// A destroy cancels any queued unlock action, even when the destroy itself has to be
		// deferred.
		this.__last_listener = null;
		if(this.mBaseBitmap != null)
		{
			if(this.BitmapIsUsing())
			{
				//release the bitmap once it is unlocked
				this.__Delete__after__unlock = destoryafterunlock;
				result = false;
			}else
			{
				this.mBaseBitmap.DestroyDIB();
				if(resetvalue)
				{
					this.mParams.Clear();
					this.mAddressFlags = 0;
					_render_any_thread_ = 0;
					// Dropping the bitmap stops later calls that need it, such as HandleLink and
					// another Destory, from doing anything.
					mBaseBitmap = null;
				}
			}
		}
		return result;
	}
	int mAddressFlags = 0;
	@Override
	public String toString()
	{
		return this.mParams.toString();
	}
	public void HandleLink(BasePage page)
	{
		// Only an FPDFPage has deviceLinkArea; for other pages the previous linkAreas are left as
		// they are.
		if(this.mBaseBitmap != null && page != null && page instanceof FPDFPage)
		{
			if(this.linkAreas == null){
				this.linkAreas = new ArrayList<Rectangle>();
			}else{
				this.linkAreas.clear();
			}
			Rectangle bitmapRect = new Rectangle();
	    	bitmapRect.left = getStartX();
	    	bitmapRect.top = getStartY();
	    	// For example, origin (100,200) and a 300x400 DIB give the rectangle left 100, top
	    	// 200, right 400, bottom 600.
	    	bitmapRect.right = bitmapRect.left + mBaseBitmap.GetDIBWidth();
	    	bitmapRect.bottom = bitmapRect.top + mBaseBitmap.GetDIBHeight();
			FPDFPage fpage = (FPDFPage)page;
			LinkArea plinkareas[] = fpage.deviceLinkArea;
        	if(plinkareas != null)
        	{
        		int totalcount = plinkareas.length;
		        for(int j = 0; j < totalcount; ++j)
				{
		        	Rectangle dest = Rectangle.IntersectionRect(bitmapRect,plinkareas[j].encloseRectangle());
					// A null intersection means the link misses this bitmap and is skipped.
					if(dest != null)
					{
				        this.linkAreas.add(dest);
					}
				}
        	}
		}
	}
	public int getStartX(){return this.mParams.mStartX;}
	public int getStartY(){return this.mParams.mStartY;}
	public int getSizeX(){return this.mParams.mPageSizeX;}
	public int getSizeY(){return this.mParams.mPageSizeY;}
	public int getPageIndex(){return this.mParams.mPageNumber;}
	public FEMBHelperParams getCopyParams(){return new FEMBHelperParams(mParams);}
	public void setStartX(final int x){this.mParams.mStartX = x;}
	public void setStartY(final int y){this.mParams.mStartY = y;}
	public void setSizeX(final int x){this.mParams.mPageSizeX = x;}
	public void setSizeY(final int y){this.mParams.mPageSizeY = y;}
	public void setPageIndex(final int i){this.mParams.mPageNumber = i;}
	public void setParams(final FEMBHelperParams p){this.mParams.Copy(p);}
	/**
	 * Copies the params only when the lock was free; a true result leaves the caller holding the
	 * lock, to be released with unlockBitmap.
	 */
	public boolean lockSetHelperParams(final FEMBHelperParams param)
	{
		boolean result = false;
		if(this.lockBitmap()){
			mParams.Copy(param);
			result = true;
		}
		return result;
	}
	public void CopyData(FEMBBitmapHelper ref)
	{
		mParams.Copy(ref.mParams);
		mAddressFlags=ref.mAddressFlags;
	}
	/**
	 * Resets the params to the no-page sentinels, and the flags only when clearflag is set.
	 */
	public void ClearDataValue(boolean clearflag)
	{
		mParams.Clear();
		if(clearflag){mAddressFlags=0;}
	}
}
