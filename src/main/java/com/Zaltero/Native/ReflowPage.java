/*
 * Wraps one native reflowed-page handle held as an int and makes every call through the shared
 * PDFNativeClass instance. AllocReflowedPage has to succeed first: while the handle is 0, each
 * method returns -1 without calling native code. Parsing reads a BasePage's handle and rendering a
 * BaseBitmap's, each with a start call and a matching continue call. DestroyReflowedPage frees the
 * native page and sets the handle back to 0.
 */
package com.Zaltero.Native;

public class ReflowPage
{

        /**
         * 0 means no native page. The -1 that methods return in that state has the same value as
         * PDFNativeClass.RESULT_AndrError.
         */
        private int rfPageAddress = 0;
        private PDFNativeClass mNativeClass = null;
    	
    	public ReflowPage(){
            mNativeClass = PDFNativeClass.CreateNativeHandle();
        }
    	 
    	/**
    	 * A zero handle from native code is reported as false and leaves the object in its
    	 * unallocated state.
    	 */
    	public boolean AllocReflowedPage(){
            this.rfPageAddress = mNativeClass.AllocReflowedPage();
            return rfPageAddress != 0;
        }
    	 
    	/**
    	 * Resetting to 0 makes a second call do nothing and sends later calls down the -1 path.
    	 */
    	public void DestroyReflowedPage(){
            if(this.rfPageAddress != 0){
                mNativeClass.DestroyReflowedPage(rfPageAddress);
                this.rfPageAddress = 0;
            }
        }

    	 
    	public int GetRFPageSize(Point PageSize){
            return this.rfPageAddress == 0 ? -1 : mNativeClass.GetRFPageSize(this.rfPageAddress, PageSize);
        }
    	 
    	public int RFStartParse(BasePage page, float width, float fitHeight, boolean needPause, int flags){
            return this.rfPageAddress == 0 ? -1 : 
                mNativeClass.RFStartParse(this.rfPageAddress, page.mPageAddress, width, fitHeight, needPause, flags);
        }
    	 
    	public int RFContinueParse(){
            return this.rfPageAddress == 0 ? -1 : mNativeClass.RFContinueParse(this.rfPageAddress);
        }
    	 
    	public int RFStartRender(BaseBitmap bitmap, int startX, int startY, int sizeX,int sizeY,int rotate, boolean needPause){
            return this.rfPageAddress == 0 ? -1 :
                mNativeClass.RFStartRender(bitmap.mBitmapAddress, this.rfPageAddress, startX, startY, sizeX,sizeY,rotate, needPause);
        	
        }

    	 
    	public int RFContinueRender(){
            return this.rfPageAddress == 0 ? -1 : mNativeClass.RFContinueRender(this.rfPageAddress);
        }
    }
