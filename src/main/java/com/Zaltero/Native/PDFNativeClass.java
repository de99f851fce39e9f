/*
 * Declares the Java side of a native PDF library loaded from libPDF.so: integer constants for
 * flags and result codes, native methods that pass handles to documents, pages, bitmaps, text and
 * annotations as plain ints, and a few Java helpers. Callers get one shared instance from
 * CreateNativeHandle, and all Java state is static: the singleton, the callback listener and an
 * error counter. Many operations come as Start/Continue pairs taking a needPause flag. The private
 * static callbacks forward pause, font and error requests to whichever FEMBListener was last set.
 * DrawToCanvas puts a native bitmap on an Android Canvas, either through a native draw or by
 * copying pixels into an int array first.
 */
package com.Zaltero.Native;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.Zaltero.bookmarket.BookMarketPlugInTool;

import java.io.File;
import java.io.FileDescriptor;

public class PDFNativeClass 
{
	/**
	 * Public and static, so every caller shares one value, which starts at 0; getEMBState returns
	 * whatever it holds at the moment of the call.
	 */
	public static int mSomeErrorEffectAllEMBOperator = 0;
	public static int getEMBState(){return mSomeErrorEffectAllEMBOperator ;}
	
	/**
	 * The nonzero annotation type codes are distinct bits (1, 2, 4), so several can be ORed into
	 * one int such as the annotTypes argument of AnnotRTDelete; ANNOT_NOTE | ANNOT_PENCIL is 5.
	 */
	public static final int ANNOT_UNKNOWN = 0;
	public static final int ANNOT_NOTE = 1;
    public static final int ANNOT_HIGHLIGHT = 2;
	public static final int ANNOT_PENCIL = 4;
	
	/**
	 * Selectors for the infoType argument of AnnotGetIntInfo, AnnotGetStringInfo and their
	 * setters; these are sequential numbers, not bits, so they must not be ORed together.
	 */
	public static final int ANNOTINFO_TYPE = 1;
	public static final int ANNOTINFO_AUTHOR = 2;
	public static final int ANNOTINFO_RECT = 3;
	public static final int ANNOTINFO_CONTENTS = 4;
	public static final int ANNOTINFO_COLOR = 5;
	public static final int ANNOTINFO_OPACITY = 6;
	public static final int ANNOTINFO_LINEWIDTH = 7;
	
	//search flags
	public static final int MATCHCASE = 0x00000001;
	/**
	 * Each search flag is its own bit, so they combine with |; MATCHCASE | MATCHWHOLEWORD gives 3
	 * as a single int mask.
	 */
	public static final int MATCHWHOLEWORD = 0x00000002;
	public static final int CONSECUTIVE = 0x00000004;
	
    /**
     * Separate bits as well, so setting both gives 5.
     */
    public static final int RFEMB_PARSER_IMAGE = 1;
    public static final int RFEMB_PARSER_PAGEMODE = 4;
	
	//RenderFlags
	public static final int RenderFlag_ANNOT = 0x01;		//Render annot or not
	/**
	 * These are single bits meant to be ORed into one int such as the renderFlags argument of
	 * StartRenderPage; RenderFlag_LCD_TEXT | RenderFlag_BGR_STRIPE is 6.
	 */
	public static final int RenderFlag_LCD_TEXT = 0x02;		//Render text in LCD or gray
	public static final int RenderFlag_BGR_STRIPE = 0x04;	//Render in LCD with BGR striping.
	
	//Action
	public static final int  Action_DestType_NONE = 0;
	/**
	 * DestType and DataType are two separate sequences that reuse the same small numbers: 1 is a
	 * page destination in one and a URL in the other, so a value only makes sense if you know
	 * which kind it is.
	 */
	public static final int  Action_DestType_PAGE = 1;
	public static final int  Action_DestType_DOC = 2;
	public static final int  Action_DestType_URL = 3;
	public static final int  Action_DestType_LAUNCH = 4;
	public static final int  Action_DataType_PageIndex = 0;
	public static final int  Action_DataType_Url = 1;
	public static final int  Action_DataType_DocName = 2;
	
    //Permission
	public static final int PERMISSION_PRINT = 0x0004;
	/**
	 * Permission values are single bits, so a combined permission int is tested with &, for
	 * example (p & PERMISSION_PRINT) != 0. Bits 0x0001, 0x0002, 0x0040 and 0x0080 have no constant
	 * here.
	 */
	public static final int PERMISSION_MODIFY = 0x0008;
	public static final int PERMISSION_EXTRACT = 0x0010;
	public static final int PERMISSION_ANNOTFORM = 0x0020;
	public static final int PERMISSION_FILLFORM = 0x0100;
	public static final int PERMISSION_EXTRACTACCESS = 0x0200;
	public static final int PERMISSION_ASSEMBLE = 0x0400;
	public static final int PERMISSION_PRINT_HIGH = 0x0800;

    //Save As flags
	public static final int SAVEAS_INCREMENTAL = 0x0001;
	/**
	 * Bits that can be ORed; setting both gives 3.
	 */
	public static final int SAVEAS_NOORIGINAL = 0x0002;
        
	//Language code in Window.
    public static final int CHARSET_DEFAULT = 0;
    public static final int CHARSET_UNICODE  = 1200;
    public static final int CHARSET_JIS      = 932;
    public static final int CHARSET_BIG5     = 950;
    public static final int CHARSET_GB       = 936;
    public static final int CHARSET_KOREA    = 949;
    
    /**
     * Negative, like RESULT_AndrError, so it can never be mistaken for RESULT_SUCCESS or any of
     * the codes from 1 to 9.
     */
    public static final int Result_EMBNotUsableNow = -100;
        
    //result
    public static final int RESULT_AndrError = -1;
	/**
	 * Zero is success. DrawToCanvas compares only against RESULT_SUCCESS, so every other value,
	 * RESULT_TOBECONTINUED included, counts as not done there.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_MEMORY = 1;
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_PASSWORD = 3;
	public static final int RESULT_FORMAT = 4;
	public static final int RESULT_FILE = 5;
	public static final int RESULT_PARAM = 6;
	public static final int RESULT_STATUS = 7;
	public static final int RESULT_TOBECONTINUED = 8;
	public static final int RESULT_NOTFOUND = 9;
    
	/**
	 * Receives the calls that ErrorHanlde, PauseCallBack and SetFontFileCallBack forward. Only one
	 * listener is held, in a static field, so registering a new one replaces the old one for every
	 * instance.
	 */
	public interface FEMBListener
	{
		public int Pause(boolean need);
		public String SetFontFile(int charset);
		public int ErrorHandle(int errorCode, String additionMsg);
	}

    /**
     * Private, so instances can only come from CreateNativeHandle.
     */
    private PDFNativeClass()
    {
    }

    /**
     * Creates the shared instance on first use and returns that same object on every later call.
     * After ReleaseHandle sets it to null, the next call builds a new one.
     */
    static PDFNativeClass CreateNativeHandle()
    {
        if (handle == null)
        {
                handle = new PDFNativeClass();
        }
        return handle;
    }
        
    /**
     * Only drops the static reference. The listener is kept, and objects such as ReflowPage that
     * already hold the old instance keep using it.
     */
    static void ReleaseHandle()
    {
    	handle = null;
    }
    
    /**
     * Both fields are static, so the singleton and the listener are shared by all instances and
     * outlive any one of them.
     */
    private static PDFNativeClass handle = null;
    private static FEMBListener listener = null;
        
    //reflow
    native int AllocReflowedPage(); 
    native void DestroyReflowedPage(int reflowPageHandle);
    native int GetRFPageSize(int reflowPageHandle, Point PageSize);
    native int RFStartParse(int reflowPageHandle, int page, float width, float fitHeight, boolean needPause, int flags); 
    native int RFContinueParse(int reflowPageHandle); 
    native int RFStartRender(int bitmapHandle, int reflowPageHandle, int startx, int starty, int size_x, int size_y, int rotate, boolean needPause); 
    native int RFContinueRender(int reflowPageHandle); 
        
	//System
    native int InitLibrary(int libHandle, Reciever error, boolean needPause); 
    native int DestoryLibrary(int libHandle); 

    //File
    native int StartLoadDocument(String path, String userPassword, String emtpyPdfPath, Reciever result, boolean needPause); 
    native int StartLoadDocumentWithFd(FileDescriptor fd, String userPassword, String emtpyPdfPath, Reciever result, boolean needPause); 
    native int ContinueLoadDocument(int docHandle, boolean needPause);
    native int GetDocumentPermissions(int docHandle);
    native byte[] GetDocInfoString(int docHandle, String tag);
    native int SaveDocument(int docHandle, String path, int flags, boolean needPause);
    native int ContinueSaveDocument(int docHandle, boolean needPause);
    native int CloseDocument(int docHandle);
        
    //Page
    native int GetPageCount(int docHandle); 
    native int LoadPage(int docHandle, Reciever pageHandle, int pageIndex);
    native int ClosePage(int pageHandle); 
    native int GetPageSize(int pageHandle, Point pageSize);
    native int GetRenderProgress(int pageHandle);
    native void SetHalftoneLimit(int size);
        
    /**
     * bitmapHandle has the int type that CreateDIB deals in, and renderContext the type
     * CreateRenderContext deals in. The same renderContext is passed again to ContinueRenderPage.
     */
    native int StartRenderPage(int pageHandle, int bitmapHandle,
                int xJump, int yJump, int renderWidth, int renderHeight, int renderOrentation,
                int renderFlags, Rectangle cliprect, boolean needPause, int renderContext);
    native int ContinueRenderPage(int pageHandle, boolean needPause, int renderContext);
    
    native int DeviceToPageRect(int renderPageHandle, int xOffset, 
    		int yOffset, int xTarget, int yTarget, 
    		int renderOrientation, Rectangle pageRect);
    
    native int DeviceToPagePoint(int renderPageHandle, int xOffset, 
    		int yOffset, int xTarget, int yTarget, 
    		int renderOrientation, Point pagePoint);
    
    native int PageToDeviceRect(int renderPageHandle, int xOffset, 
    		int yOffset, int xTarget, int yTarget, 
    		int renderOrientation, Rectangle pageRect);
        
    native int PageToDevicePoint(int renderPageHandle, int xOffset, 
    		int yOffset, int xTarget, int yTarget, 
    		int renderOrientation, Point pagePoint);
        
        
    //Parse
    native int StartParsePage(int pageHandle, boolean needPause, boolean needSetFont);
    native int ContinueParsePage(int pageHandle, boolean needPause);  
    native int GetParseProgress(int pageHandle);
    native int GetPageBBox(int pageHandle, Rectangle BBox);        
    native int CreatePDFText(int pageHandle);
    
    //render context
    native int CreateRenderContext(int pageHandle, Reciever rContext);
    native int DestoryRenderContext(int pageHandle, int rContext);
    
    //RenderBuf
    native int CreateDIB(int width, int height, int depth, int scans, Reciever bitmapHandle, int cookie);
    native int DestoryDIB(int bitmapHandle);
    native int GetDIBWidth(int bitmapHandle);
    native int GetDIBHeight(int bitmapHandle);
        native int GetDIBStride(int bitmapHandle);
    native int GetDibData(int bitmapHandle);
    /**
     * Fills the caller's int array, so the array must be allocated at the right size beforehand,
     * as the DrawToCanvas overloads do from the DIB width and height.
     */
    native int GetDibDataAsArray(int bitmapHandle, int[] pData, int row_start, int row_count); 
    native int GetDibPartDataAsArray(int bitmapHandle, int[] pData, int x, int y, int width, int height); 
    
    //Search
    native int QuickSearch(int docHandle, int pageIndex, String str, boolean matchCase);
    native int FindFrom(int pdfTextHandle, String str, int mask, int startIndex);
    native int FindNext(int pdfTextHandle);
    native int FindPrev(int pdfTextHandle);
    native int CountFoundRect(int pdfTextHandle);
    native int GetFoundRect(int pdfTextHandle, int nIndex, Rectangle pRect);
    @Deprecated
    native int GetSearchPos(int pdfTextHandle);
        
    //Text
    native int GetCharCount(int pdfTextHandle, Reciever count);
    native int GetCharInfo(int pdfTextHandle, int charIndex, CharInfo charInfo);
    native int GetCharIndexAtPos(int pdfTextHandle, double pos_x, double pos_y, Reciever id);
    
	//Select
    native int SelectStart(int pdfTextHandle, int x, int y);
    native int SelectTestGetString(int pdfTextHandle);
    native int SelectMove(int pdfSelectHandle, int x, int y, int flag);
    native int SelectCountRect(int pdfTextHandle, int pdfSelectHandle);
    native int SelectGetRect(int pdfTextHandle, int pdfSelectHandle, int nIndex, Rectangle pRect);
    native String SelectGetStringData(int pdfTextHandle, Rectangle pRect);
    native String GetTextFromRect(int pdfTextHandle, int left, int top, int right, int bottom);
    native int SelectRelease(int pdfTextHandle, int pdfSelectHandle);
        
	//Annot
    native void AnnotSetRTModeOn(int maxRecordCount, int annotType);
    native int AnnotRTStartRender(int pdfPageHandle, int bitmapHandle, int startx, int starty, int width, int height, int rotate, boolean needPause);
    native int AnnotRTDelete(int pdfPageHandle, Point pt, int annotTypes);
    native int AnnotRTAddNote(int pdfPageHandle, String content, String author, int color, int opacity, Rectangle rect);
    native int AnnotRTAddHighlight(int pdfPageHandle, String author, int color, int opacity, int pdfSelectHandle);
    native int AnnotRTAddPencil(int pdfPageHandle, Line[] lines, String author, int color, int opacity, int linewidth, int direction);
    
    native int AnnotGetCount(int pdfPageHandle, Reciever number);
	native int AnnotGetIndexAtPoint(int pdfPageHandle, int xOffset, int yOffset);
	native int AnnotGetIntInfo(int pdfPageHandle, int annotIndex, int infoType, Reciever value);
	native byte[] AnnotGetStringInfo(int pdfPageHandle, int annotIndex, int infoType);
	native int AnnotSetIntInfo(int pdfPageHandle, int annotIndex, int infoType, int value);
	native int AnnotSetStringInfo(int pdfPageHandle, int annotIndex, int infoType, String value);
    native int AnnotPencilAddLine(Point[] linePoints);

	native int AnnotTranslateRectForRTRender(int pdfPageHandle, int xPos, int yPos, int xSize, int ySize, int rota);
	
	native int AnnotUndo(Reciever recieveArray, int docHandle, int pageIndex);
	native int AnnotRedo(Reciever recieveArray, int docHandle, int pageIndex);
	
	native int AnnotGetHistoryCount();
	native void AnnotCleanHistroy();
        
	//Link
    native int LinkGetCount(int pdfPageHandle, Reciever number, int flags);
    native int LinkGetAreaCount(int pdfPageHandle, int index, Reciever number);
    native int LinkGetArea(int pdfPageHandle, int index, int areaIndex, Point[] linePoints);
    native int LinkGetAction(int pdfPageHandle, int index, Reciever action);
            
	//BookMark
    native int BookMarkGetFirstChild(int pdfPageHandle, int bookParent, Reciever node);
    native String BookMarkGetTitle(int bookParent);
    native int BookMarkGetPage(int pdfPageHandle, int bookParent, Reciever pageNumber);
    native int BookMarkGetAction(int pdfPageHandle, int bookParent, Reciever actionCode);
    native int BookMarkGetNextSibling(int pdfPageHandle, int bookParent, Reciever node);
   
    native int ActionGetType(int pdfPageHandle, int pdfActionHandle, Reciever type, Reciever pageType);
    native int ActionGetIntData(int pdfPageHandle, int pdfActionHandle, int type, int cont, int index);
    native String ActionGetStringData(int pdfPageHandle, int pdfActionHandle, int type, int cont, int index);
       
    //CMaps
    native void LoadCMap_GB();
    native void LoadCMap_GB_Ext();
    native void LoadCMap_CNS();
    native void LoadCMap_Japan();
    native void LoadCMap_Japan_Ext();
    native void LoadCMap_Korea();
    
    //Decoder
    native void LoadJbig2Decoder();
    native void LoadJpeg2000Decoder();
    
    //Temp File
    native int StartTemporaryFile(String head, String tail);
    native void CloseTemporaryFile();
    native void TemporaryFileFlush();
    
    native void FreeCaches();
        native int Memset(int outBuf,int value,int count);
        
    native int OOMDataRecovery(int docHandle, String srcPath, String dstPath);

	/**
	 * Returns 0 when no listener is set, otherwise the listener's answer. Because both the method
	 * and the listener are static, the result does not depend on which instance is in use.
	 */
	static int ErrorHanlde(int error, String addMsg)
	{
		if (listener != null)
			return listener.ErrorHandle(error ,addMsg);
		else
			return 0;
	}
	/**
	 * Same fallback as ErrorHanlde: with no listener set the result is 0.
	 */
	private static int PauseCallBack(boolean needPause){
		if(listener != null){
			return listener.Pause(needPause);
		}
		else{
			return 0;
		}
	}
	/**
	 * With no listener set this returns null instead of a string, so whatever consumes the result
	 * must accept null.
	 */
	private static String SetFontFileCallBack(int fontCharset){
		if(listener != null){
			return listener.SetFontFile(fontCharset);
		}
		else{
			return null;
		}
	}
	
	/**
	 * An instance method that writes a static field, so a listener set through any instance
	 * applies to all of them. Passing null brings the callbacks back to their defaults of 0 and
	 * null.
	 */
	void setEMBListener(FEMBListener l)
	{
		listener = l;
	}
	
	/**
	 * Runs once, when the class is initialized. The library is loaded only if the file exists, and
	 * nothing here raises an error when it does not. System.load needs an absolute path, so
	 * BookMarketPlugInTool.soPath must be absolute and end with a separator for the concatenation
	 * to name the file.
	 */
	static
        {
                String SoPath = BookMarketPlugInTool.soPath + "libPDF.so";
                File file = new File(SoPath);
                {
                        if(file.exists())
                        {
                                System.out.println("PDFNativeClass System.load 111111111111111111111111111111111111111");
                                System.load(SoPath);
                                System.out.println("PDFNativeClass System.load 222222222222222222222222222222222222222");
                        }
                }
                listener=null;
        }

    /**
     * x and y locate the source region inside the DIB; startx and starty place it on the canvas.
     * With embdirect, the private native overload draws directly. Otherwise the region is copied
     * out as width*height ints (200 by 100 gives 20000) and drawn with a stride of width and no
     * alpha, but only when the copy returned RESULT_SUCCESS. Either way the native call's code is
     * returned.
     */
    int DrawToCanvas(int bitmapHandle, int startx, int starty, int x,
			int y, int width, int height, Canvas canvas, boolean embdirect) {
    	int err = -1;
    	if(embdirect)
    	{
    		err = DrawToCanvas(bitmapHandle, x, y, startx, starty, width, height, canvas);
    	}
    	else
    	{
    		int[] data = new int[width*height];
    		this.GetDIBWidth(bitmapHandle);
    		this.GetDIBHeight(bitmapHandle);

    		err = this.GetDibPartDataAsArray(bitmapHandle, data, x, y, width, height);
    		if(err == RESULT_SUCCESS)
    		{
    			canvas.drawBitmap(data, 0, width, startx, starty, width, height, false, null);
    		 }
    	}
    	return err;
    }
    /**
     * With embdirect, the native overload receives both rectangles. Otherwise the whole DIB is
     * read into an array sized from its width and height, wrapped in an ARGB_8888 Bitmap and
     * scaled to fill dst, whatever the DIB's own size. The draw happens only if the read returned
     * RESULT_SUCCESS.
     */
    int DrawToCanvas(int bitmapHandle, Rect src, Rect dst,
			Canvas canvas, boolean embdirect) {
    	int err = -1;
    	if(embdirect)
    	{
    		err = DrawToCanvas(bitmapHandle, src, dst, canvas);
    	}
    	else
    	{
    		int bitmapWidth = this.GetDIBWidth(bitmapHandle);
    		int bitmapHeight= this.GetDIBHeight(bitmapHandle);
    		int[] data = new int[bitmapWidth * bitmapHeight];
    		err = this.GetDibDataAsArray(bitmapHandle, data, 0, -1);
    		Bitmap bitmap = Bitmap.createBitmap(data, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    		if(err == RESULT_SUCCESS)
   			{
    			canvas.drawBitmap(bitmap, null, dst, null);
    		}
    	}
    	return err;
	}

    /**
     * Private, so these are reached only through the DrawToCanvas overloads above, and only when
     * embdirect is true.
     */
    private native int DrawToCanvas(int bitmapHandle, int srcx, int srcy, int startx,
			int starty, int width, int height, Canvas canvas);
    private native int DrawToCanvas(int bitmapHandle, Rect src, Rect dst, Canvas canvas);
}
