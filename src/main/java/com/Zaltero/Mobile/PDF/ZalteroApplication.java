/*
 * Holds one open document for the reader screens, keeps a cache of loaded pages, and keeps a list
 * of bitmap helpers that each hold a rendered rectangle of the current page or of a neighbouring
 * page. setCurrentPageSizeX fixes the displayed page size and rebuilds the helper list through
 * _CreatePreLoadPageDIBHelpers. AsnyDataRefresh then uses the current page index and canvas offset
 * to decide which helper must show which region, and _lockHelperAndAsnyRender hands that helper to
 * AsyncRenderBlock. Each render thread parses the page, may render a thumbnail, renders the block
 * and reports through AsnycHandler to the BitmapLoadCallBack. The page list is searched and
 * changed under the FPDFPage.Page_Async lock, while the page index, sizes and canvas offsets are
 * plain fields shared by the UI and the render threads. InitDocumentAndLists must run first,
 * because several methods use the lists it creates without checking for null.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.Zaltero.Mobile.PDF.FEMBBitmapHelper.FEMBHelperParams;
import com.Zaltero.Native.BaseBitmap;
import com.Zaltero.Native.BaseDocument;
import com.Zaltero.Native.BasePage;
import com.Zaltero.Native.FPDFDocument;
import com.Zaltero.Native.FPDFPage;
import com.Zaltero.Native.Point;
import com.Zaltero.manager.OpManager;

import java.util.ArrayList;
import java.util.Iterator;

// This version support multi-thread render and asynchronously load bitmap
public class ZalteroApplication extends Application {

	public static final boolean Application_Debug = false;
	/**
	 * App_DebugState gates vt, vf, mf, mt, track and ToastToUser, and App_DebugError gates ef and
	 * et, so turning either off silences those calls without touching their callers.
	 */
	private static final boolean App_DebugState = true;
	private static final boolean App_DebugError = true;

	/**
	 * Only DocumentType_PDF creates a document in InitDocumentAndLists; the EPUB and TXT values
	 * pass through its switch without effect.
	 */
	public static final int DocumentType_PDF = 0;
	public static final int DocumentType_EPUB = 1;
	public static final int DocumentType_TXT = 2;
	private static final String TAG = "ZalteroErr";
	public static final String mTempFileDir = "Zaltero";
	public static final String mAnnotTempFileName = "Annot.tmp";
	public static final String mHistoryTempFileName = "AnnotHistory.tmp";
	/***
	 * thumbnail
	 ***/
	private final int Thumbnail_MaxWidth = 300;
	/**
	 * Bounding box for the thumbnail. createCurrentPageThumbnail fits the page aspect ratio inside
	 * 300 by 400 pixels, so one side is always at its maximum.
	 */
	private final int Thumbnail_MaxHeight = 400;
	/**
	 * Set by _switchDIBMode while helpers are rebuilt with neighbour caching on. It is true when
	 * the page cannot hold a full block in either orientation, which gives several small helpers
	 * instead of two block-sized ones.
	 */
	private boolean mMulitDIBMode = false; // True: multi page model,False:
											// single page model

	private BaseDocument mZalteroDocument = null;
	/**
	 * Cache of loaded pages, searched by page number from the end. Lookups, loads, closes and
	 * removals take FPDFPage.Page_Async, because render threads use the same list.
	 */
	private ArrayList<BasePage> mZalteroPageList = null;
	/**
	 * Rebuilt completely by _CreatePreLoadPageDIBHelpers; the current page's helper is always
	 * added first. AsnyDataRefresh later reassigns helpers to other pages rather than creating new
	 * ones.
	 */
	private ArrayList<FEMBBitmapHelper> mBitmapHelperList;
	/**
	 * Receives everything AsnycHandler dispatches. The render thread also polls its
	 * CanDrawBitmapNow before delivering a current-page bitmap.
	 */
	private BitmapLoadCallBack mBitmapLoadedCallBack = null;
	/**
	 * Reduced render of the whole current page. It is replaced by createCurrentPageThumbnail and
	 * gets its page index only after the thumbnail render succeeds.
	 */
	protected FEMBBitmapHelper mThumbnailHelper = null;

	/*****
	 * about preload helpers for part 1: most useful blocks
	 * 
	 * part 2: other pages(eg,the n-1 and n+1 page data block)
	 *******/
	public static final int Block_Width = 960;
	/**
	 * One block is 960 by 1280 pixels at 4 bytes, that is 4,915,200 bytes. MaxPreLoadDIBSize
	 * allows two of them, 9,830,400 bytes, for all preload helpers together.
	 */
	public static final int Block_Height = 1280;
	public static final int Pixel_Bytes = 4;
	/**
	 * Polled by every render thread after parsing, between render continuations and while it waits
	 * to draw. Setting it makes running threads send a Force Stop error and exit.
	 */
	public static boolean forceStopThreads = false;// force stop all the loading
													// threads when exiting
													// activity

	/***** about max blocks size for user to use ******/
	private final int MaxPreLoadDIBSize = Block_Width * Block_Height * Pixel_Bytes * 2;// two full blocks
	public int g_maxLibSize = 1024 * 1024 * 16; /* 16M */
	public boolean g_TextOnly = false;
	/**
	 * Passed as the render flags to StartRender for both the thumbnail and the block.
	 */
	public int g_renderFlags = 1;// 0: normal;0x1(1): high quality;

	/**
	 * Passed unchanged as the format argument of every CreateDIB call in this class.
	 */
	public int g_EMBDIB_Format = 3;
	public int g_maxPageSizeX = 3200;
	public int g_AnnotMaxRecord = 20;

	/**
	 * These three colours and the three opacities below hold defaults only until LoadAllOptions
	 * copies the stored preferences over them.
	 */
	public int g_AnnotPencil_ColorFirst = 0xFFFEE800;
	public int g_AnnotPencil_ColorSecond = 0xFF0033FF;
	public int g_AnnotPencil_ColorThird = 0xFF000000;
	public int g_BrightNess = 50;

	public int g_AnnotPencilColorIndex = 1;
	public int g_AnnotPencilWidth = 5;

	/** Pencil and Highlight opacity **/
	public int g_AnnotPencil_Opacity = 80;
	public int g_AnnotHighlight_Opacity = 80;
	public int g_AnnotNote_Opacity = 80;

	/** Bezier mode. 0: off, 1: on. **/
	public int g_AnnotPencilUsebezier = 0;

	/** Reflow flags. 1 when images are reflowed, 0 otherwise. **/
	public int g_ReflowFlags = 0;

	/**
	 * Size of the page window kept loaded. InitCachePages starts half of it before the current
	 * page, and ArrangeZalteroCachePages closes pages outside a radius derived from it.
	 */
	public int g_CachePageCount = 4;
	public int g_LimitHaftTone = 9000 * 1000;
	/**
	 * When false, NeedToLoadThumbnail always returns false, so render threads never build a
	 * thumbnail.
	 */
	public boolean g_UseThumbnail = true;
	/**
	 * Set by setLinkMode. When true, a render thread converts the page's links to device
	 * coordinates right after a fresh parse.
	 */
	public boolean g_HandleLink = true;
	public boolean g_LinkDrawUserFace = true;

	public static final int AnnotPencil_SizeMin = 5;
	public static final int AnnotPencil_SizeMiddle = 10;
	public static final int AnnotPencil_SizeMax = 20;

	/**
	 * Cleared in power saving mode. It decides whether helpers for neighbouring pages are created
	 * and refreshed, and whether a page-cache miss starts the background InitCachePages load.
	 */
	public boolean g_shallWeCacheOtherPageHelper = false;
	/**
	 * Index of the page the reader shows; it is also the reference point for every neighbour
	 * calculation.
	 */
	private int mCurrentPageIndex = 0;
	/**
	 * Page size in pixels at the current zoom, used outside reflow mode; in reflow mode the
	 * getters return screen width and mReflowPageHeight instead.
	 */
	private int mCurrentPageSizeX = 0;
	private int mCurrentPageSizeY = 0;
	/**
	 * Scroll offset of the screen's top-left corner inside the current page, in page pixels.
	 * _pageMoveOutCacheHelper and _setOughtTobeStartPosition read it to place helper regions.
	 */
	private int mCanvasStartX = 0, mCanvasStartY = 0; // help singleviewerview
														// to store the
														// currentcanvas';
	protected int mOOMHappenTime = 0;
	/**
	 * Reflow state: mReflowScale multiplies with every setCurrentPageSizeX call in reflow mode,
	 * and mReflowPageHeight stays -1 until a reflowed page size has been measured.
	 */
	private boolean mUseReflow = false;
	protected float mReflowScale = 1.0f;
	private int mReflowPageHeight = -1;
	/**
	 * Number of running render threads. Each thread increments it under the application's lock
	 * when it starts and decrements it on each of its exit paths.
	 */
	protected int ThreadUsingEMBCount = 0;
	private final boolean mParseUseWithRender = true;
	private final boolean m_Can_Use_Multi_Thread_To_Render_And_Load_EMB_Data = true;

	/**
	 * Returns true only when thumbnails are enabled, the page is larger than the helper's DIB in
	 * some direction, and no thumbnail yet belongs to the current page. For example, a 1600 by
	 * 2000 page in a 960 by 1280 DIB needs one, unless mThumbnailHelper already holds this page.
	 */
	protected boolean NeedToLoadThumbnail(int dibwidth, int dibheight) {
		if (g_UseThumbnail
				&& (getCurrentPageSizeX() > dibwidth || getCurrentPageSizeY() > dibheight)
				&& (mThumbnailHelper == null || mThumbnailHelper.getPageIndex() != getCurrentPageIndex())) {
			return true;
		} else {
			vf("ZalteroApplication:NeedToLoadThumbnail return false ");
			return false;
		}
	}

	// get /set

	protected boolean getReflowState() {
		return mUseReflow;
	}

	protected int getCurrentPageIndex() {
		return mCurrentPageIndex;
	}

	protected int getCurrentPageSizeX() {
		// In reflow mode the reflowed layout always spans the screen width, so the page width is
		// the screen width.
		return mUseReflow ? DocReaderActivity.mScreenWidth : mCurrentPageSizeX;
	}

	protected int getCurrentPageSizeY() {
		return mUseReflow ? mReflowPageHeight : mCurrentPageSizeY;
	}

	protected int getCanvasStartX() {
		return mCanvasStartX;
	}

	protected int getCanvasStartY() {
		return mCanvasStartY;
	}

	protected void setCurrentPageStartX(int x) {
		mCanvasStartX = x;
	}

	protected void setCurrentPageStartY(int y) {
		mCanvasStartY = y;
	}

	protected void setCurrentPageIndex(int i) {
		mCurrentPageIndex = i;
	}

	/**
	 * Parses the page first if parsing is unfinished, then allocates and parses the reflowed
	 * layout. The layout width is the screen width divided by mReflowScale: a 720 pixel screen at
	 * scale 1.5 gives 480, and that narrower layout is later scaled up. Errors are only logged.
	 */
	private void ReflowCurrentPage(BasePage page) {
		FPDFPage fpage = (FPDFPage) page;
		if (fpage.GetParseProgress() < 100) {
			int err = fpage.StartParse(false);
			if (err != 0) {
				ef("ZalteroApplication ReflowCurrentPage StartParse return " + err);
				return;
			}
		}
		fpage.AllocReflowedPage();
		int reflowWidth = (int) (DocReaderActivity.mScreenWidth / mReflowScale);
		int err = fpage.RFStartParse(reflowWidth, DocReaderActivity.mScreenHeight,
				g_ReflowFlags);
		if (err != 0) {
			ef("ZalteroApplication ReflowCurrentPage RFStartParse return " + err);
			return;
		}
	}

	/**
	 * 0 disables link handling; 1 enables it with g_LinkDrawUserFace off; 2 enables it with
	 * g_LinkDrawUserFace on. Any other value leaves both flags as they were.
	 */
	protected void setLinkMode(int linkMode) {
		switch (linkMode) {
		case 0:
			g_HandleLink = false;
			break;
		case 1:
			g_HandleLink = true;
			g_LinkDrawUserFace = false;
			break;
		case 2:
			g_HandleLink = true;
			g_LinkDrawUserFace = true;
			break;
		}
	}

	/**
	 * Power saving keeps only the current page's helper; without it, neighbour helpers are built
	 * and refreshed.
	 */
	protected void SetSavingMode(boolean useSaveMode) {
		if (useSaveMode)
			g_shallWeCacheOtherPageHelper = false;
		else
			g_shallWeCacheOtherPageHelper = true;
	}

	/**
	 * In reflow mode x is a zoom factor multiplied into mReflowScale, so 1.0 keeps the scale but
	 * still re-reflows the current page. Otherwise x is the new page width in pixels, and the
	 * height keeps the page's aspect ratio. With pageturn true, the helpers are not rebuilt
	 * outside reflow mode.
	 */
	protected void setCurrentPageSizeX(float x, boolean pageturn) {
		if (getReflowState()) {
			mReflowScale *= x;

			BasePage page = getAndCacheZalteroPage(getCurrentPageIndex());
			if (page == null) {
				ef("ZalteroApplication : TurnToReflowMode getAndCacheZalteroPage return null");
				return;
			}
			if (page instanceof FPDFPage) {
				ReflowCurrentPage(page);
				// get height
				FPDFPage fpage = (FPDFPage) page;
				Point p = new Point();
				int err = fpage.GetRFPageSize(p);
				if (err == 0) {
					// The reflowed height is measured at the layout width, so it is scaled back to
					// screen pixels with the same mReflowScale.
					mReflowPageHeight = (int) (p.y * mReflowScale);
				} else {
					ef("ZalteroApplication : getAndCacheZalteroPage GetRFPageSize return false");
				}
			}
			// Helpers are rebuilt in reflow mode even when pageturn is true, because the reflowed
			// height may have changed.
			_CreatePreLoadPageDIBHelpers();
		} else {
			mCurrentPageSizeX = (int) x;
			BasePage page = getAndCacheZalteroPage(getCurrentPageIndex());
			if (page != null) {
				Point p = new Point();
				page.GetPageSize(p);
				// Aspect-preserving height: a 612 by 792 point page at x = 1080 gives 792 * 1080 /
				// 612 = 1397 pixels.
				mCurrentPageSizeY = (int) (p.y * x / p.x);
			} else {
				ef("ZalteroApplication:setCurrentPageSizeX:page==null");
			}

			if (!pageturn)
				_CreatePreLoadPageDIBHelpers();
		}
	}

	protected void TurnOnReflowMode() {
		// Setting the flag first makes the following call take the reflow branch. The factor 1.0
		// keeps mReflowScale and reflows and measures the current page.
		mUseReflow = true;
		ArrayList<BasePage> PageList = mZalteroPageList;
		int i = (int) (DocReaderActivity.mScreenWidth / mReflowScale);
		setCurrentPageSizeX(1.0f, false);
	}

	/**
	 * Every cached page is cast to FPDFPage and its reflowed data destroyed. The helpers are then
	 * rebuilt with the stored non-reflow page size, which reflow mode left untouched.
	 */
	protected void TurnOffReflowMode() {
		mUseReflow = false;
		ArrayList<BasePage> PageList = mZalteroPageList;
		for (int i = (PageList == null ? -1 : PageList.size() - 1); i >= 0; i--) {
			BasePage page = PageList.get(i);
			FPDFPage fpage = (FPDFPage) page;
			if (fpage == null) {
				ef("ZalteroApplication : TurnToReflowMode FPDFPage fpage==null");
				continue;
			}
			fpage.DestroyReflowedPage();
		}
		_CreatePreLoadPageDIBHelpers();
	}

	private boolean getPageMode() {
		return mMulitDIBMode;
	}

	/**
	 * Returns null when the helper's bitmap still covers what its page needs to show, and
	 * otherwise the new top-left corner of the page region to render. The rules depend on whether
	 * the helper holds the current page, the page before it or the page after it; any other page
	 * always gets null.
	 */
	private Point _pageMoveOutCacheHelper(BaseBitmap helperBitmap,
			FEMBHelperParams helperParams, int currentPageIndex,
			int canvasstartx, int canvasstarty, int flags) {
		if (helperBitmap == null) {
			ef("ZalteroApplication : _pageMoveOutCacheHelper :why not call _setOughtTobeStart");
			return null;
		}

		Point point = null;
		int pagesizex = helperParams.mPageSizeX;
		int pagesizey = helperParams.mPageSizeY;

		int dibWidth = helperBitmap.GetDIBWidth();
		int dibheight = helperBitmap.GetDIBHeight();

		/** the whole page can be loaded in helper **/
		if (pagesizex <= dibWidth && pagesizey <= dibheight) {
			// Integer.MAX_VALUE in either start marks a helper that has never been positioned.
			// Such a helper must render even though the whole page fits, and it renders from the
			// page origin.
			if (helperParams.mStartX != Integer.MAX_VALUE
					&& helperParams.mStartY != Integer.MAX_VALUE)
				return null; // helper is useful
			else
				// means this helper just create,so need to loadbitmap
				return new Point(0, 0);
		}

		int pageIndex = helperParams.mPageNumber;
		int pagestartx = helperParams.mStartX;
		int pagestarty = helperParams.mStartY;
		int screenwidth = DocReaderActivity.mScreenWidth;
		int screenheight = DocReaderActivity.mScreenHeight;

		// the x coordinate
		if (canvasstartx < 0)
			canvasstartx = 0;
		if (pagesizex > screenwidth) {
			if (canvasstartx > pagesizex - screenwidth)
				canvasstartx = pagesizex - screenwidth;
		} else
			canvasstartx = 0;

		if (pageIndex == currentPageIndex) {
			// the y coordinate
			if (canvasstarty < 0)
				canvasstarty = 0;
			if (pagesizey > screenheight) {
				if (canvasstarty > pagesizey - screenheight)
					canvasstarty = pagesizey - screenheight;
			} else
				canvasstarty = 0;
			// Re-render when any edge of the screen rectangle falls outside the rectangle the
			// bitmap currently covers.
			if (canvasstartx < pagestartx || canvasstarty < pagestarty
					|| canvasstartx + screenwidth > pagestartx + dibWidth
					|| canvasstarty + screenheight > pagestarty + dibheight) {
				/* bitmap can't fit the request */
				point = new Point();
				// determine the center position
				int distancex = (dibWidth - screenwidth) >> 1;
				point.x = canvasstartx <= distancex ? 0 : canvasstartx
						- distancex;
				if (point.x > pagesizex - dibWidth)
					point.x = pagesizex - dibWidth;
				if (point.x < 0)
					point.x = 0;
				int distancey = (dibheight - screenheight) >> 1;
				point.y = canvasstarty <= distancey ? 0 : canvasstarty
						- distancey;
				// The upper clamp comes before the lower one, so a page shorter than the DIB
				// always ends at 0.
				if (point.y > pagesizey - dibheight)
					point.y = pagesizey - dibheight;
				if (point.y < 0)
					point.y = 0;
				vf("&&&&ZalteroApplication : _pageMoveOutCacheHelper 1 point="
						+ point + ",pagesizey=" + pagesizey + ",dibheight="
						+ dibheight + ",currntsizey=" + getCurrentPageSizeY());
			}
		} else if (pageIndex == currentPageIndex - 1) {// cache n-1 page
			if (canvasstarty < pagesizey - dibheight
					|| canvasstartx < pagestartx
					|| canvasstartx + screenwidth > pagestartx + dibWidth) {// screen
																			// can't
																			// fit
																			// the
																			// region
				point = new Point();
				// determine the center position
				int distancex = (dibWidth - screenwidth) >> 1;
				point.x = canvasstartx <= distancex ? 0 : canvasstartx
						- distancex;
				if (point.x > pagesizex - dibWidth)
					point.x = pagesizex - dibWidth;
				if (point.x < 0)
					point.x = 0;
				point.y = pagesizey - dibheight;
				vf("&&&&ZalteroApplication : _pageMoveOutCacheHelper 2 point=" + point);
			}
		} else if (pageIndex == currentPageIndex + 1) {// cache n+1 page
			if (canvasstarty > 0
					|| canvasstartx < pagestartx
					|| canvasstartx + screenwidth > pagestartx + dibWidth) {// screen
																			// can't
																			// fit
																			// the
																			// region
				point = new Point();
				// determine the center position
				int distancex = (dibWidth - screenwidth) >> 1;

				point.x = canvasstartx <= distancex ? 0 : canvasstartx
						- distancex;
				if (point.x > pagesizex - dibWidth)
					point.x = pagesizex - dibWidth;
				if (point.x < 0)
					point.x = 0;
				point.y = 0;
				vf("&&&&ZalteroApplication : _pageMoveOutCacheHelper 3 point="
						+ point + ":" + canvasstartx + "," + distancex + ",,"
						+ dibWidth);
			}
		}

		return point;
	}

	/***
	 * the helper has not been used before
	 **/
	private void _setOughtTobeStartPosition(FEMBHelperParams helperParams,
			int dibWidth, int dibheight, int currentPageIndex,
			int canvasstartx, int canvasstarty, int flags) {
		if (helperParams == null) {
			ef("ZalteroApplication : _setOughtTobeStartPosition :crazy call");
			return;
		}
		int pagesizex = helperParams.mPageSizeX;
		int pagesizey = helperParams.mPageSizeY;

		/** the whole page can be loaded in helper **/
		if (pagesizex <= dibWidth && pagesizey <= dibheight) {
			helperParams.mStartX = 0;
			helperParams.mStartY = 0;
			vf("&&&&ZalteroApplication : _setOughtTobeStartPosition 1 helperParams.mStartX="
					+ helperParams.mStartX);
			return;
		}

		int pageIndex = helperParams.mPageNumber;
		int screenwidth = DocReaderActivity.mScreenWidth;
		int screenheight = DocReaderActivity.mScreenHeight;

		if (pageIndex == currentPageIndex) {
			// the x coordinate
			if (canvasstartx < 0)
				canvasstartx = 0;
			// Only the upper bound of the horizontal scroll is clamped here; a negative result for
			// a page narrower than the screen is fixed by the final clamp below.
			if (canvasstartx > pagesizex - screenwidth) {
				canvasstartx = pagesizex - screenwidth;
			}
			// determine the center position
			int distancex = (dibWidth - screenwidth) >> 1;
			int distancey = (dibheight - screenheight) >> 1;
			// The nested conditional takes the centred start, or 0 when the scroll is within the
			// margin, and caps it at pagesizex - dibWidth. With a 960 DIB, a 720 screen, canvas x
			// 500 and a 1400 pixel page, the candidate 380 is under the cap of 440 and is kept.
			helperParams.mStartX = (canvasstartx <= distancex ? 0
					: canvasstartx - distancex) > pagesizex - dibWidth ? pagesizex
					- dibWidth
					: (canvasstartx <= distancex ? 0 : canvasstartx - distancex);
			helperParams.mStartY = (canvasstarty <= distancey ? 0
					: canvasstarty - distancey) > pagesizey - dibheight ? pagesizey
					- dibheight
					: (canvasstarty <= distancey ? 0 : canvasstarty - distancey);
		} else if (pageIndex == currentPageIndex - 1) {// cache n-1 page
			int distancex = (dibWidth - screenwidth) >> 1;
			helperParams.mStartX = (canvasstartx <= distancex ? 0
					: canvasstartx - distancex) > pagesizex - dibWidth ? pagesizex
					- dibWidth
					: (canvasstartx <= distancex ? 0 : canvasstartx - distancex);
			// Bottom part of the previous page; the value is negative when that page is shorter
			// than the DIB.
			helperParams.mStartY = pagesizey - dibheight;
		} else if (pageIndex == currentPageIndex + 1) {// cache n+1 page
			int distancex = (dibWidth - screenwidth) >> 1;
			helperParams.mStartX = (canvasstartx <= distancex ? 0
					: canvasstartx - distancex) > pagesizex - dibWidth ? pagesizex
					- dibWidth
					: (canvasstartx <= distancex ? 0 : canvasstartx - distancex);
			helperParams.mStartY = 0;
		}
		// Negative starts, for pages smaller than the DIB in a direction, become 0, so a start
		// never points before the page origin.
		if (helperParams.mStartY < 0)
			helperParams.mStartY = 0;
		if (helperParams.mStartX < 0)
			helperParams.mStartX = 0;
		vf("&&&&ZalteroApplication : _setOughtTobeStartPosition 2 helperParams.mStartX="
				+ helperParams.mStartX);

	}

	protected void SetBitmapLoadedCallBack(BitmapLoadCallBack callback) {
		mBitmapLoadedCallBack = callback;
	}

	protected void InitDocumentAndLists(int docType, Context context) {
		track("ZalteroApplication InitDocumentAndLists");
		// Only the PDF type creates a document; other types leave mZalteroDocument as it was. The
		// lists are created once and kept across calls.
		switch (docType) {
		case DocumentType_PDF:
			mZalteroDocument = new FPDFDocument();
			break;
		}
		if (mBitmapHelperList == null) {
			mBitmapHelperList = new ArrayList<FEMBBitmapHelper>();
		}
		if (mZalteroPageList == null)
			mZalteroPageList = new ArrayList<BasePage>();

		// Options are read on every call, so preferences changed since the last document apply to
		// the new one.
		LoadAllOptions(context);
	}

	/**
	 * Releases the native library and clears the reference, so onTerminate will not release it a
	 * second time.
	 */
	protected void DestoryDocumentAndLib() {
		if (mZalteroDocument != null) {
			mZalteroDocument.DestoryLibrary();
			mZalteroDocument = null;
		}
	}

	/**
	 * Copies the stored preferences into the g_ fields, turning the two boolean switches into 0 or
	 * 1 flags. It ends by applying the link mode and the power saving mode.
	 */
	private void LoadAllOptions(Context context) {
		OpManager opm = OpManager.getOptionManager(context);
		if (opm.getBezierCurve()) {
			g_AnnotPencilUsebezier = 1;
		} else {
			g_AnnotPencilUsebezier = 0;
		}
		if (opm.getImageByReflow()) {
			g_ReflowFlags = 1;
		} else {
			g_ReflowFlags = 0;
		}
		g_AnnotPencil_ColorFirst = opm.getImageFirst();
		g_AnnotPencil_ColorSecond = opm.getImageSecond();
		g_AnnotPencil_ColorThird = opm.getImageThird();
		g_AnnotPencil_Opacity = opm.getPencilOpenness();
		g_AnnotHighlight_Opacity = opm.getHighlightOpenness();
		g_AnnotNote_Opacity = opm.getNoteOpenness();

		setLinkMode(opm.getLinkState());
		SetSavingMode(opm.getPowerSavingMode());
	}

	/**
	 * Closes and drops every cached page, destroys the thumbnail's DIB and every helper, empties
	 * the helper list and resets the page index to 0. The page list and helper list stay allocated
	 * for reuse.
	 */
	protected void DestoryAllCacheObjects() {
		ReleaseAllZalteroCachePages(true);
		if (mThumbnailHelper != null && mThumbnailHelper.mBaseBitmap != null)
			mThumbnailHelper.mBaseBitmap.DestroyDIB();
		if (mBitmapHelperList != null) {
			for (FEMBBitmapHelper helper : mBitmapHelperList)
				helper.Destory(true, true);
			mBitmapHelperList.clear();
		}
		setCurrentPageIndex(0);
	}

	/**
	 * Returns true when the page cannot hold a full block in either orientation. An 800 by 1400
	 * page fails both tests and gives true. A 1000 by 1300 page holds a 960 by 1280 block, so the
	 * first test fails and it gives false.
	 */
	private boolean _switchDIBMode() {
		int pagesizex = getCurrentPageSizeX();
		int pagesizey = getCurrentPageSizeY();
		if ((pagesizex < Block_Width || pagesizey < Block_Height)
				&& (pagesizex < Block_Height || pagesizey < Block_Width)) {
			return true;
		} else
			return false;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mZalteroDocument != null)
			mZalteroDocument.DestoryLibrary();
	}

	/** not use **/
	private int _GetMultiPageModeLegalPageSize__NoUse(Point p,
			int currentDibSizeX, int currentDibSizey) {
		int newy = p.y * currentDibSizeX / p.x;
		if (newy <= currentDibSizey) {
			p.x = currentDibSizeX;
			p.y = newy;
			return 0;
		} else {
			int newx = p.x * currentDibSizey / p.y;
			if (newx <= currentDibSizeX) {
				p.y = currentDibSizey;
				p.x = newx;
				return 0;
			} else
				return Integer.MIN_VALUE;
		}
	}

	/**
	 * Pages already in the list are left as they are. A missing page is loaded and appended by
	 * loadAndCacheBasePage, and nothing is added when loading fails.
	 */
	private void InitCacheOnePage(int pageNumber) {

		ArrayList<BasePage> PageList = mZalteroPageList;
		BasePage p;
		int i;
		for (i = (PageList == null ? -1 : PageList.size() - 1); i >= 0; i--) {
			p = PageList.get(i);
			if (p.GetPageNumber() == pageNumber) {
				Point point = new Point();
				p.GetPageSize(point);
				return;
			}
		}
		p = loadAndCacheBasePage(pageNumber);
	}

	/**
	 * Loads the window of g_CachePageCount pages around the current one. With 4 pages and current
	 * page 10 of 12 it loads 8 to 11. Current page 1 starts at 0 and loads 0 to 3. Current page 11
	 * of 12 loads only 9 to 11, because the window is cut at the last page.
	 */
	private void InitCachePages() {
		int startIndex = getCurrentPageIndex() - (g_CachePageCount >> 1);

		if (getZalteroDocument() == null)
			return;
		if (startIndex < 0)
			startIndex = 0;

		int pagecount = getZalteroDocument().GetPageCount();
		int endIndex = startIndex + g_CachePageCount > pagecount ? pagecount
				: (startIndex + g_CachePageCount);
		while (startIndex < endIndex) {
			InitCacheOnePage(startIndex++);
		}
	}

	/**
	 * Recreates the preload bitmap helpers for the current page size; the DIB
	 * info is initialized in the native layer.
	 ***/
	private int _CreatePreLoadPageDIBHelpers() {
		// Returns 0 on success, -1 without a document, the error of a failed CreateDIB, or a
		// negated page number when a neighbour page fails to load. On a failure, the helpers added
		// so far stay in the list.
		int err = 0;

		if (mZalteroDocument == null)
			return -1;
		int pagesizex = getCurrentPageSizeX();
		int pagesizey = getCurrentPageSizeY();
		int pageindex = getCurrentPageIndex();
		int screenwidth = DocReaderActivity.mScreenWidth;
		int screenheight = DocReaderActivity.mScreenHeight;
		FEMBBitmapHelper helper;
		// Every old helper is destroyed before the list is cleared, so no DIB from an earlier page
		// size survives.
		for (int i = mBitmapHelperList == null ? -1 : mBitmapHelperList.size() - 1; i >= 0; i--) {
			helper = mBitmapHelperList.get(i);
			helper.Destory(true, true);
		}
		// A new page size moves every link, so the links of all cached pages are converted again
		// outside reflow mode.
		if (!mUseReflow) {
			/*
			 * when from BaseRenderView call this method,means the scale have
			 * been changed;and so is the pagesize,get by page.getSize() also
			 * changes.
			 */
			updatePagesDeviceLinks();
		}

		if (mBitmapHelperList != null) {
			mBitmapHelperList.clear();
			/* initial the current page bitmap block, only create one */
			FEMBBitmapHelper currentHelper = new FEMBBitmapHelper(
					mZalteroDocument);
			// Reflow mode uses one screen-wide helper whose height is capped at two blocks' worth
			// of pixels: a 720 pixel screen allows 960 * 1280 * 2 / 720 = 3413 rows. No neighbour
			// helpers are created in this mode.
			if (mUseReflow) {
				int maxPageHeight = Block_Width * Block_Height * 2 / screenwidth;
				int dibHeight = pagesizey > maxPageHeight ? maxPageHeight
						: pagesizey;
				err = currentHelper.mBaseBitmap.CreateDIB(
						screenwidth, dibHeight, g_EMBDIB_Format, 0, 0);
				if (err != 0) {
					ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers: reflow currentHelper CreateDIB :return "
							+ err);
					return err;
				}
				currentHelper.setSizeX(pagesizex);
				currentHelper.setSizeY(pagesizey);
				currentHelper.mAddressFlags = 0;
				currentHelper.setPageIndex(pageindex);
				mBitmapHelperList.add(currentHelper);
				return err;
			}
			int pagecount = mZalteroDocument.GetPageCount();

			// Neighbour helpers exist only with caching enabled and more than one page; otherwise
			// the final branch creates a single helper for the current page.
			if (g_shallWeCacheOtherPageHelper && pagecount > 1) {
				/** step1: check if now we should use multi page mode or not. **/
				mMulitDIBMode = _switchDIBMode();
				if (mMulitDIBMode == false) {// double screen can load, use double
												// screen
					vf("&&&&ZalteroApplication : _CreatePreLoadPageDIBHelpers double page");
					// A landscape screen gets 1280 by 960 DIBs, and a portrait screen gets 960 by
					// 1280 below, so each block matches the screen's orientation.
					if (screenwidth > screenheight) {// use 1280: 960
						err = currentHelper.mBaseBitmap.CreateDIB(Block_Height,
								Block_Width, g_EMBDIB_Format, 0, 0);
						if (err != 0) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers: first CreateDIB :return "
									+ err);
							return err;
						}
						currentHelper.setSizeX(pagesizex);
						currentHelper.setSizeY(pagesizey);
						currentHelper.mAddressFlags = 0;
						currentHelper.setPageIndex(pageindex);
						mBitmapHelperList.add(currentHelper);
						mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area1 currentHelper="
								+ currentHelper);

						if (pagecount > 1) {
							FEMBBitmapHelper otherHelper = new FEMBBitmapHelper(
									mZalteroDocument);
							// The second block gets MaxPreLoadDIBSize / 2, that is 4,915,200, both
							// as its last CreateDIB argument and in mAddressFlags, where the
							// current helper uses 0.
							err = otherHelper.mBaseBitmap.CreateDIB(Block_Height,
									Block_Width, g_EMBDIB_Format, 0, MaxPreLoadDIBSize / 2);
							if (err != 0) {
								ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers: second CreateDIB :return "
										+ err);
								return err;
							}
							otherHelper.mAddressFlags = MaxPreLoadDIBSize / 2;
							Point tempP = new Point();
							// On the last page the second helper holds the previous page; on any
							// other page it holds the next one. Either way it is sized to match
							// the current zoom.
							if (pageindex == pagecount - 1) {
								getAppointPageOughtSizeAccordiingToCurrentPageSize(
										pageindex - 1, tempP);
								otherHelper.setSizeX(tempP.x);
								otherHelper.setSizeY(tempP.y);
								otherHelper.setPageIndex(pageindex - 1);
							} else {
								getAppointPageOughtSizeAccordiingToCurrentPageSize(
										pageindex + 1, tempP);
								otherHelper.setSizeX(tempP.x);
								otherHelper.setSizeY(tempP.y);
								otherHelper.setPageIndex(pageindex + 1);
							}
							mBitmapHelperList.add(otherHelper);
							mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area1 otherHelper="
									+ otherHelper);
						}
					} else {// use 960: 1280
						err = currentHelper.mBaseBitmap.CreateDIB(Block_Width,
								Block_Height, g_EMBDIB_Format, 0, 0);
						if (err != 0) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers: third CreateDIB :return "
									+ err);
							return err;
						}
						currentHelper.setSizeX(pagesizex);
						currentHelper.setSizeY(pagesizey);
						currentHelper.mAddressFlags = 0;
						currentHelper.setPageIndex(pageindex);
						mBitmapHelperList.add(currentHelper);
						mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area2 currentHelper="
								+ currentHelper);
						if (pagecount > 1) {
							FEMBBitmapHelper otherHelper = new FEMBBitmapHelper(
									mZalteroDocument);
							err = otherHelper.mBaseBitmap.CreateDIB(Block_Width,
									Block_Height, g_EMBDIB_Format, 0, MaxPreLoadDIBSize / 2);
							if (err != 0) {
								ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers: fourth CreateDIB :return "
										+ err);
								return err;
							}
							otherHelper.mAddressFlags = MaxPreLoadDIBSize / 2;
							Point tempP = new Point();
							if (pageindex == pagecount - 1) {
								getAppointPageOughtSizeAccordiingToCurrentPageSize(
										pageindex - 1, tempP);
								otherHelper.setSizeX(tempP.x);
								otherHelper.setSizeY(tempP.y);
								otherHelper.setPageIndex(pageindex - 1);
							} else {
								getAppointPageOughtSizeAccordiingToCurrentPageSize(
										pageindex + 1, tempP);
								otherHelper.setSizeX(tempP.x);
								otherHelper.setSizeY(tempP.y);
								otherHelper.setPageIndex(pageindex + 1);
							}
							mBitmapHelperList.add(otherHelper);
							mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area2 otherHelper="
									+ otherHelper);
						}
					}
				} else { // multi page model
					// Multi page mode: each DIB is the page size capped at one block in the
					// screen's orientation. A portrait screen with an 800 by 1000 page gets 800 by
					// 1000 DIBs.
					int dibw, dibh, dibSize;
					if (screenwidth < screenheight) {
						dibw = pagesizex > Block_Width ? Block_Width : pagesizex;
						dibh = pagesizey > Block_Height ? Block_Height : pagesizey;
					} else {
						dibw = pagesizex > Block_Height ? Block_Height : pagesizex;
						dibh = pagesizey > Block_Width ? Block_Width : pagesizey;
					}
					vf("&&&&ZalteroApplication: _CreatePreLoadPageDIBHelpers multi page: dibw="
							+ dibw + ",dibh=" + dibh);

					err = currentHelper.mBaseBitmap.CreateDIB(dibw, dibh,
							g_EMBDIB_Format, 0, 0);
					if (err != 0) {
						ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers: fifth CreateDIB :return "
								+ err);
						return err;
					}
					currentHelper.setSizeX(pagesizex);
					currentHelper.setSizeY(pagesizey);
					currentHelper.setPageIndex(pageindex);
					currentHelper.mAddressFlags = 0;
					mBitmapHelperList.add(currentHelper);
					mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area3 currentHelper="
							+ currentHelper);
					// then initial the other page bitmap blocks
					dibSize = dibw * dibh * 4;

					int currentflags = 0;
					int currentPageIndex = pageindex;
					int pageCount = mZalteroDocument.GetPageCount();
					int radius = 1;
					Point pageP = new Point();
					BasePage loadPage;
					// Offsets grow by dibSize before each neighbour, and a neighbour is only added
					// while one more DIB stays below MaxPreLoadDIBSize. With 3,200,000 byte DIBs
					// the first neighbour gets offset 3,200,000 and the second 6,400,000, because
					// 9,600,000 is still under 9,830,400.
					do {
						Point tempP = new Point();

						currentflags += dibSize;
						if (currentflags + dibSize >= MaxPreLoadDIBSize)// already
																		// get
																		// enough
																		// dibhelper
							break;
						// The first neighbour prefers the next page. Past the last page it takes
						// the previous page and widens the radius, and it stops when that index is
						// also negative.
						int loadpagenumber = currentPageIndex + radius;
						if (loadpagenumber > pageCount - 1) {

							loadpagenumber = currentPageIndex - radius;
							radius++;
							if (loadpagenumber < 0)
								break;
						}
						loadPage = getAndCacheZalteroPage(loadpagenumber);
						if (loadPage == null) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers:getAndCacheZalteroPage return null first loadpagenumber="
									+ loadpagenumber);
							return -loadpagenumber;
						}
						loadPage.GetPageSize(tempP);
						if (err != 0) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers:_GetMultiPageModeLegalPageSize:return "
									+ err);
							return err;
						}

						FEMBBitmapHelper otherHelper1 = new FEMBBitmapHelper(
								mZalteroDocument);
						err = otherHelper1.mBaseBitmap.CreateDIB(dibw, dibh,
								g_EMBDIB_Format, 0, currentflags);
						if (err != 0) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers:sixth return "
									+ err);
							return err;
						}
						otherHelper1.mAddressFlags = currentflags;
						getAppointPageOughtSizeAccordiingToCurrentPageSize(
								loadpagenumber, pageP);
						vf("&&&&ZalteroApplication: _CreatePreLoadPageDIBHelpers 1 multi page: pageP="
								+ pageP);
						otherHelper1.setSizeX(pageP.x);
						otherHelper1.setSizeY(pageP.y);
						otherHelper1.setPageIndex(loadpagenumber);
						mBitmapHelperList.add(otherHelper1);
						mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area3 otherHelper1="
								+ otherHelper1);
						currentflags += dibSize;
						if (currentflags + dibSize >= MaxPreLoadDIBSize)// already
																		// get
																		// enough
																		// dibhelper
							break;
						// The second neighbour prefers the previous page. Before the first page it
						// takes the next page one step farther out, and it stops when that is past
						// the end.
						loadpagenumber = currentPageIndex - radius;
						if (loadpagenumber < 0) {
							radius++;
							loadpagenumber = currentPageIndex + radius;
							if (loadpagenumber > pageCount - 1)
								break;
						}

						loadPage = getAndCacheZalteroPage(loadpagenumber);
						if (loadPage == null) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers:getAndCacheZalteroPage return null second loadpagenumber="
									+ loadpagenumber);
							return -loadpagenumber;
						}
						loadPage.GetPageSize(tempP);
						if (err != 0)
							return err;

						FEMBBitmapHelper otherHelper2 = new FEMBBitmapHelper(
								mZalteroDocument);
						err = otherHelper2.mBaseBitmap.CreateDIB(dibw, dibh,
								g_EMBDIB_Format, 0, currentflags);
						if (err != 0) {
							ef("ZalteroApplication:_CreatePreLoadPageDIBHelpers:seventh return "
									+ err);
							return err;
						}
						getAppointPageOughtSizeAccordiingToCurrentPageSize(
								loadpagenumber, pageP);
						vf("&&&&ZalteroApplication: _CreatePreLoadPageDIBHelpers 2 multi page: pageP="
								+ pageP);
						otherHelper2.setSizeX(pageP.x);
						otherHelper2.setSizeY(pageP.y);
						otherHelper2.setPageIndex(loadpagenumber);
						otherHelper2.mAddressFlags = currentflags;
						mBitmapHelperList.add(otherHelper2);
						mf("ZalteroApplication: _CreatePreLoadPageDIBHelpers:area3 otherHelper2="
								+ otherHelper2);
						radius++;
					} while (radius < 1);
				}
			} else {
				/* only the current page is cached, in one block */
				boolean maxBlockCanLoadWholePageArea = Block_Width * Block_Height * 2 > pagesizex
						* pagesizey;
				if (maxBlockCanLoadWholePageArea) {
					err = currentHelper.mBaseBitmap.CreateDIB(pagesizex,
							pagesizey, g_EMBDIB_Format, 0, 0);
				} else {
					int dibsizey = pagesizey > 1920 ? 1920 : pagesizey;
					int maxBlockWidth = (int) (Block_Width * Block_Height * 2f / dibsizey);
					int dibsizex = pagesizex > maxBlockWidth ? maxBlockWidth
							: pagesizex;
					err = currentHelper.mBaseBitmap.CreateDIB(dibsizex,
							dibsizey, g_EMBDIB_Format, 0, 0);
				}
				currentHelper.setSizeX(pagesizex);
				currentHelper.setSizeY(pagesizey);
				currentHelper.mAddressFlags = 0;
				currentHelper.setPageIndex(pageindex);
				mBitmapHelperList.add(currentHelper);
			}
		}
		return err;
	}

	@Deprecated
	private int _UpdatePageDIBHelper(int nowCurrentPageNumber,
			int requestpagenumber, boolean asyncload) {
		// No Use
		return 0;
	}

	/**
	 * Returns the page index of the helper with the largest offset from the current page when
	 * forward is true, and the smallest offset otherwise. The result can lie on the other side of
	 * the current page: with helpers for pages 3, 4 and 5 around page 6, forward gives 5. An empty
	 * or missing list gives Integer.MIN_VALUE.
	 */
	private int FindFarestPageIndexInCacheDIBList(int currentPageIndex,
			boolean forward) {
		int max = Integer.MIN_VALUE;
		if (mBitmapHelperList != null && mBitmapHelperList.size() > 0) {
			if (forward) {
				max = Integer.MIN_VALUE;
				for (FEMBBitmapHelper helper : mBitmapHelperList) {
					if (helper.getPageIndex() - currentPageIndex > max)
						max = helper.getPageIndex() - currentPageIndex;
				}
			} else {
				max = Integer.MAX_VALUE;
				for (FEMBBitmapHelper helper : mBitmapHelperList) {
					if (helper.getPageIndex() - currentPageIndex < max)
						max = helper.getPageIndex() - currentPageIndex;
				}
			}
			if (max != Integer.MIN_VALUE) {
				return currentPageIndex + max;
			}
		}
		return Integer.MIN_VALUE;
	}

	@Deprecated
	private int ForceUpdateDIBHelper(int oldPageIndex, int newPageIndex,
			boolean releasepage) {
		return -1;
	}

	@Deprecated
	private int _turncanvasstartx2pagestartx(int pageIndex,
			int currentpageindex, int canvasstartx, int dibwidth) {
		int pagesizex = getCurrentPageSizeX();
		if (pagesizex > dibwidth && canvasstartx > 0)
			return -canvasstartx;
		else
			return 0;
	}

	@Deprecated
	private int _turncanvasstarty2pagestarty(int pageIndex,
			int currentpageindex, int canvasstarty, int dibheight) {
		int pagesizey = getCurrentPageSizeY();

		if (pagesizey > dibheight && canvasstarty > 0)
			return -canvasstarty;
		else
			return 0;
	}

	@Deprecated
	private FEMBBitmapHelper _getAndUpdateCacheBitmapHelper(
			int currentpageindex, int pageindex) {
		return null;
	}

	/**
	 * Returns the first helper whose page index matches, or null. The helper list must already
	 * exist.
	 */
	private FEMBBitmapHelper _justFindPageIndexHelper(int pageIndex) {

		Iterator<FEMBBitmapHelper> iterator = mBitmapHelperList.iterator();
		FEMBBitmapHelper helper;
		while (iterator.hasNext()) {
			helper = iterator.next();
			if (helper.getPageIndex() == pageIndex) {
				return helper;
			}
		}
		vf("ZalteroApplication _justFindPageIndexHelper : find null");
		return null;
	}

	/**
	 * When the lock is free, the new params are applied at once and the render thread starts.
	 * Otherwise the same two steps are queued on the helper through addUnlockMessageToStack, with
	 * the params passed along, instead of being dropped.
	 */
	private void _lockHelperAndAsnyRender(FEMBBitmapHelper helper,
			final FEMBHelperParams newParams, final boolean needloadafterrender) {
		vf("###ZalteroApplication _lockHelperAndAsnyRender helper=" + helper
				+ ",newParams=" + newParams + ",needload=" + needloadafterrender);
		if (helper.lockBitmap()) {
			helper.setParams(newParams);
			AsyncRenderBlock(helper, needloadafterrender);
		} else {
			track("ZalteroApplication _lockHelperAndAsnyRender addUnlockMessageToStack ");
			helper.addUnlockMessageToStack(
					new FEMBBitmapHelper.ForceActionWhileUnlocked() {

						@Override
						public void action(FEMBBitmapHelper helper,
								FEMBHelperParams newParams) {
							helper.setParams(newParams);
							AsyncRenderBlock(helper, needloadafterrender);
						}
					}, newParams);
		}
	}

	/*****
	 * Re-renders the cached helpers of the current, previous and next page.
	 * 
	 * @param needNextorPre
	 *            &lt; 0 prefers reusing a helper ahead of the current page,
	 *            otherwise one behind it
	 ****/
	@SuppressWarnings("unused")
	protected void AsnyDataRefresh(int needNextorPre) throws Exception {
		track("ZalteroApplication AsnyDataRefresh,needNextorPre=" + needNextorPre);
		int currentPageIndex = getCurrentPageIndex();
		int currentcanvasStartX = getCanvasStartX();// canvasstartx;
		int currentcanvasStartY = getCanvasStartY();// canvasstarty;
		int currentpageSizeX = getCurrentPageSizeX();
		int currentpageSizeY = getCurrentPageSizeY();
		// Reflow mode uses only the first helper. It is re-rendered for the current page when the
		// screen has left its region or when it was never positioned.
		if (getReflowState() == true) {
			// ArrayList.get(0) throws IndexOutOfBoundsException on an empty list, so helpers must
			// have been created first.
			FEMBBitmapHelper helper = mBitmapHelperList.get(0);
			if (helper == null) {
				ef("ZalteroApplication AsnyDataRefresh reflow get helper ==null");
				return;
			}
			FEMBHelperParams newcurrentHelperParams = helper.new FEMBHelperParams();
			newcurrentHelperParams.mPageNumber = currentPageIndex;
			newcurrentHelperParams.mPageSizeX = currentpageSizeX;
			newcurrentHelperParams.mPageSizeY = currentpageSizeY;
			// The params start from the helper's present position, so _pageMoveOutCacheHelper
			// compares the screen with what the bitmap really holds.
			newcurrentHelperParams.mStartX = helper.getStartX();
			newcurrentHelperParams.mStartY = helper.getStartY();
			Point newstartpoint = _pageMoveOutCacheHelper(helper.mBaseBitmap,
					newcurrentHelperParams, currentPageIndex,
					currentcanvasStartX, currentcanvasStartY, 0);
			if (newstartpoint != null) {
				track("###ZalteroApplication AsnyDataRefresh:newstartpoint!=null");
				newcurrentHelperParams.mStartX = newstartpoint.x;
				newcurrentHelperParams.mStartY = newstartpoint.y;
				_lockHelperAndAsnyRender(helper, newcurrentHelperParams, true);
			}
			return;
		}

		int cachedibsize = mBitmapHelperList.size();
		// Both extremes are computed once from the list as it is on entry, before any helper below
		// is given to another page.
		int backFarest = FindFarestPageIndexInCacheDIBList(currentPageIndex,
				false);
		int forwardFarest = FindFarestPageIndexInCacheDIBList(currentPageIndex,
				true);

		/*********************
		 * 1. deal with the current page helper render
		 ********************/
		FEMBBitmapHelper currentHelper = _justFindPageIndexHelper(currentPageIndex);
		// Records the page the reused helper held before reuse, so the previous-page and next-page
		// steps do not pick that helper again.
		int currentPageJustUse = -1;
		track("###ZalteroApplication AsnyDataRefresh:currentPageIndex="
				+ currentPageIndex + ",cachedibsize=" + cachedibsize
				+ ",backFarest=" + backFarest + ",forwardFarest="
				+ forwardFarest);
		if (currentHelper != null) {
			track("###ZalteroApplication AsnyDataRefresh:currentHelper!=null");
			FEMBHelperParams newcurrentHelperParams = currentHelper.new FEMBHelperParams();
			newcurrentHelperParams.mPageNumber = currentPageIndex;
			newcurrentHelperParams.mPageSizeX = currentpageSizeX;
			newcurrentHelperParams.mPageSizeY = currentpageSizeY;
			newcurrentHelperParams.mStartX = currentHelper.getStartX();
			newcurrentHelperParams.mStartY = currentHelper.getStartY();
			Point newstartpoint = _pageMoveOutCacheHelper(
					currentHelper.mBaseBitmap, newcurrentHelperParams,
					currentPageIndex, currentcanvasStartX, currentcanvasStartY,
					0);
			if (newstartpoint != null) {
				track("###ZalteroApplication AsnyDataRefresh:newstartpoint!=null");
				newcurrentHelperParams.mStartX = newstartpoint.x;
				newcurrentHelperParams.mStartY = newstartpoint.y;

				_lockHelperAndAsnyRender(currentHelper,
						newcurrentHelperParams, true);
			}
		} else {
			// no helper holds the current page, reuse the farthest one
			track("###ZalteroApplication AsnyDataRefresh:currentHelper==null");
			FEMBBitmapHelper replaceHelper;
			// Moving backwards, a negative argument, reuses the helper farthest ahead; any other
			// value reuses the farthest one behind, and the other side serves as fallback. With
			// helpers for pages 3 and 4 and current page 5, both searches name one of those pages,
			// depending on the direction.
			if (needNextorPre < 0) {
				if (forwardFarest != Integer.MIN_VALUE)
					replaceHelper = _justFindPageIndexHelper(forwardFarest);
				else if (backFarest != Integer.MIN_VALUE)
					replaceHelper = _justFindPageIndexHelper(backFarest);
				else
					replaceHelper = null;
			} else {
				if (backFarest != Integer.MIN_VALUE)
					replaceHelper = _justFindPageIndexHelper(backFarest);
				else if (forwardFarest != Integer.MIN_VALUE)
					replaceHelper = _justFindPageIndexHelper(forwardFarest);
				else
					replaceHelper = null;
			}

			// Fallback: the helper farthest from the current page. The start value -1 lets any
			// helper qualify, so this finds one whenever the list is not empty.
			if (replaceHelper == null) {
				vf("from mary to sunny and ivory,there is no your name");
				int max = -1, temp;
				for (FEMBBitmapHelper helper : mBitmapHelperList) {
					temp = Math.abs(helper.getPageIndex() - currentPageIndex);
					if (temp > max) {
						max = temp;
						replaceHelper = helper;
					}
				}
			}

			if (replaceHelper != null) {
				currentPageJustUse = replaceHelper.getPageIndex();
				track("###ZalteroApplication AsnyDataRefresh: current replaceHelper!=null");
				FEMBHelperParams newreplaceHelperParams = replaceHelper.new FEMBHelperParams();
				newreplaceHelperParams.mPageNumber = currentPageIndex;
				newreplaceHelperParams.mPageSizeX = currentpageSizeX;
				newreplaceHelperParams.mPageSizeY = currentpageSizeY;
				_setOughtTobeStartPosition(newreplaceHelperParams,
						replaceHelper.mBaseBitmap.GetDIBWidth(),
						replaceHelper.mBaseBitmap.GetDIBHeight(),
						currentPageIndex,
						currentcanvasStartX,currentcanvasStartY,0);
				_lockHelperAndAsnyRender(replaceHelper, newreplaceHelperParams,
						true);
			} else {
				ef("ZalteroApplication:AsnyDataRefresh : mBitmapHelperList="
						+ mBitmapHelperList + ",cPI=" + currentPageIndex
						+ ",bF=" + backFarest + ",fF=" + forwardFarest
						+ ",nNorP" + needNextorPre);
				ef("ZalteroApplication:AsnyDataRefresh : current page find replaceHelper failed!!");
				// Reached only when no helper exists at all; the caller gets the exception.
				throw new Exception(
						"Illegal State ;currentHelper can not find!");
			}
		}

		// In power saving mode only the current page's helper is refreshed.
		if (g_shallWeCacheOtherPageHelper == false)
			return;
		/*********************
		 * 2. deal with the pre page helper render
		 ********************/
		if (currentPageIndex > 0) {
			track("###ZalteroApplication AsnyDataRefresh: currentPageIndex>0");
			FEMBBitmapHelper preHelper = _justFindPageIndexHelper(currentPageIndex - 1);
			FEMBHelperParams newpreHelperParams;
			// An existing previous-page helper keeps its size and is repositioned only when the
			// screen has left its region.
			if (preHelper != null
					&& currentPageJustUse != currentPageIndex - 1) {
				track("###ZalteroApplication AsnyDataRefresh:preHelper!=null");
				Point prestartpoint = _pageMoveOutCacheHelper(
						preHelper.mBaseBitmap, preHelper.getCopyParams(),
						currentPageIndex, currentcanvasStartX,
						currentcanvasStartY, 0);
				if (prestartpoint != null) {
					track("###ZalteroApplication AsnyDataRefresh:prestartpoint!=null");
					newpreHelperParams = preHelper.new FEMBHelperParams();
					newpreHelperParams.mPageNumber = currentPageIndex - 1;
					newpreHelperParams.mPageSizeX = preHelper.getSizeX();
					newpreHelperParams.mPageSizeY = preHelper.getSizeY();
					newpreHelperParams.mStartX = prestartpoint.x;
					newpreHelperParams.mStartY = prestartpoint.y;
					_lockHelperAndAsnyRender(preHelper, newpreHelperParams,
							false);
				}
			} else {
				if (currentPageJustUse == currentPageIndex - 1)
					ef("ZalteroApplication AsnyDataRefresh : currentPage use pre helper!!");
				FEMBBitmapHelper replaceHelper0 = null;
				// With two helpers or fewer and a backward move, any helper not holding the
				// current page or the just-reused page becomes the previous page's helper.
				if (cachedibsize <= 2 && needNextorPre < 0) {
					for (FEMBBitmapHelper helper : mBitmapHelperList) {
						if (helper.getPageIndex() != currentPageIndex
								&& helper.getPageIndex() != currentPageJustUse) {
							replaceHelper0 = helper;
							break;
						}
					}
				}
				// With three or more helpers, the farthest-forward helper is taken when it holds
				// neither the current page, the next page nor the just-reused page. Otherwise the
				// farthest helper more than one page away is taken.
				if (cachedibsize >= 3) {
					if ((forwardFarest != currentPageIndex
							&& forwardFarest != Integer.MIN_VALUE
							&& forwardFarest != currentPageIndex + 1 && forwardFarest != currentPageJustUse)) {

						replaceHelper0 = _justFindPageIndexHelper(forwardFarest);
					} else {
						// max starts at 1, so only helpers more than one page from the current
						// page qualify and the current page and its neighbours keep their helpers.
						int max = 1, temp;
						for (FEMBBitmapHelper helper : mBitmapHelperList) {
							if (helper.getPageIndex() == currentPageJustUse)
								continue;
							temp = Math.abs(helper.getPageIndex()
									- currentPageIndex);
							if (temp > max) {
								max = temp;
								replaceHelper0 = helper;
							}
						}
					}
				}
				if (replaceHelper0 != null) {
					track("###ZalteroApplication AsnyDataRefresh:pre replaceHelper!=null");
					newpreHelperParams = replaceHelper0.new FEMBHelperParams();
					newpreHelperParams.mPageNumber = currentPageIndex - 1;

					Point point = new Point();
					// The neighbour is sized at the current zoom, so consecutive pages line up at
					// the same scale.
					getAppointPageOughtSizeAccordiingToCurrentPageSize(
							currentPageIndex - 1, point);
					newpreHelperParams.mPageSizeX = point.x;
					newpreHelperParams.mPageSizeY = point.y;
					// Passing the current index with mPageNumber set to the previous page selects
					// the bottom-part placement in _setOughtTobeStartPosition.
					_setOughtTobeStartPosition(newpreHelperParams,
							replaceHelper0.mBaseBitmap.GetDIBWidth(),
							replaceHelper0.mBaseBitmap.GetDIBHeight(),
							currentPageIndex,
							currentcanvasStartX,
							currentcanvasStartY,0);
					_lockHelperAndAsnyRender(replaceHelper0,
							newpreHelperParams, false);
				} else {
					ef("ZalteroApplication ADR" + " mBHL=" + mBitmapHelperList
							+ ",nNoP=" + needNextorPre + ",cPJU="
							+ currentPageJustUse + ",fFa=" + forwardFarest);
					ef("ZalteroApplication AsnyDataRefresh: may be an error,not find previous page helper");
				}
			}
		}
		/*********************
		 * 3. deal with the next page helper render
		 ********************/
		if (currentPageIndex < mZalteroDocument.GetPageCount() - 1) {
			if (currentPageJustUse == currentPageIndex + 1)
				ef("ZalteroApplication AsnyDataRefresh : currentPage use next helper!!");
			else {
				FEMBBitmapHelper nextHelper = _justFindPageIndexHelper(currentPageIndex + 1);
				FEMBHelperParams newnextHelperParams;
				if (nextHelper != null) {
					track("###ZalteroApplication AsnyDataRefresh:nextHelper!=null");
					Point nextstartpoint = _pageMoveOutCacheHelper(
							nextHelper.mBaseBitmap, nextHelper.getCopyParams(),
							currentPageIndex, currentcanvasStartX,
							currentcanvasStartY, 0);
					if (nextstartpoint != null) {
						track("###ZalteroApplication AsnyDataRefresh:nextstartpoint!=null");
						newnextHelperParams = nextHelper.new FEMBHelperParams();
						newnextHelperParams.mPageNumber = currentPageIndex + 1;
						newnextHelperParams.mPageSizeX = nextHelper.getSizeX();
						newnextHelperParams.mPageSizeY = nextHelper.getSizeY();
						newnextHelperParams.mStartX = nextstartpoint.x;
						newnextHelperParams.mStartY = nextstartpoint.y;
						track("###ZalteroApplication AsnyDataRefresh: newnextHelperParams="
								+ newnextHelperParams);
						_lockHelperAndAsnyRender(nextHelper,
								newnextHelperParams, false);
					}
				} else {
					FEMBBitmapHelper replaceHelper1 = null;
					// Only a positive argument lets the small-list search run here, so an argument
					// of 0 gives no small-list helper to either neighbour.
					if (cachedibsize <= 2 && needNextorPre > 0) {
						for (FEMBBitmapHelper helper : mBitmapHelperList) {
							if (helper.getPageIndex() != currentPageIndex
									&& helper.getPageIndex() != currentPageJustUse) {
								replaceHelper1 = helper;
								break;
							}
						}
					}
					if (cachedibsize >= 3) {
						// With three or more helpers, the farthest-back helper is reused unless it
						// holds the current page, the previous page or the just-reused page;
						// otherwise the farthest helper more than one page away is taken.
						if ((backFarest != currentPageIndex
								&& backFarest != currentPageIndex - 1
								&& backFarest != Integer.MIN_VALUE && backFarest != currentPageJustUse)) {
							track("###ZalteroApplication AsnyDataRefresh:next helper find backFarest use");
							replaceHelper1 = _justFindPageIndexHelper(backFarest);
						} else {
							track("###ZalteroApplication AsnyDataRefresh:next helper find backFarest cannot use");
							int max = 1, temp;
							for (FEMBBitmapHelper helper : mBitmapHelperList) {
								if (helper.getPageIndex() == currentPageJustUse)
									continue;
								temp = Math.abs(helper.getPageIndex()
										- currentPageIndex);
								if (temp > max) {
									max = temp;
									replaceHelper1 = helper;
								}
							}
						}
					}
					if (replaceHelper1 != null) {
						track("###ZalteroApplication AsnyDataRefresh:next replaceHelper!=null");
						newnextHelperParams = replaceHelper1.new FEMBHelperParams();
						newnextHelperParams.mPageNumber = currentPageIndex + 1;
						Point point = new Point();
						getAppointPageOughtSizeAccordiingToCurrentPageSize(
								currentPageIndex + 1, point);
						newnextHelperParams.mPageSizeX = point.x;
						newnextHelperParams.mPageSizeY = point.y;
						_setOughtTobeStartPosition(newnextHelperParams,
								replaceHelper1.mBaseBitmap.GetDIBWidth(),
								replaceHelper1.mBaseBitmap.GetDIBHeight(),
								currentPageIndex, currentcanvasStartX,currentcanvasStartY,0);
						_lockHelperAndAsnyRender(replaceHelper1,
								newnextHelperParams, false);
					} else {
						ef("ZalteroApplication ADR" + " mBHL="
								+ mBitmapHelperList + ",nNoP=" + needNextorPre
								+ ",cPJU=" + currentPageJustUse + ",bFa="
								+ backFarest);
						ef("ZalteroApplication AsnyDataRefresh: may be an error,not find next page helper");
					}
				}
			}
		}
	}

	/**
	 * Returns a helper for the page only when it has a positive size, has been positioned, and its
	 * bitmap is not in use by a render; otherwise null. A negative page number always gives null.
	 */
	protected FEMBBitmapHelper getCacheBitmapHelper(int pageNumber,
			int currentcanvasstartx, int currentcanvasstarty) {
		int currentindex = getCurrentPageIndex();
		if (pageNumber < 0)
			return null;
		FEMBBitmapHelper helper;
		ArrayList<FEMBBitmapHelper> helperList = mBitmapHelperList;
		if (mBitmapHelperList != null) {
			for (Iterator<FEMBBitmapHelper> iterator = helperList.iterator(); iterator
					.hasNext();) {
				helper = iterator.next();
				if ((helper.getPageIndex() == pageNumber)
						&& helper.getSizeX() > 0
						&& helper.getSizeY() > 0
						&& helper.getStartX() != Integer.MAX_VALUE
						&& helper.getStartY() != Integer.MAX_VALUE
						&& !helper.BitmapIsUsing()) {
					return helper;
				}
			}
		}
		return null;
	}

	/**
	 * Renders the annotations again into every helper holding the current page, shifted by each
	 * helper's start. err reflects only the last such helper and stays -1 when none holds the
	 * page.
	 */
	protected void PDFAnnotForceRefreshCurrentHelperData() {
		int currentPageIndex = getCurrentPageIndex();
		FPDFPage fpage = (FPDFPage) getAndCacheZalteroPage(currentPageIndex);
		if (fpage != null) {
			int err = -1;
			ArrayList<FEMBBitmapHelper> helperList = mBitmapHelperList;
			for (FEMBBitmapHelper helper : helperList) {
				if (helper.getPageIndex() == currentPageIndex) {
					err = fpage.AnnotRTStartRender(helper.mBaseBitmap,
							-helper.getStartX(), -helper.getStartY(),
							helper.getSizeX(), helper.getSizeY(), 0);
				}
			}
			if (err != 0) {
				ef("ZalteroApplication PDFAnnotForceRefreshCurrentHelperData at last err!=0");
				return;
			}
			mOOMHappenTime = 0;
		} else {
			ef("ZalteroApplication PDFAnnotForceRefreshCurrentHelperData fpage==null");
		}
	}

	/*
	 * State: because _LoadAllOtherPageWhichSatisfySomeCondition is not invoked
	 * any more,this method is not used then No Use
	 */
	@Deprecated
	private boolean _CanLoadThisHelperAsOtherPage(FEMBBitmapHelper helper,
			boolean setvalue) {
		return false;
	}

	@Deprecated
	private int _LoadAllOtherPageWhichSatisfySomeCondition() {
		// No Use
		return 0;
	}

	/*****
	 * @function create a thumbnail of the whole page bitmap.
	 * @params curHelper:a helper who have the whole page bitmap;
	 * @return true if create thumbnail new successfully,false otherwise
	 ****/
	private boolean createCurrentPageThumbnail(FEMBBitmapHelper curHelper) {
		int err;
		if (curHelper == null || curHelper.mBaseBitmap == null)
			return false;
		int pagesizex = curHelper.getSizeX();
		int pagesizey = curHelper.getSizeY();
		int dibsizex = curHelper.mBaseBitmap.GetDIBWidth(), dibsizey = curHelper.mBaseBitmap
				.GetDIBHeight();
		// test if need reload thumbnail
		if (NeedToLoadThumbnail(dibsizex, dibsizey) != true)
			return false;
		int thumbnailheight, thumbnailwidth;
		if (pagesizex * Thumbnail_MaxHeight < pagesizey * Thumbnail_MaxWidth) {
			thumbnailheight = Thumbnail_MaxHeight;
			thumbnailwidth = pagesizex * Thumbnail_MaxHeight / pagesizey;
			if (thumbnailwidth > Thumbnail_MaxWidth)
				thumbnailwidth = Thumbnail_MaxWidth;
		} else {
			thumbnailwidth = Thumbnail_MaxWidth;
			thumbnailheight = pagesizey * Thumbnail_MaxWidth / pagesizex;
			if (thumbnailheight > Thumbnail_MaxHeight)
				thumbnailheight = Thumbnail_MaxHeight;
		}
		// The old thumbnail's DIB is destroyed before a new helper replaces it.
		if (mThumbnailHelper != null && mThumbnailHelper.mBaseBitmap != null)
			mThumbnailHelper.mBaseBitmap.DestroyDIB();
		mThumbnailHelper = new FEMBBitmapHelper(mZalteroDocument);

		err = mThumbnailHelper.mBaseBitmap.CreateDIB(thumbnailwidth,
				thumbnailheight, g_EMBDIB_Format, 0, -1);// no useFlags
		if (err != 0) {
			ef("ZalteroApplication : createCurrentPageThumbnail createDIB return "
					+ err);
		} else {
			// The new DIB is filled through Memset and placed at the page origin before the render
			// thread draws into it.
			mThumbnailHelper.mBaseBitmap.Memset(-1, -1);
			mThumbnailHelper.setStartX(0);
			mThumbnailHelper.setStartY(0);
			mThumbnailHelper.mAddressFlags = -1;
			mThumbnailHelper.setSizeX(thumbnailwidth);
			mThumbnailHelper.setSizeY(thumbnailheight);
			return true;
		}
		return false;
	}

	/**
	 * Message codes: -1 reports an error string and then completion; 0 delivers a loaded helper
	 * and then completion; 1 signals that loading started; 2 signals completion without data.
	 * Without a callback, every message is logged and ignored.
	 */
	final Handler AsnycHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mBitmapLoadedCallBack == null) {
				ef("ZalteroApplication: AsnycHandler: mBitmapLoadedCallBack==null");
				return;
			}
			switch (msg.what) {
			case -1:
				mBitmapLoadedCallBack.LoadBitmapOccurError((String) (msg.obj));
				mBitmapLoadedCallBack.informComplete();
				break;
			case 0:
				mBitmapLoadedCallBack
						.BitmapDataLoaded((FEMBBitmapHelper) msg.obj);
				mBitmapLoadedCallBack.informComplete();
				break;
			case 1:
				mBitmapLoadedCallBack.startLoadInform();
				break;
			case 2:
				mBitmapLoadedCallBack.informComplete();
				break;
			}
		}
	};

	/******
	 * Parses and renders the block of the helper's page in a new thread, then
	 * informs the callback through AsnycHandler.
	 ******/
	private void AsyncRenderBlock(FEMBBitmapHelper fbmsg,
			final boolean drawdataafterload) {
		track("ZalteroApplication AsyncLoadBitmap");
		vf("##$$AsnycLoop:AsyncRenderBlock,fbmsg=" + fbmsg
				+ ",drawdataafterload=" + drawdataafterload);
		if (fbmsg == null) {
			ef("ZalteroApplication:AsyncRenderBlock:somebody give me a null helper");
			return;
		}

		class RenderThread extends Thread {

			@Override
			public void run() {

				synchronized (ZalteroApplication.this) { ThreadUsingEMBCount++; }

				int err = 0;
				BasePage goalPage;

				ef("ZalteroApplication new Thread().run() id=" + this.getId()
						+ "thread count=" + ThreadUsingEMBCount);
				// Lookup uses the same lock as ClosePage in _ReleaseOnePageInList and
				// ArrangeZalteroCachePages, so it does not overlap a page being closed and removed.
				synchronized (FPDFPage.Page_Async) {
					goalPage = getAndCacheZalteroPage(fbmsg.getPageIndex());
				}
				// A page that cannot be loaded ends the thread without any handler message.
				if (goalPage == null) {
					// probably because this page metadata not loaded in List
					fbmsg.unlockBitmap(false);
					synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
					return;
				}
				// The start message is sent only after the page is known, so a failed lookup never
				// announces a load.
				AsnycHandler.sendEmptyMessage(1);

				ef("Thread forceStopThreads=" + forceStopThreads);

				/***** step1 parse the page data ***/
				int progress = goalPage.GetParseProgress();
				// Parsing runs only when unfinished, and link conversion happens only right after
				// such a parse, at the current page size.
				if (progress < 100) {
					err = goalPage.StartParse(false);
					if (forceStopThreads) {
						AsnycHandler.sendMessage(AsnycHandler.obtainMessage(-1,
								"Force Stop"));
						fbmsg.unlockBitmap(false);
						synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
						return;
					}
					/***** convert the url to device coordinate ***/
					if (g_HandleLink && err == 0
							&& goalPage instanceof FPDFPage) {
						FPDFPage fpage = (FPDFPage) goalPage;
						int linkErr = fpage
								.ConvertLinkToDeviceCoordinate(
										getCurrentPageSizeX(),
										getCurrentPageSizeY());
						if (linkErr != 0)
							ef("AsyncRenderBlock in thread ,ConvertLinkToDeviceCoordinate return "
									+ linkErr);
					}

				}
				// Only the parse step can have set err at this point, so this branch reports parse
				// failures.
				if (err != 0) {
					AsnycHandler.sendMessage(AsnycHandler.obtainMessage(-1,
							"StartParse return " + err));
					ef("AsyncRenderBlock in thread ,StartParse return " + err);
					fbmsg.unlockBitmap(false);
					synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
					return;
				}

				/***
				 * step2 create a thumbnail
				 ***/
				if (getReflowState() != true) {
					track("ZalteroApplication: Thumbnail goalPage.pageNumber="
							+ goalPage.GetPageNumber()
							+ ",thumbnail.page="
							+ (mThumbnailHelper == null ? -1 : mThumbnailHelper
									.getPageIndex()) + ",fbmsg.PageIndex="
							+ fbmsg.getPageIndex() + ",currentPageIndex="
							+ getCurrentPageIndex());
					/** render the whole page when not in reflow mode **/
					if (goalPage.GetPageNumber() == getCurrentPageIndex()
							&& createCurrentPageThumbnail(fbmsg)) {
						err = goalPage.StartRender(mThumbnailHelper.mBaseBitmap,
								0, 0, // won't need to consider the canvas
										// view,because the
										// whole page need to render like
										// thumbnail
								mThumbnailHelper.getSizeX(),// render the whole
															// page
								mThumbnailHelper.getSizeY(), 0,
								g_renderFlags, null, 0);
						if (err != 0) {
							// A failed thumbnail is destroyed and never gets a page index, so the
							// next render for this page tries again.
							mThumbnailHelper.Destory(true, true);
							ef("ZalteroApplication StartRender thumbnail error! err="
									+ err);
							ef("ZalteroApplication StartRender thumbnail  mThumbnailHelper.mBaseBitmap="
									+ mThumbnailHelper.mBaseBitmap
									+ "mThumbnailHelper.getSizeX()="
									+ mThumbnailHelper.getSizeX()
									+ "mThumbnailHelper.getSizeY()="
									+ mThumbnailHelper.getSizeY());
							/* Don't return. You have to do the next step */
						} else {
							// Setting the index only after success is what lets
							// NeedToLoadThumbnail skip this page later.
							mThumbnailHelper.setPageIndex(getCurrentPageIndex());
						}
					}

					/** step3 render block data **/
					goalPage.mNeedPause = true;
					err = goalPage.StartRender(fbmsg.mBaseBitmap,
							-fbmsg.getStartX(), -fbmsg.getStartY(),
							fbmsg.getSizeX(), fbmsg.getSizeY(), 0,
							g_renderFlags, null, 0);

					// HandleLink runs after the first render call and before any continuation.
					fbmsg.HandleLink(goalPage);

					/**
					 * step4 while the render asks to pause (8) and the main
					 * thread has not requested a pause, continue rendering
					 **/
					while (err == 8
							&& !fbmsg.RenderNeedToPause()) {
						mf("mParseUseWithRender");
						err = goalPage.ContinueRender(0);
						if (forceStopThreads) {
							AsnycHandler.sendMessage(AsnycHandler
									.obtainMessage(-1, "Force Stop"));
							fbmsg.unlockBitmap(false);
							synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
							return;
						}
					}
					goalPage.mNeedPause = false;
				} else {
					/* here we use RFStartRender Method */
					track("ZalteroApplication: thread RFStartRender msg="
							+ fbmsg + ",id=" + this.getId());
					// Reflow mode skips the thumbnail and renders the reflowed layout straight
					// into the helper.
					err = ((FPDFPage) goalPage).RFStartRender(fbmsg.mBaseBitmap,
							-fbmsg.getStartX(), -fbmsg.getStartY(),
							fbmsg.getSizeX(), fbmsg.getSizeY(), 0);
				}

				if (err == 0) {
					mOOMHappenTime = 0;
				}
				vf("ZalteroApplication: thread : fbmsg=" + fbmsg
						+ ",drawdataafterload=" + drawdataafterload);
				// Immediately unlock bitmap so other threads can share it
				fbmsg.unlockBitmap(false);

				// A render error is reported, but the thread still continues to step 5.
				if (err != 0) {
					AsnycHandler.sendMessage(AsnycHandler.obtainMessage(-1,
							"goalPage[" + goalPage.GetPageNumber()
									+ "].StartRender return " + err + ","
									+ String.valueOf(fbmsg)));
					ef("goalPage[" + goalPage.GetPageNumber()
							+ "].StartRender return " + err + ","
							+ String.valueOf(fbmsg));
				}

				/** step5 set the data and update the view(may be not visible) **/
				if (fbmsg.getPageIndex() == getCurrentPageIndex()){
					/**
					 * This call will block to wait the canvas canplay.so
					 * need to be invoke in the thread.
					 **/
					vf("need drawdataafter load fbmsg.getPageIndex()==getCurrentPageIndex()");
					// Polls every 100 ms until the callback allows drawing; forceStopThreads ends
					// the wait with a Force Stop error.
					while (mBitmapLoadedCallBack.CanDrawBitmapNow(fbmsg) == false) {
						if (forceStopThreads) {
							AsnycHandler.sendMessage(AsnycHandler
									.obtainMessage(-1, "Force Stop"));
							synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
							return;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					AsnycHandler.sendMessage(AsnycHandler.obtainMessage(0,
							fbmsg));
					synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
				} else {
					AsnycHandler.sendEmptyMessage(2);
					synchronized (ZalteroApplication.this) { ThreadUsingEMBCount--; }
				}
			}
		}
		RenderThread renderThread = new RenderThread();
		renderThread.start();

	}

	/**
	 * Scales another page's own size by the factor that maps the current page to its displayed
	 * size. A current page of 612 by 792 shown at 1080 by 1397 turns a 792 by 612 page into 1397
	 * by 1079. Returns -1, leaving p unchanged, when either page cannot be loaded.
	 */
	protected int getAppointPageOughtSizeAccordiingToCurrentPageSize(
			int pageIndex, Point p) {
		BasePage Page = getAndCacheZalteroPage(pageIndex);
		BasePage currrentPage = getAndCacheZalteroPage(getCurrentPageIndex());
		if (Page == null || currrentPage == null) {
			return -1;
		}
		if(mUseReflow){
			// In reflow mode every page takes the screen width and the current reflowed height.
			p.x = DocReaderActivity.mScreenWidth;
			p.y = getCurrentPageSizeY();
		} else {
			Page.GetPageSize(p);
			Point currentP = new Point();
			currrentPage.GetPageSize(currentP);
			int currentPageSizeX = getCurrentPageSizeX();
			// A zero dimension is divided as 1, so a page reporting no size cannot cause a
			// division by zero.
			p.x = p.x * currentPageSizeX / (currentP.x == 0 ? 1 : currentP.x);
			p.y = getCurrentPageSizeY() * p.y / (currentP.y == 0 ? 1 : currentP.y);
		}
		return 0;
	}

	public BaseDocument getZalteroDocument() {
		return mZalteroDocument;
	}
	/**
	 * Re-parses the reflow layout of all the cached pages; a page returning -1
	 * gets a new reflowed page first.
	 */
	private void _reReflowParseAllCachePage() {
		BasePage page;
		FPDFPage fpage;
		BaseDocument doc=getZalteroDocument();
		if(doc instanceof FPDFDocument ){
			ArrayList<BasePage> PageList = mZalteroPageList;
			// The layout width uses the same formula as ReflowCurrentPage, so all cached pages
			// share the current page's layout.
			int reflowWidth = (int) (DocReaderActivity.mScreenWidth / mReflowScale);
			for (Iterator<BasePage> iterator = PageList.iterator(); iterator.hasNext();) {
				page=iterator.next();
				fpage = (FPDFPage) page;
				if (fpage == null) {
					ef("ZalteroApplication : TurnToReflowMode FPDFPage fpage==null");
					continue;
				}
				int err=fpage.RFStartParse(reflowWidth,
						DocReaderActivity.mScreenHeight, g_ReflowFlags);
				if (err == -1) {
					fpage.AllocReflowedPage();
					err =fpage.RFStartParse(reflowWidth,DocReaderActivity.mScreenHeight,g_ReflowFlags) ;
					if (err != 0) {
						ef("ZalteroApplication : getAndCacheZalteroPage RFStartParse return "
								+ err);
					}
				}
			}
		}
	}

	/**
	 * @function load a page and add it to the cache list
	 * @return null when error would be occurred
	 **/
	private BasePage loadAndCacheBasePage(int pageNumber) {
		BasePage page = null;
		BasePage goalPage = null;
		int err;
		if (mZalteroDocument != null) {
			if (mZalteroDocument instanceof FPDFDocument) {

				goalPage = new FPDFPage();
			}
			// A failed load is only logged, and the method then returns null.
			err = goalPage.LoadPage(mZalteroDocument, pageNumber);
			if (err != 0) {
				ef("ZalteroApplication : loadAndCacheBasePage : LoadPage return " +
						err+",pageNumber="+pageNumber);
			} else {
				if(goalPage instanceof FPDFPage){
					FPDFPage fpage=(FPDFPage)goalPage;
					fpage.AnnotGetCount();
				}
				mZalteroPageList.add(goalPage);
				page = goalPage;
			}
		}
		return page;
	}
	
	/**
	 * Searches the cache from the end and loads the page on a miss, under FPDFPage.Page_Async. A
	 * hit returns inside the lock, so the background InitCachePages load starts only after a miss
	 * and only with neighbour caching on. The result is null when loading fails.
	 */
	protected BasePage getAndCacheZalteroPage(int pageNumber) {	
		BasePage p = null;
		ArrayList<BasePage> PageList = mZalteroPageList;
		int i;
		synchronized (FPDFPage.Page_Async) {
			for (i = (PageList == null ? -1 : PageList.size() - 1); i >= 0; i--) {
				p = PageList.get(i);
				if (p != null && p.GetPageNumber() == pageNumber) {
					return p;
				}
			}
			// p is not null, should reset to null
			p = null;
			mf("###########getAndCacheZalteroPage before loadAndCacheBasePage pageNumber="+pageNumber);
			p = loadAndCacheBasePage(pageNumber);
		}
		if(g_shallWeCacheOtherPageHelper) {
			// The background load holds FPDFPage.Page_Async for the whole window, so it cannot
			// interleave with lookups, closes or removals on the page list.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (FPDFPage.Page_Async) {
						InitCachePages();
					}
				}
			}).start();
		}
		return p;
	}
	
	/**
	 * @function: convert the links of all the cached pages to device
	 *            coordinates
	 **/
	private void updatePagesDeviceLinks() {
		BasePage p;
		ArrayList<BasePage> PageList = mZalteroPageList;
		for (int i = (PageList == null ? -1 : PageList.size() - 1); i >= 0; i--) {
			p = PageList.get(i);
			if(p instanceof FPDFPage ){
				FPDFPage fpage = (FPDFPage) p;
				if (p != null) {
					fpage.ConvertLinkToDeviceCoordinate(
							getCurrentPageSizeX(), getCurrentPageSizeY());
				}
			}
		}
	}
	
	/**
	 * @function: close a cached page and remove it from the list
	 * @return 0 on succeed, -1 when the page is not cached
	 ***/
	protected int _ReleaseOnePageInList(int pageindex) {
		BasePage p;
		ArrayList<BasePage> PageList = mZalteroPageList;
		for (int i = PageList.size() - 1; i >= 0; i--) {
			p = PageList.get(i);
			if (p.GetPageNumber() == pageindex) {
				synchronized (FPDFPage.Page_Async) {
					p.ClosePage();
					PageList.remove(i);
				}
				return 0;
			}
		}
		return -1;
	}

	/**
	 * With closeNative false the list is emptied without closing the pages.
	 */
	protected void ReleaseAllZalteroCachePages(boolean closeNative) {
		if (mZalteroPageList != null) {
			ArrayList<BasePage> PageList = mZalteroPageList;
			synchronized (FPDFPage.Page_Async) {
				for (int i = PageList.size() - 1; closeNative && i >= 0; i--)
					PageList.get(i).ClosePage();
				PageList.clear();
			}
		}
	}

	/**
	 * A page is kept while any helper still holds it, because a render into that helper may need
	 * the page again.
	 */
	private boolean pageCanbeRelase(int pageindex) {
		ArrayList<FEMBBitmapHelper> helperList = mBitmapHelperList;
		for (FEMBBitmapHelper helper : helperList) {
			if (helper.getPageIndex() == pageindex) {
				return false;
			}
		}
		return true;
	}

	protected void SuitableFreePartZalteroCachePages() {

		BaseDocument doc = getZalteroDocument();
		if (doc != null) {
			int pagecount = doc.GetPageCount();
			int curIndex = getCurrentPageIndex();
			int cacheCount = g_CachePageCount;
			int freecount = ArrangeZalteroCachePages(curIndex, pagecount,
					cacheCount);
			mf("ZalteroApplication SuitableFreePartZalteroCachePages free page count ="
					+ freecount);
		}
	}

	/**
	 * Important: render thread may still in process,so closePage is
	 * synchronized **/
	private int ArrangeZalteroCachePages(int currentPageIndex, int pageCount,
			int suitSize) {
		track("ZalteroApplication ArrangeZalteroCachePages");
		int releasePageCount = 0;
		ArrayList<BasePage> PageList = mZalteroPageList;
		BasePage p;
		int currentListSize = PageList.size();
		if (currentListSize <= suitSize || pageCount <= suitSize) {
			return 0;
		}
		int radius = suitSize >> 1;
		if (currentPageIndex < radius) {
			radius = suitSize - currentPageIndex;
		}
		if (pageCount - currentPageIndex < radius) {
			radius = suitSize - pageCount + currentPageIndex;
		}
		for (int i = currentListSize - 1; i >= 0; i--) {
			p = PageList.get(i);
			if (Math.abs(p.GetPageNumber() - currentPageIndex) > radius
					&& pageCanbeRelase(p.GetPageNumber())) {
				releasePageCount++;
				synchronized (FPDFPage.Page_Async) {
					p.ClosePage();
					PageList.remove(i);
				}
			}
		}
		return releasePageCount;
	}

	/**
	 * Shows a short toast only when App_DebugState is on.
	 */
	public static void ToastToUser(Context context, String message) {
		if (App_DebugState) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void ToastShow(Context context, String message) {
	}

	/**
	 * vt, vf, mf, mt and track log only with App_DebugState, and ef and et only with
	 * App_DebugError; every logger without a tag argument uses ZalteroErr.
	 */
	public static void vt(String tag, String text) {
		if (!App_DebugState)
			return;
		Log.v(tag, text);
	}

	public static void vf(String text) {
		if (!App_DebugState)
			return;
		Log.v(TAG, text);
	}

	public static void ef(String text) {
		if (!App_DebugError)
			return;
		Log.e(TAG, text);
	}

	public static void et(String tag, String text) {
		if (!App_DebugError)
			return;
		Log.e(tag, text);
	}

	public static void mf(String text) {
		if (!App_DebugState)
			return;
		Log.v(TAG, text);
	}

	public static void mt(String tag, String text) {
		if (!App_DebugState)
			return;
		Log.v(tag, text);
	}

	private static final String TAG_MES = "ZalteroErr";
	private static final String TAG_ERR = "ZalteroErr";
	private static final String TAG_Track = "ZalteroErr";

	public static void track(String msg) {
		if (App_DebugState) {
			Log.v(TAG_Track, msg);
		}
	}

	private void EmbErrorHandle(int err, String function, int libtype) {
	}

	// below code to free activity handler when exiting.
	ArrayList<DocReaderActivity> activityList = new ArrayList<DocReaderActivity>();

	/**
	 * Tracks open reader activities, so CloseOtherActivities can finish all but one.
	 */
	void registActivity(DocReaderActivity activity) {
		ef("0000000000000 registActivity+"+activity);
		activityList.add(activity);
	}

	void removeActivity(DocReaderActivity activity) {
		ef("0000000000000 removeActivity+"+activity);
		activityList.remove(activity);
	}

	/**
	 * Finishes every registered activity except the given one, then leaves the list holding only
	 * that activity. The size is read once before the loop.
	 */
	void CloseOtherActivities(DocReaderActivity activity) {
		for (int i = 0, N = activityList.size(); i < N; i++) {
			if (activityList.get(i) == activity) {
				continue;
			}
			activityList.get(i).finish();
		}
		activityList.clear();
		activityList.add(activity);
	}
}
