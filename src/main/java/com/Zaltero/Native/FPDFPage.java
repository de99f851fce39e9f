/*
 * Wraps one native PDF page: LoadPage stores the handle the native layer returns in mPageAddress,
 * and most other methods pass that handle to the per-page PDFNativeClass bridge and return its
 * integer status. Many native calls run inside a lock on the static Page_Async array, so every
 * FPDFPage instance serialises against the others. Almost every call first checks
 * PDFNativeClass.getEMBState() and returns -100 (or null, false or nothing) when it is nonzero.
 * Parsing and rendering are split into start and continue calls, and each successful parse step
 * collects link areas into linkAreas, which ConvertLinkToDeviceCoordinate maps into deviceLinkArea
 * for hit testing by GetPointLinkAction. A selection handle in mSelectpos and a reflowed page
 * handle in rfPageAddress are further native resources, created and released by the Select and
 * reflow methods.
 */
package com.Zaltero.Native;

import com.Zaltero.Mobile.PDF.ZalteroApplication;

import java.util.ArrayList;

public class FPDFPage extends BasePage
{	
	/**
	 * The values 1, 2 and 4 occupy separate bits, so they can be combined with bitwise OR; for
	 * example FPDFEMB_ANNOT | FPDFEMB_BGR_STRIPE gives 5.
	 */
	public static final int FPDFEMB_ANNOT = 1;
	public static final int FPDFEMB_LCD_TEXT = 2;
	public static final int FPDFEMB_BGR_STRIPE = 4;
    /**
     * The empty array serves only as a monitor. Because it is static, it is one lock shared by
     * every FPDFPage, so native calls made inside these blocks never overlap across pages or
     * threads.
     */
    public static final byte[] Page_Async = new byte[0];
    
	/**
	 * Per-page native bridge, obtained in the constructor through InitAndrJFPDF; every native call
	 * goes through it.
	 */
	private PDFNativeClass mNativeClass = null;
	/**
	 * Handle of the reflowed copy of the page; 0 means none is allocated.
	 */
	private int rfPageAddress;
	/**
	 * Link areas in page coordinates, rebuilt by LoadAllLinkData after each successful parse step.
	 */
	public ArrayList<LinkArea> linkAreas = null;
	/**
	 * Device-coordinate copy of linkAreas built by ConvertLinkToDeviceCoordinate; it is null when
	 * the page has no links.
	 */
	public LinkArea[] deviceLinkArea = null; 
	/**
	 * Handle of the text selection in progress. 0 means no selection, and the selection methods
	 * refuse to act while it is 0.
	 */
	private int mSelectpos;
	
	/**
	 * Clears the selection and reflow handles and obtains the native bridge at once, so every
	 * later method can use mNativeClass without a null check.
	 */
	public FPDFPage()
	{
		super();
		mNativeClass = null;
		mSelectpos  = 0;
		rfPageAddress = 0;
		InitAndrJFPDF();
	}
	
	private void InitAndrJFPDF()
	{		
		mNativeClass = PDFNativeClass.CreateNativeHandle();
	}
	
	/**
	 * Returns -1 for a null document or one whose handle is 0, -100 when the engine state is
	 * nonzero, and otherwise the native status. The page number and handle are stored only on
	 * status 0, so a failed load leaves the earlier page fields unchanged.
	 */
	public int LoadPage(BaseDocument doc, int pageIndex)
	{
		int err = 0;
		if (doc == null || doc.mDocumentAddress == 0 )
		{
			return -1;
		}
		
		// Receives the new page handle from the native call; it is read only after a 0 status.
		Reciever re = new Reciever();
		
		ZalteroApplication.mf("#######FPDFPage LoadPage");
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			 err = mNativeClass.LoadPage(doc.mDocumentAddress, re, pageIndex);
			if (err == 0)
			{
				mPageNumber  = pageIndex;
				mPageAddress = re.mRecieveValue;
			}
		}
		if(err != 0)
		{
			ef(err,"FPDFPage: LoadPage return " + err + ";doc=" + doc + ",pageIndex=" + pageIndex);
		}
		return err;
	}
	
	/**
	 * Does nothing and returns 0 when no page is loaded. The reflowed page and the native caches
	 * are released under the same lock even if closing the page failed, but mPageAddress is
	 * cleared only on success, so a failed close can be called again.
	 */
	public int ClosePage()
	{
		int err =0;
		if (mPageAddress != 0)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.ClosePage(mPageAddress);
				if (err == 0)
				{
					mPageAddress = 0;
					mPageNumber = -1;
				}
				if(rfPageAddress != 0)
				{
					// DestroyReflowedPage takes Page_Async again. Java monitors are reentrant, so
					// this nested lock does not block the thread that already holds it.
					DestroyReflowedPage();
					rfPageAddress = 0;
				}
				mNativeClass.FreeCaches();				
			}
			
			// The collected link areas are emptied here and on every parse.
			if (linkAreas!=null)
				linkAreas.clear();
			if(err != 0)
			{
				ef(err,"FPDFPage: ClosePage return " + err);
			}
		}
		return err;
	}
	
	/**
	 * Fills p with the page size through the native call, without taking the Page_Async lock.
	 * Returns -1 when no page is loaded or p is null.
	 */
	public int GetPageSize(Point p)
	{
		int err;
		if (mPageAddress == 0 || p == null)
		{
			return -1;
		}
		if(PDFNativeClass.getEMBState() != 0)return -100;
		err = mNativeClass.GetPageSize(mPageAddress, p);
		ZalteroApplication.vf("GetPageSize /////////s");
		if(err != 0)
		{
			ef(err,"FPDFPage: GetPageSize return " + err);
		}
		return err;
	}
	
	/**
	 * Same steps as GetPageSize, but fills r with the page bounding box.
	 */
	public int GetPageBBox(Rectangle r)
	{
		int err = 0;
		if (mPageAddress == 0 || r == null)
		{
			return -1;
		}
		if(PDFNativeClass.getEMBState() != 0)return -100;
		err = mNativeClass.GetPageBBox(mPageAddress, r);
		if(err != 0)
		{
			ef(err,"FPDFPage: GetPageBBox return " + err);
		}
		return err;
	}
	
	/**
	 * The native layer receives the negation of bTextOnly, so passing false sends true. When the
	 * parse step returns 0, link areas are collected in a second locked block, and a link-loading
	 * failure then becomes the method's result.
	 */
	public int StartParse(boolean bTextOnly)
	{
		int err = 0;
		if (mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.StartParsePage(mPageAddress, mNeedPause, !bTextOnly);
		}
		
		if (err == 0)
		{
			// The lock is released between the parse call and link loading, so the engine state is
			// checked again here.
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = LoadAllLinkData();
			}
		}
		if(err != 0)
		{
			ef(err,"FPDFPage: StartParse return " + err + ";textOnly=" + bTextOnly);
		}
		
		return err;
	}
	
	/**
	 * Continues a parse begun by StartParse with the same mNeedPause value. On status 0 it reloads
	 * all link data, so linkAreas reflects the latest parse step.
	 */
	public int ContinueParse()
	{	
		int err = 0;
		if (mPageAddress == 0)
		{
			return -1;
		}
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.ContinueParsePage(mPageAddress, mNeedPause);
		}
		
		if (err == 0)
		{
			synchronized (Page_Async) {
			    err = LoadAllLinkData();
			}
		}
		
		
		if(err != 0)
		{
			ef(err,"FPDFPage: ContinueParse return " + err );
		}
		
		
		return err;
	}
	
	/**
	 * The engine-state check comes before the page check, so a nonzero state gives -100 even when
	 * no page is loaded.
	 */
	public int GetParseProgress()
	{
		if(PDFNativeClass.getEMBState() != 0)return -100;
		return (mPageAddress == 0) ? -1 : mNativeClass.GetParseProgress(mPageAddress);
	}
	
	/**
	 * Returns the native render-context handle. It returns 0 when no page is loaded or the native
	 * call fails, and -100 when the engine state is nonzero. StartRender, ContinueRender and
	 * DestoryRenderContext each take such a handle as an int.
	 */
	public int CreateRenderContext()
	{
		int address = 0;
		if (mPageAddress != 0)
		{		
			Reciever re = new Reciever();
			if(PDFNativeClass.getEMBState() != 0)return -100;
			int err = mNativeClass.CreateRenderContext(mPageAddress, re);
			if (err == 0) address = re.mRecieveValue;
		}		
		return address;
	}
	
	/**
	 * Requires a loaded page and a non-null bitmap, otherwise returns -1. The area given by
	 * startx, starty, sizex and sizey, together with rotate, flags, the clip and mNeedPause, goes
	 * to the native renderer unchanged.
	 */
	public int StartRender(BaseBitmap bitmap, int startx, int starty, int sizex, int sizey, int rotate, int flags, Rectangle pClip, int rendercontext)
	{
		int err;
		if (mPageAddress == 0 || bitmap == null)
		{
			return -1;
		}
		ZalteroApplication.mf("FPDFPage StartRender startx=" + startx +"starty="+starty+"sizex="+sizex+"sizey="+sizey);
		// The bitmap is filled through Memset before the lock is taken, so each render starts from
		// that fill rather than from the bitmap's earlier contents.
		bitmap.Memset(0xffffffff,0xffffffff);
    	
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			 err = mNativeClass.StartRenderPage(mPageAddress, bitmap.mBitmapAddress, startx, starty, sizex, sizey, rotate, flags, pClip, mNeedPause, rendercontext);
		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: StartRender return " + err + ";bitmap=" + bitmap + ",stx=" +startx + ",sty=" + starty + ",szx=" + sizex + ",szy=" + sizey + ",r=" + rotate + ",f=" + flags + ",clip=" + pClip); 
		}
	
		return err;
	}
	
	/**
	 * Resumes a render started by StartRender on the same render context; returns -1 when no page
	 * is loaded.
	 */
	public int ContinueRender(int rendercontext)
	{
		int err = 0;
		if (mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
		
			err = mNativeClass.ContinueRenderPage(mPageAddress, mNeedPause, rendercontext);
		}
		if(err != 0)
		{
			ef(err,"FPDFPage: ContinueRender return " + err);
		}
		
		return err;
	}		
	
	/**
	 * Returns -1 when no page is loaded, so after ClosePage a context can no longer be released
	 * through this method.
	 */
	public int DestoryRenderContext(int address)
	{
		if (mPageAddress == 0)
		{
			return -1;
		}
		if(PDFNativeClass.getEMBState() != 0)return -100;
		
		return mNativeClass.DestoryRenderContext(mPageAddress, address);
	}
	
	/**
	 * Every nonzero result is also passed to ef, and the value is returned unchanged.
	 */
	public int GetRenderProgress()
	{
		int err = 0;
		if (mPageAddress == 0)
		{
			return -1;
		}
		if(PDFNativeClass.getEMBState() != 0)return -100;
		
		err =  mNativeClass.GetRenderProgress(mPageAddress);
		if(err != 0)
		{
			ef(err,"FPDFPage: GetRenderProgress return " + err);
		}
		
		return err;
	}
	
	/**
	 * The four coordinate converters share one rule. With a nonzero engine state they return
	 * without touching the point or rectangle, which keeps its input values. Otherwise the native
	 * call converts it in place, using the render area startx, starty, sizex, sizey and rotate.
	 * They pass mPageAddress even when it is 0.
	 */
	public void DeviceToPagePoint(int startx, int starty, int sizex, int sizey, int rotate, Point p)
	{
		if(PDFNativeClass.getEMBState() != 0)return ;
		mNativeClass.DeviceToPagePoint(mPageAddress, startx, starty, sizex, sizey, rotate, p);
	}
	
	public void DeviceToPageRect(int startx, int starty, int sizex, int sizey, int rotate, Rectangle r)
	{
		if(PDFNativeClass.getEMBState() != 0)return ;
		mNativeClass.DeviceToPageRect(mPageAddress, startx, starty, sizex, sizey, rotate, r);
	}
	
	public void PageToDevicePoint(int startx, int starty, int sizex, int sizey, int rotate, Point p)
	{
		if(PDFNativeClass.getEMBState() != 0)return ;
		mNativeClass.PageToDevicePoint(mPageAddress, startx, starty, sizex, sizey, rotate, p);
	}
				       
	public void PageToDeviceRect(int startx, int starty, int sizex, int sizey, int rotate, Rectangle r)
	{
		if(PDFNativeClass.getEMBState() != 0)return ;
		mNativeClass.PageToDeviceRect(mPageAddress, startx, starty, sizex, sizey, rotate, r);
	}	
	
	/**
	 * Starts a text search with pattern, flags and pos. FindNext and FindPrev pass only the page
	 * handle, so they act on search state that this call leaves in the native page.
	 */
	public int FindFrom(String pattern, int flags, int pos)
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.FindFrom(mPageAddress, pattern, flags, pos);
		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: FindFrom return " + err + ";pattern=" + pattern + ",pos=" + pos + ",flags=" + flags);
		}
		
		return err;
	}
	
	public int FindNext()
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.FindNext(mPageAddress);
		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: FindNext return " + err );
		}
		
		return err;
	}
	
	public int FindPrev()
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.FindPrev(mPageAddress);
		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: FindPrev return " + err );
		}
		
		return err;
	}
	
	/**
	 * Returns the native count directly, with -1 for no page and -100 for a nonzero engine state,
	 * so a negative result is never a count.
	 */
	public int CountFoundRect()
	{
		if(mPageAddress == 0)
		{
			return -1;
		}
		if(PDFNativeClass.getEMBState() != 0)return -100;
		return mNativeClass.CountFoundRect(mPageAddress);
	}
	
	/**
	 * Fills r for the given index; neither index nor r is checked here, and both go straight to
	 * the native call.
	 */
	public int GetFoundRect(int index, Rectangle r)
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		if(PDFNativeClass.getEMBState() != 0)return -100;
		
		err = mNativeClass.GetFoundRect(mPageAddress, index, r);
		
		if(err != 0)
		{
			ef(err,"FPDFPage: GetFoundRect return " + err + ";index=" + index );
		}
		
		return err;
	}
	

	/**
	 * The link count arrives in re.mRecieveValue, and the return value is only a status. reserved
	 * is forwarded unchanged, and LoadAllLinkData passes 0.
	 */
	public int LinkGetCount(Reciever re, int reserved)
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.LinkGetCount(mPageAddress, re, reserved);
		}
		if(err != 0)
		{
			ef(err,"FPDFPage: LinkGetCount return " + err + ";reserved=" + reserved);
		}
		
		return err;
	}
	
	/**
	 * Stores the link's action handle in re.mRecieveValue. LoadAllLinkData keeps that handle in
	 * each LinkArea, and GetPointLinkAction returns it.
	 */
	public int LinkGetAction(int linkIndex, Reciever re)
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.LinkGetAction(mPageAddress, linkIndex, re);
		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: LinkGetAction return " + err + ";linkIndex=" + linkIndex);
		}
		
		return err;
	}
	
	public int LinkGetAreaCount(int linkIndex, Reciever re)
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.LinkGetAreaCount(mPageAddress, linkIndex, re); 

		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: LinkGetAreaCount return " + err + ";linkIndex=" + linkIndex);
		}
		
		return err;
	}
	
	/**
	 * linkPoint must hold Point objects the native side can fill; LoadAllLinkData passes an array
	 * of four preallocated points.
	 */
	public int LinkGetArea(int linkIndex, int areaIndex, Point[] linkPoint)
	{
		int err;
		if(mPageAddress == 0)
		{
			return -1;
		}
		
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.LinkGetArea(mPageAddress, linkIndex, areaIndex, linkPoint);
		}
		
		if(err != 0)
		{
			ef(err,"FPDFPage: LinkGetArea return " + err + ";linkIndex=" + linkIndex+ ",areaIndex=" + areaIndex);
		}
		
		return err;
	}
	
	// Collects every link area of the page into linkAreas (page coordinates).
	private int LoadAllLinkData(){
		
		// Called from StartParse and ContinueParse while Page_Async is held. The Link methods
		// below take the same lock again, which reentrancy allows.
		int err;
		
		if(mPageAddress == 0){
			return -1;
		}
		// One receiver serves the count, area-count and action calls, so each value is copied out
		// of mRecieveValue before the next call overwrites it.
		Reciever recieve = new Reciever();
		err= LinkGetCount(recieve, 0);
		if(err !=0){
			ZalteroApplication.ef("FPDFPage:LoadAllLinkData:LinkGetCount return " + err );
		}
		else{
			int linkCount = recieve.mRecieveValue;
			// A negative count is logged and turned into -1. A count of 0 returns 0 without
			// touching linkAreas.
			if(linkCount<0){
				ZalteroApplication.ef("FPDFPage:LoadAllLinkData:linkCount="+linkCount );
				err=-1;
			}
			else if(linkCount==0){
				err=0;
			}
			else{
				// Each parse rebuilds the list.
				if(linkAreas==null)
				{
					linkAreas = new ArrayList<LinkArea>();
				}
				linkAreas.clear();
				// Each area has four vertices, and the same Point objects are refilled for every
				// area.
				Point[] points = new Point[4];
				for(int j=0;j<4;j++)
				{
					points[j]= new Point();
				}
				// For example, two links with 1 and 2 areas produce three LinkArea entries,
				// ordered by link and then by area, and both areas of the second link share its
				// action handle. Any failure returns at once and leaves the entries added so far
				// in linkAreas.
				for(int i=0;i<linkCount;i++){
				
					err= LinkGetAreaCount(i, recieve);
					if(err != 0){
						ZalteroApplication.ef("FPDFPage:LoadAllLinkData:LinkGetAreaCount return " + err + ",i="+i);
						return err;
					}
					
					int linkAreaCount = recieve.mRecieveValue;
					
					err= LinkGetAction(i, recieve);
					if(err !=0){
						ZalteroApplication.ef("FPDFPage:LoadAllLinkData: LinkGetAction return " + err + ",i="+i);
						return err;
					}
					
					int ActionAddress = recieve.mRecieveValue;
					int areaIndex = 0;
					for(;areaIndex<linkAreaCount;areaIndex++){
						LinkArea area =null;
						err= LinkGetArea(i, areaIndex, points);
						if(err!= 0 ){
							ZalteroApplication.ef("FPDFPage:LoadAllLinkData: LinkGetArea return " + err  );
							return err;
						}
					   area = new LinkArea(points,ActionAddress);
					   linkAreas.add(area);
					}
					
				}
				return 0;
			}
			
		}
		return err;
	}
	
	/**
	 * Returns 0 on every path. pagewidth and pageheight are the device size passed to
	 * PageToDevicePoint with origin (0,0) and rotation 0, so the result matches a whole-page
	 * render at that size with no rotation.
	 */
	public int ConvertLinkToDeviceCoordinate(int pagewidth, int pageheight)
	{
		if(linkAreas != null && linkAreas.size() > 0 )
		{
			LinkArea tempArea;
			int err=0;
			int len = linkAreas.size();
			// The array is reused while the number of links stays the same. Existing entries
			// are updated in place rather than replaced.
			if(deviceLinkArea == null || deviceLinkArea.length != len)
			{
				deviceLinkArea = new LinkArea[len];
			}
			Point[] vertexs = new Point[4];
			for(int j=0;j<4;j++){
				vertexs[j] = new Point();
			}
			for(int i=0; i<len; i++)
			{
				tempArea = linkAreas.get(i);
				for(int j=0; j<4; j++)
				{
					// Copying first lets PageToDevicePoint convert the scratch point in place
					// instead of the stored page-coordinate vertex.
					vertexs[j].copy(tempArea.vertexs[j]);
					PageToDevicePoint(0, 0, pagewidth, pageheight, 0, vertexs[j]);
				}
				
				// An entry is replaced when its slot is empty or now holds a different action
				// handle; otherwise only its vertices are updated.
				if(deviceLinkArea[i]==null || deviceLinkArea[i].actionAddress != tempArea.actionAddress)
					deviceLinkArea[i] = new LinkArea(vertexs, tempArea.actionAddress);
				else
					deviceLinkArea[i].updateVertexs(vertexs);
			}
			return err;
		}
		// With no page links the device array is dropped, so GetPointLinkAction then returns 0 for
		// any point.
		deviceLinkArea = null;
		return 0;
	}
	
	/**
	 * x and y are in the device coordinates of the last ConvertLinkToDeviceCoordinate call. Areas
	 * are tested in array order against their enclosing rectangles, and the first hit wins, so
	 * where areas overlap the earlier entry is returned. A result of 0 means no link.
	 */
	public int GetPointLinkAction(int x, int y)
	{
		int actionAddress = 0;
		int linklistcount;
		LinkArea link;
		Rectangle r;
		Point p;
		if(deviceLinkArea != null && (linklistcount = deviceLinkArea.length) > 0)
		{
			p = new Point(x,y);
			for(int i=0; i<linklistcount; i++)
			{
				link = deviceLinkArea[i];
				r = link.encloseRectangle();
				if(r!=null && r.Contains(p))
					return link.actionAddress;
			}
		}
		return actionAddress;
	}
	
	/**
	 * Returns the annotation count. It returns -1 when no page is loaded or the native call fails,
	 * and -100 for a nonzero engine state.
	 */
	public int AnnotGetCount()
	{
		int count = -1;
		if (mPageAddress != 0)
		{
			Reciever re = new Reciever();
			int err = 0;
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return -100;
				err = mNativeClass.AnnotGetCount(mPageAddress, re);
			}
			if (err == 0)
			{
				count = re.mRecieveValue;
			}
			else
			{
				ef(err,"FPDFPage: AnnotGetCount return " + err); 
			}
		}	
		return count;
	}
	
	/**
	 * The native index is returned as is; -1 is returned when no page is loaded.
	 */
	public int AnnotGetIndexAtPoint(int x, int y)
	{
		int index = -1;
		if (mPageAddress != 0)
		{
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return -100;
				index =  mNativeClass.AnnotGetIndexAtPoint(mPageAddress, x, y);
			}
		}
		return index;
	}
	
	/**
	 * Returns -1 when no page is loaded; the requested value itself arrives in re.
	 */
	public int AnnotGetIntInfo(int annotIndex, int infoType, Reciever re)
	{
		int err = -1;
		if(mPageAddress != 0)
		{
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return -100;
				err = mNativeClass.AnnotGetIntInfo(mPageAddress, annotIndex, infoType, re);
			}
		}
		return err;
	}
	
	/**
	 * Returns null when no page is loaded, when the engine state is nonzero, or when the native
	 * side gives no bytes. Otherwise the bytes are decoded through
	 * BaseDocument.GetUTF16LECharCodeFromByte outside the lock.
	 */
	public String AnnotGetStringInfo(int annotIndex, int infoType)
	{	
		String result = null;
		byte[] bytes = null;
		if(mPageAddress != 0)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return result;
				bytes = mNativeClass.AnnotGetStringInfo(mPageAddress, annotIndex, infoType);
			}
			if (bytes != null) {
				result = BaseDocument.GetUTF16LECharCodeFromByte(bytes);
			}
		}
		return result;
	}
	
	public int AnnotSetIntInfo(int annotIndex, int infoType, int infoValue)
	{
		int err = -1;
		if(mPageAddress != 0)
		{		
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return -100;
				err = mNativeClass.AnnotSetIntInfo(mPageAddress, annotIndex, infoType, infoValue);	
			}
		}
		return err;
	}
	
	public int AnnotSetStringInfo(int annotIndex, int infoType, String infoValue){
		int err = -1;
		if(mPageAddress != 0)
		{		
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return -100;
				err = mNativeClass.AnnotSetStringInfo(mPageAddress, annotIndex, infoType,infoValue);
			}
		}
		return err;
	}
	
	
	/**
	 * Adds a note only when a page is loaded and author, note and position are all non-null,
	 * otherwise returns -1. The native result is returned unchanged.
	 */
	public int AnnotRTAddNote(String author,String note,int color, int opacity,Rectangle position){
		
		int pos = -1;
		if(mPageAddress != 0 && author != null && note !=null && position != null)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				pos = mNativeClass.AnnotRTAddNote(mPageAddress,  note, author, color, opacity, position);
			}
		}
		return pos;
	}
	
	/**
	 * Starts a selection at (spx, spy). Returns -1 when no page is loaded or a selection is
	 * already active, 0 when the native side gives a selection handle, and 2 when it gives 0. A
	 * new selection therefore needs SelectRelease first.
	 */
	public int SelectStart(int spx,int spy){
		int error = -1;
		if(mPageAddress != 0)
		{
			if(mSelectpos != 0)
				return error;
			
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				mSelectpos = mNativeClass.SelectStart(mPageAddress, spx, spy);
			}
			if(mSelectpos != 0)
				error = 0;
			else	
				error =2;
		}
		
		return error;
	}

	/**
	 * Extends the active selection to (epx, epy). Only the selection handle, not the page, goes to
	 * the native call, with 0 as its last argument.
	 */
	public int SelectMove(int epx,int epy){
		
		int error = -1;
		if(mPageAddress != 0 && mSelectpos != 0)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				error = mNativeClass.SelectMove(mSelectpos, epx,  epy,0);
			}
		}
		
		return error;
	}
	
	/**
	 * mSelectpos is cleared after the native release whatever its result, so the Java side always
	 * drops the selection once the call is reached. A nonzero engine state returns -100 before
	 * that point and keeps the handle.
	 */
	public int SelectRelease()
	{
		int error = -1;
		if(mPageAddress != 0 && mSelectpos != 0)
		{	
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				error = mNativeClass.SelectRelease(mPageAddress, mSelectpos);
			}
			mSelectpos = 0;
		}
		
		return error;
	}
	
	// Returns the unicode value, as decimal text, of the character at the centre of the rectangle.
	public String getCharString(Rectangle pageRect)
	{
		// pageRect must be non-null. These native calls run without Page_Async and without an
		// engine-state check. For example, left 10 and right 30 give a centre x of 20.0.
		if(mPageAddress == 0)
		{
			return "";
		}
		Reciever index = new Reciever();
		int errGetIndex = mNativeClass.GetCharIndexAtPos(mPageAddress, (pageRect.left + pageRect.right) / 2.0,
				(pageRect.top + pageRect.bottom) / 2.0, index);
		// A failed lookup gives an empty string, the same result as an unloaded page.
		if(errGetIndex != 0)
		{
			return "";
		}
		CharInfo charInfo = new CharInfo();
		mNativeClass.GetCharInfo(mPageAddress, index.mRecieveValue, charInfo);
		return String.valueOf(charInfo.unicode);
	}
	
	/**
	 * Returns the rectangle count for the active selection, or -1 when there is no page or no
	 * selection.
	 */
	public int SelectCountRect()
    {
		int countRect = -1;
		if(mPageAddress != 0 && mSelectpos != 0)
		{
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return -100;
				countRect = mNativeClass.SelectCountRect(mPageAddress, mSelectpos);
			}
		}
		return countRect;
    }
	
	/**
	 * Returns null for a null r or a nonzero engine state; otherwise it returns the native text
	 * for r.
	 */
	public String SelectGetStringData(Rectangle r) 
	{
		String data = null;
		if(r != null)
		{
			synchronized (Page_Async) {
				if (PDFNativeClass.getEMBState() != 0) return data;
				System.out.println("SelectGetStringData 111111111====" + mPageAddress + "===" +
								r.left + "," + r.top + "," + r.right + "," + r.bottom);
				data = mNativeClass.SelectGetStringData(mPageAddress,r);
				System.out.println("SelectGetStringData 222222222");
			}
		}
		
		return data;
	}
	
	/**
	 * Returns the handle the native side creates for the page text; GetTextFromRect takes a
	 * text-page handle as its first argument.
	 */
	public int CreatePDFText()
    {
		int textHandle =0;
		textHandle = mNativeClass.CreatePDFText(mPageAddress);
		return textHandle;
    }
	
	public String GetTextFromRect(int textpageAddress, int left, int top, int right, int buttom)
	{
		return mNativeClass.GetTextFromRect(textpageAddress, left, top, right, buttom);
	}

	/**
	 * Returns a new Rectangle filled for rectIndex. It returns null when there is no page, no
	 * selection, a nonzero engine state or a native failure. SelectCountRect reports the rectangle
	 * count for the same selection handle.
	 */
	public Rectangle SelectGetRect(int rectIndex) 
	{
		if(mPageAddress == 0 || mSelectpos == 0)
		{
			return null;
		}
		
		Rectangle rectSizePoint = new Rectangle();
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return null;
			int err = mNativeClass.SelectGetRect(mPageAddress, mSelectpos, rectIndex, rectSizePoint);
			if(err != 0)
			{
				rectSizePoint = null;
			}
		}
		return rectSizePoint;
	}
	
	/**
	 * Highlights using the active selection handle, so it needs a nonzero mSelectpos and a
	 * non-null author, otherwise it returns -1.
	 */
	public int AnnotRTAddHighlight(String author, int color, int opacity) 
	{	
		int pos = -1;
		if(mPageAddress != 0 && mSelectpos !=0 && author !=null)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				pos = mNativeClass.AnnotRTAddHighlight(mPageAddress, author, color, opacity, mSelectpos);
			}
		}
		return pos;
	}
	
	/**
	 * lines and author must be non-null; otherwise -1 is returned without logging.
	 */
	public int AnnotRTAddPencil(Line[] lines, String author, int pencilColor, int opacity, int needborad, int penWidth)
	{
		int err = -1;
		if(mPageAddress != 0 && lines != null && author != null)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotRTAddPencil(mPageAddress, lines, author, pencilColor, opacity, penWidth, needborad);
			}
			if(err != 0)
			{
				ef(err,"FPDFPage: AnnotRTAddPencil return " + err + ";data=" + lines + ",author=" + author + ",color=" + pencilColor + ",opacity=" + opacity + ",usebezier=" + needborad + ",lineWidth=" + penWidth);
			}
		}
		return err;
	}
	
	/**
	 * Returns -1 when no page is loaded or the point is null; native failures are logged together
	 * with the point and type.
	 */
	public int AnnotRTDelete(Point devicePoint, int type)
	{
		int err = -1;
		if(mPageAddress != 0 && devicePoint !=null)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotRTDelete(mPageAddress, devicePoint, type);
			}
			if(err != 0)
			{
				ef(err,"FPDFPage: AnnotRTDelete return " + err + ";position=" + devicePoint + ",types=" + type);
			}
		}
		return err;
	}
	
	/**
	 * Calls AnnotUndo with -1 in place of the page number and returns the page index left in the
	 * receiver. It returns -1 when no page is loaded or the call fails. AnnotUndo below passes
	 * mPageNumber instead.
	 */
	public int AnnotGetUndoPageIndex()
	{
		int pageIndex = -1;
		if(mPageAddress != 0)
		{
			Reciever re = new Reciever();
			int err = 0;
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotUndo(re, mPageAddress, -1);
			}
			
			if(err == 0)
			{
				pageIndex = re.mRecieveValue;
			}
			else{
				ef(err,"FPDFPage: AnnotGetUndoPageIndex return " + err);
			}
		}
		return pageIndex;
	}
	
	public int AnnotUndo()
	{
		int err = -1;
		if(mPageAddress != 0)
		{
			Reciever re = new Reciever();
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotUndo(re, mPageAddress, mPageNumber);
			}
			
			if(err != 0)
			{
				ef(err,"FPDFPage: AnnotUndo return " + err);
			}
		}
		return err;
	}
	
	/**
	 * Mirrors AnnotGetUndoPageIndex on the redo side: it passes -1 as the page number and reads
	 * the page index from the receiver.
	 */
	public int AnnotGetRedoPageNumber()
	{
		int pageIndex = -1;
		if(mPageAddress != 0)
		{
			Reciever re = new Reciever();
			int err;
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotRedo(re, mPageAddress, -1);
			}
			
			if(err == 0)
			{
				pageIndex = re.mRecieveValue;
			}
			else{
				ef(err,"FPDFPage: AnnotGetRedoPageNumber return " + err);
			}
		}
		return pageIndex;
	}
	
	/**
	 * Passes mPageNumber, which LoadPage sets and a successful ClosePage resets to -1.
	 */
	public int AnnotRedo()
	{
		int err = -1;
		if(mPageAddress != 0)
		{
			Reciever re = new Reciever();
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotRedo(re, mPageAddress, mPageNumber);
			}
			
			if(err != 0)
			{
				ef(err,"FPDFPage: AnnotRedo return " + err);
			}
		}
		return err;
	}
	
	/**
	 * Unlike StartRender, this does not fill the bitmap first, and it rejects a bitmap whose
	 * handle is 0 with -1.
	 */
	public int AnnotRTStartRender(BaseBitmap bitmap, int startx, int starty,
			int sizex, int sizey, int rotate)
	{
		int err = -1;
		if(mPageAddress != 0 && bitmap != null && bitmap.mBitmapAddress != 0)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.AnnotRTStartRender(mPageAddress, bitmap.mBitmapAddress, startx, starty, sizex, sizey, rotate, mNeedPause);
			}
			
			if(err != 0)
			{
				ef(err,"FPDFPage: AnnotRTStartRender return " + err + ";bitmap=" + bitmap + ",stx" + startx + ",sty=" + starty + ",szx=" + sizex + ",szy=" + sizey + ",r=" + rotate); 
			}
		}
		return err;
	}
	
	/**
	 * Runs without Page_Async and returns only the status.
	 */
	public int AnnotTranslateRectForRTRender(int startx, int starty,
			int sizex, int sizey, int rotate)
	{
		int err = -1;
		if(mPageAddress != 0)
		{
			if(PDFNativeClass.getEMBState() != 0)return -100;
			err = mNativeClass.AnnotTranslateRectForRTRender(mPageAddress, startx, starty, sizex, sizey, rotate);
	       
			if(err != 0)
			{
				ef(err,"FPDFPage: AnnotTranslateRectForRTRender return " + err + ";stx" + startx + ",sty=" + starty + ",szx=" + sizex + ",szy=" + sizey + ",r=" + rotate); 
			}
		}
		return err;
	}
	
	/**
	 * Any existing reflowed page is destroyed first. Returns true only when the native side
	 * returns a nonzero handle.
	 */
	public boolean AllocReflowedPage()
	{
		DestroyReflowedPage();
		synchronized (Page_Async) {
			if(PDFNativeClass.getEMBState() != 0)return false;
			rfPageAddress = mNativeClass.AllocReflowedPage();
		}
		return (rfPageAddress != 0);
	}
	
	/**
	 * The handle is cleared only when the native destroy is reached. With a nonzero engine state
	 * it is kept, so a later call can try again.
	 */
	public void DestroyReflowedPage()
	{
		if(rfPageAddress != 0)
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return; 
				mNativeClass.DestroyReflowedPage(rfPageAddress);
				rfPageAddress = 0;
			}
		}
	}
	
	/**
	 * size is not checked for null here; the call needs a reflowed page from AllocReflowedPage.
	 */
	public int GetRFPageSize(Point size)
	{
		if(rfPageAddress == 0)
			return -1;
		int err;
		if(PDFNativeClass.getEMBState() != 0)return -100;
		err = mNativeClass.GetRFPageSize(rfPageAddress, size);
		if(err != 0)
		{
			ef(err,"FPDFPage: GetRFPageSize return " + err);
		}
		return err;
	}
	
	/**
	 * Needs both AllocReflowedPage and a loaded page, since mPageAddress is also passed, although
	 * only the reflowed handle is checked here. fitwidth, fitheight and flag go unchanged to the
	 * native call.
	 */
	public int RFStartParse(float fitwidth, float fitheight, int flag)
	{
		int err = -1;
		if(rfPageAddress == 0)
		{
			err = -1;
		}	
		else
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.RFStartParse(rfPageAddress, mPageAddress, fitwidth, fitheight, mNeedPause, flag);
			}
	       
			if(err != 0)
			{
				ef(err,"FPDFPage: RFStartParse return " + err + ";width=" + fitwidth + ",fitheight=" + fitheight + ",flags=" + flag); 
			}
		}
		return err;
	}
	
	/**
	 * Resumes the reflow parse; returns -1 when no reflowed page exists.
	 */
	public int RFContinueParse() 
	{
		int err = -1;
		if(rfPageAddress == 0)
		{
			err = -1;
		}		
		else
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.RFContinueParse(rfPageAddress);
			}
			
			if(err != 0)
			{
				ef(err,"FPDFPage: RFContinueParse return " + err); 
			}
		}
		return err;
	}
	
	/**
	 * Same fill-then-render steps as StartRender, but on the reflowed page; here the bitmap handle
	 * comes before the page handle in the native call.
	 */
	public int RFStartRender(BaseBitmap bitmap, int startx, int starty,
			int sizex, int sizey, int rotate)
	{
		int err = -1;
		if(rfPageAddress == 0 || bitmap == null)
		{
			err = -1;
		}	
		else
		{
			bitmap.Memset(0xffffffff,0xffffffff);
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				 err = mNativeClass.RFStartRender(bitmap.mBitmapAddress, rfPageAddress, startx, starty, sizex, sizey, rotate, mNeedPause);
			}
			
			if(err != 0)
			{
				ef(err,"FPDFPage: RFStartRender return " + err + ";bitmap=" + bitmap + ",stx" + startx + ",sty=" + starty + ",szx=" + sizex + ",szy=" + sizey + ",r=" + rotate); 
			}
		}
		return err;
	}
	
	/**
	 * Resumes a reflowed render; returns -1 when no reflowed page exists.
	 */
	public int RFContinueRender()
	{
		int err = -1;
		if(rfPageAddress == 0)
		{
			err = -1;
		}
		else
		{
			synchronized (Page_Async) {
				if(PDFNativeClass.getEMBState() != 0)return -100;
				err = mNativeClass.RFContinueRender(rfPageAddress);
			}
			if(err != 0)
			{
				ef(err,"FPDFPage: RFContinueRender return " + err); 
			}
		}
		return err;
	}
	
	/**
	 * Returns null when no page is loaded. The same Point is refilled with the reflowed size, so a
	 * failed size call leaves the earlier values, which are then printed.
	 */
	public String toString()
	{
		if(mPageAddress == 0)return null;
		Point p = new Point();
		GetPageSize(p);
		StringBuilder sb = new StringBuilder();
		sb.append("pageAdd=" + mPageAddress + ",w=" + p.x + ",h=" + p.y);
		if(rfPageAddress !=0)
		{
			GetRFPageSize(p);
			sb.append(",rfAdd="+rfPageAddress+",rfw="+p.x+",rfh="+p.y);
		}
		return sb.toString();
	}
	
	/**
	 * Most failure logging in this class goes through here to PDFNativeClass.ErrorHanlde, together
	 * with the status code.
	 */
	public void ef(int err,String str)
	{
		PDFNativeClass.ErrorHanlde(err, str);
	}
}
