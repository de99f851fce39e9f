/*
 * Draws rendered document pages onto an Android surface, along with a checkerboard placeholder,
 * link and search-hit boxes, one-shot highlight boxes and a pencil stroke. The owning
 * DocReaderActivity drives it through OptimizedDrawPageDataToCanvas. That method either clips the
 * work to the visible screen or falls back to DrawDataToCanvas, which paints both page bitmaps in
 * full under a translate and an optional scale. All drawing locks the whole canvas while
 * synchronized on the SurfaceHolder, so these methods never paint at the same time. When the
 * surface changes, SurfacePrepared publishes the view size into the activity's static screen
 * fields, which the clipped path later uses as its screen rectangle. Highlights go through a
 * pending-rects field and a flag that the next full-bitmap pass consumes once.
 */
package com.Zaltero.Mobile.PDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Zaltero.Native.BasePage;
import com.Zaltero.Native.Rectangle;

import java.util.ArrayList;

/**
 * The context passed to the constructor is cast to DocReaderActivity throughout, so this view must
 * be inflated inside that activity or the first draw throws ClassCastException.
 */
public class DocReaderSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Shader paint that tiles the checkerboard built by makeBitmap1; it marks page areas that have
	 * no rendered bitmap yet.
	 */
	private Paint mBackGroudPaint = null;
	private Paint mLinkPaint = null;
	private Paint mSearchPaint = null;

	private Paint mEMBDataPaint = null;
	/**
	 * Fills the entire surface before any page is drawn, so gaps between and around pages show
	 * this gray.
	 */
	private int mSurfaceBgColor = 0xffaaaaaa;

	/**
	 * Side of one checkerboard square in pixels; the tile is twice this on each side, so 15 gives
	 * a 30x30 tile.
	 */
	private static final int Board_width = 15;
	private Context mContext = null;
	/**
	 * Also the monitor object every drawing method synchronizes on.
	 */
	SurfaceHolder mSurfaceHolder;
	private Shader mShader1 = null;

	protected static final int Highlight_Opacity_Min = 10;
	protected static final int Highlight_Opacity_Max = 80;

	/**
	 * Becomes true only after the first surfaceChanged has run SurfacePrepared.
	 */
	protected boolean mSurfaceInited = false;

	/**
	 * Paint for the boxes drawn by __DrawAnnotHighlightsRect.
	 */
	protected Paint mHighlightPaint = null;

	/**
	 * Pencil stroke drawn by __DrawAnnotPencil; while null, the pencil draw is skipped.
	 */
	protected Path mPencilPath = null;

	protected Paint mPencilPaint = null;

	/**
	 * Highlight boxes in screen coordinates, waiting to be drawn on the next pass that paints the
	 * current page bitmap.
	 */
	private Rectangle[] mLastPaintrects = null;
	/**
	 * One-shot flag: the drawing paths clear it after their first current-page pass, even when
	 * mLastPaintrects is null.
	 */
	private boolean mNeedDrawHighlightRects = true;

	/**
	 * Drops the pencil stroke and the stored search hits, so later redraws show neither until they
	 * are set again.
	 */
	protected void ReleaseResource() {
		if (mPencilPath != null) {
			mPencilPath.reset();
		}
		mPencilPath = null;
		if (mSearchRect != null) {
			mSearchRect.clear();
		}
	}

	/**
	 * Link rectangles are used as device coordinates. A page smaller than the screen is centred
	 * by the canvas start the reader passes, so the rectangles need no offset of their own.
	 */
	private void _drawLink(FEMBBitmapHelper helper, Canvas canvas) {
		DocReaderActivity acti = (DocReaderActivity) mContext;
		// Links are hidden when the activity turns them off or while it is in reflow mode.
		if (!acti.needDrawLink() || acti.getReflowState()) {
			return;
		}
		ArrayList<Rectangle> helperLinkList = helper.linkAreas;
		if (helperLinkList == null || helperLinkList.size() <= 0) {
			return;
		}
		Paint p = mLinkPaint;
		for (int i = 0; i < helperLinkList.size(); i++) {
			canvas.drawRect(helperLinkList.get(i).toAndroidRect(), p);
		}
	}

	/**
	 * Search hits in page coordinates, filled from outside this file; _drawSearch converts copies
	 * on each draw and leaves these untouched.
	 */
	final ArrayList<Rectangle> mSearchRect = new ArrayList<Rectangle>();

	/**
	 * Draws search hits only for the page the activity marks as the search target, and only those
	 * that overlap the helper's rendered bitmap.
	 */
	private void _drawSearch(FEMBBitmapHelper currentHelper, Canvas canvas) {
		DocReaderActivity acti = (DocReaderActivity) mContext;
		if (acti.getReflowState()) {
			return;
		}
		int rectcount = mSearchRect.size();
		if (rectcount <= 0) {
			return;
		}
		// Hits belong to a single page, so another page's helper draws nothing here.
		if (((DocReaderActivity) mContext).mSearchTargetPageIndex != currentHelper
				.getPageIndex()) {
			return;
		}
		// we must check every rect
		BasePage page = ((ZalteroApplication) ((DocReaderActivity) mContext)
				.getApplication())
				.getAndCacheZalteroPage(currentHelper.getPageIndex());
		ArrayList<Rectangle> needDrawSearchArray = new ArrayList<Rectangle>();
		// Area the helper's bitmap covers, from its start offset to start plus DIB size; hits
		// outside it are dropped.
		Rectangle helperRect = new Rectangle();
		helperRect.left = currentHelper.getStartX();
		helperRect.top = currentHelper.getStartY();
		helperRect.right = helperRect.left
				+ currentHelper.mBaseBitmap.GetDIBWidth();
		helperRect.bottom = helperRect.top
				+ currentHelper.mBaseBitmap.GetDIBHeight();
		for (int i = 0; i < rectcount; i++) {
			// A copy is converted because PageToDeviceRect writes its result into the rectangle
			// passed in; converting the stored entry would turn mSearchRect into device
			// coordinates and break the next draw.
			Rectangle tempRect = new Rectangle(mSearchRect.get(i));
			page.PageToDeviceRect(0, 0, currentHelper.getSizeX(),
					currentHelper.getSizeY(), 0, tempRect);
			// A null intersection means the hit lies entirely outside the bitmap area.
			if (Rectangle.IntersectionRect(tempRect, helperRect) == null) {
				continue;
			}
			needDrawSearchArray.add(tempRect);
		}
		Paint p = mSearchPaint;
		for (Rectangle r : needDrawSearchArray) {
			canvas.drawRect(r.toAndroidRect(), p);
		}
	}

	/**
	 * Paints only the pencil stroke onto a freshly locked canvas, without redrawing the pages, and
	 * returns quietly when the surface is not ready.
	 */
	protected void DrawJustAnnotPencilPrayDoubleBuffering() {
		Canvas canvas = null;
		// Holding the holder lock keeps this stroke from interleaving with a full page redraw.
		synchronized (mSurfaceHolder) {
			try {
				canvas = mSurfaceHolder.lockCanvas(null);
				if (canvas == null) {
					ZalteroApplication
							.vf("DocReaderSurfaceView:DrawDataToCanvas:canvas==null;surface not ready");
					return;
				}
				__DrawAnnotPencil(canvas);
			} finally {
				if (canvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

	}

	/**
	 * Does not paint by itself: it stores the boxes, arms the flag and asks the activity to
	 * redraw, so the boxes show up in the next page pass.
	 */
	protected void DrawJustAnnotHighlightPrayDoubleBuffering(
			DocReaderActivity act, Rectangle[] rects,
			boolean doDoubleBufferingPaint) {
		// Kept by reference; the array is read later during the redraw.
		mLastPaintrects = rects;
		mNeedDrawHighlightRects = true;
		act._CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	/**
	 * Expects rects already in screen coordinates; the callers undo the page transform before
	 * calling.
	 */
	private void __DrawAnnotHighlightsRect(Canvas canvas, Rectangle[] rects) {
		Paint p = mHighlightPaint;
		for (Rectangle r : rects) {
			canvas.drawRect(r.toAndroidRect(), p);
		}
	}

	private void __DrawAnnotPencil(Canvas canvas) {
		DocReaderActivity acti = (DocReaderActivity) mContext;
		// Like links, the stroke is not shown in reflow mode.
		if (acti.getReflowState() || mPencilPath == null)
			return;
		canvas.drawPath(mPencilPath, mPencilPaint);

	}

	public DocReaderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = getHolder();
		// Registering here makes the surfaceChanged callback run SurfacePrepared, which must
		// happen before the screen size fields are valid.
		mSurfaceHolder.addCallback(this);
		// REPEAT in both directions tiles the two-by-two checkerboard across any rectangle filled
		// with mBackGroudPaint.
		mShader1 = new BitmapShader(makeBitmap1(0xffcccccc, 0xffffffff,
				Board_width), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mBackGroudPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mBackGroudPaint.setShader(mShader1);
		mLinkPaint = new Paint();
		mLinkPaint.setColor(Color.BLUE);
		mLinkPaint.setAlpha(50);
		mSearchPaint = new Paint();
		// setAlpha replaces the alpha byte of the color set just before, so the hit boxes are
		// drawn at alpha 100 of 255.
		mSearchPaint.setColor(0x00ffbd00);
		mSearchPaint.setAlpha(100);
	}

	/**
	 * Full, untrimmed redraw used when the canvas does not line up with the page or a zoom scale
	 * is active. It returns -2 when a requested page has no background rectangle, -1 when the
	 * surface is not ready and 0 after posting the frame.
	 */
	private int DrawDataToCanvas(FEMBBitmapHelper currentPageHelper,
			FEMBBitmapHelper otherPageHelper, int showCurrentPage,
			int showOtherPage, int canvasx, int canvasy, float scale,
			int scaleX, int scaleY) {
		ZalteroApplication
				.track("DocReaderSurfaceView _DrawDataToCanvas Start,"
						+ System.currentTimeMillis());
		// A negative index means that page is not shown, so its rectangle stays null.
		final Rectangle currentPageRect = showCurrentPage >= 0 ? ((DocReaderActivity) mContext)
				.GetPageBackGroundRect(showCurrentPage) : null;
		final Rectangle otherPageRect = showOtherPage >= 0 ? ((DocReaderActivity) mContext)
				.GetPageBackGroundRect(showOtherPage) : null;
		// With a page rectangle, the bitmap area is that rectangle's corner plus the helper's
		// start offset, extended by the DIB size. Without one, the activity supplies the area from
		// its current state.
		final Rectangle currentHelperRect = currentPageRect != null ? currentPageHelper == null || currentPageHelper.mBaseBitmap == null ? null
				: new Rectangle(currentPageRect.left
						+ currentPageHelper.getStartX(), currentPageRect.top
						+ currentPageHelper.getStartY(), currentPageRect.left
						+ currentPageHelper.getStartX() + currentPageHelper.mBaseBitmap.GetDIBWidth(),
						currentPageRect.top + currentPageHelper.getStartY() +
						currentPageHelper.mBaseBitmap.GetDIBHeight()) : currentPageHelper == null ? null : ((DocReaderActivity) mContext)
						.GetDirtyRectWithFBitmapHelperWithActivityState(currentPageHelper);
		final Rectangle otherHelperRect = otherPageRect != null ? otherPageHelper == null || otherPageHelper.mBaseBitmap == null ? null
				: new Rectangle(otherPageRect.left
						+ otherPageHelper.getStartX(), otherPageRect.top
						+ otherPageHelper.getStartY(), otherPageRect.left
						+ otherPageHelper.getStartX() + otherPageHelper.mBaseBitmap.GetDIBWidth(),
						otherPageRect.top + otherPageHelper.getStartY() +
						otherPageHelper.mBaseBitmap.GetDIBHeight()) : otherPageHelper == null ? null : ((DocReaderActivity) mContext)
						.GetDirtyRectWithFBitmapHelperWithActivityState(otherPageHelper);
		// Only the current-page error is logged when both are missing, since the else-if stops at
		// the first.
		if (showCurrentPage >= 0 && currentPageRect == null) {
			ZalteroApplication
					.ef("DocReaderSurfaceView:DrawDataToCanvas:currentHelperRect==null:"
							+ showCurrentPage);
			return -2;
		} else if (showOtherPage >= 0 && otherPageRect == null) {
			ZalteroApplication
					.ef("DocReaderSurfaceView:DrawDataToCanvas:otherPageRect==null:"
							+ showOtherPage);
			return -2;
		}

		ZalteroApplication.vf("$$$$$$$$$$$$$$");
		ZalteroApplication.vf("$$$$otherPageRect=" + otherPageRect);
		ZalteroApplication.vf("$$$$otherHelperRect=" + otherHelperRect);
		ZalteroApplication.vf("$$$$otherPageHelper=" + otherPageHelper);

		Canvas canvas = null;

		// All surface drawing in this view takes this same lock.
		synchronized (mSurfaceHolder) {
			try {
				canvas = mSurfaceHolder.lockCanvas(null);
				if (canvas == null) {
					ZalteroApplication
							.vf("DocReaderSurfaceView:DrawDataToCanvas:canvas==null;surface not ready");
					return -1;
				}
				canvas.drawColor(mSurfaceBgColor);
				// Translate, then scale about (scaleX, scaleY), maps page-layout coordinates onto
				// the screen. A scale of 0 or less leaves only the translation.
				canvas.translate(-canvasx, -canvasy);
				if (scale > 0) {
					canvas.scale(scale, scale, scaleX, scaleY);
				}
				// otherPageHelper
				if (otherPageHelper == null || otherHelperRect == null
						|| otherPageHelper.getSizeX() <= 0
						|| otherPageHelper.getSizeY() <= 0
						|| otherPageHelper.mBaseBitmap == null
						|| !otherPageHelper.mBaseBitmap.BitmapHasCreate()) {
					// The other page is drawn first so the current page, drawn afterwards, lies on
					// top where they overlap. With no usable bitmap, only the checkerboard over
					// its rectangle is painted.
					if (otherPageRect != null) {
						canvas.drawRect(otherPageRect.toAndroidRect(),
								mBackGroudPaint);
					}
				} else {
					ZalteroApplication.mf("DocReaderSurfaceView:DrawDataToCanvas:otherHelperRect="
							+ otherHelperRect);

					// draw background
					if (otherPageRect != null
							&& !otherPageRect.ValuesEqual(otherHelperRect)) {
						canvas.drawRect(otherPageRect.toAndroidRect(),
								mBackGroudPaint);
					}
					otherPageHelper.mBaseBitmap.DrawToCanvas(
							otherHelperRect.left,
							otherHelperRect.top,
							0,
							0,
							otherPageHelper.mBaseBitmap.GetDIBWidth(),
							otherPageHelper.mBaseBitmap.GetDIBHeight(), canvas);

				}

				// currentpage
				if (currentPageHelper == null || currentHelperRect == null
						|| currentPageHelper.getSizeX() <= 0
						|| currentPageHelper.getSizeY() <= 0
						|| currentPageHelper.mBaseBitmap == null
						|| !currentPageHelper.mBaseBitmap.BitmapHasCreate()) {
					// Without a usable current bitmap, only its placeholder is drawn, and links,
					// search hits and highlights are skipped for this frame.
					if (currentPageRect != null) {
						ZalteroApplication
								.mf("DocReaderSurfaceView:DrawDataToCanvas:currentPageRect="
										+ currentPageRect);
						canvas.drawRect(currentPageRect.toAndroidRect(),
								mBackGroudPaint);
					} else {
						ZalteroApplication
								.mf("DocReaderSurfaceView:DrawDataToCanvas:currentPageRect=null");
					}
					ZalteroApplication
							.mf("###DocReaderSurfaceView:DrawDataToCanvas:currentPageHelper not drawed!!!");

				} else {
					ZalteroApplication.mf("###DocReaderSurfaceView:DrawDataToCanvas:currentHelperRect="
							+ currentHelperRect);
					ZalteroApplication
							.vf("&&&DocReaderSurfaceView currentdibw="
									+ currentPageHelper.mBaseBitmap
											.GetDIBWidth() + ",currentdibh="
									+ currentPageHelper.mBaseBitmap
											.GetDIBHeight());

					// draw background
					if (currentPageRect != null
							&& !currentPageRect
									.ValuesEqual(currentHelperRect)) {
						ZalteroApplication
								.mf("DocReaderSurfaceView:DrawDataToCanvas:currentPageRect="
										+ currentPageRect);
						canvas.drawRect(currentPageRect.toAndroidRect(),
								mBackGroudPaint);
					} else {
						ZalteroApplication
								.mf("DocReaderSurfaceView:DrawDataToCanvas:currentPageRect=null");
					}

					// The whole DIB is copied, from source (0, 0), to the bitmap area computed
					// before locking.
					currentPageHelper.mBaseBitmap.DrawToCanvas(
							currentHelperRect.left, currentHelperRect.top, 0, 0,
							currentPageHelper.mBaseBitmap.GetDIBWidth(),
							currentPageHelper.mBaseBitmap.GetDIBHeight(), canvas);

					// draw other things
					_drawLink(currentPageHelper, canvas);
					// Link and search boxes go in the transformed page space, so they follow the
					// translation and scale.
					_drawSearch(currentPageHelper, canvas);
					// The flag is checked only here, so highlights wait for a frame that actually
					// paints the current bitmap.
					if (mNeedDrawHighlightRects) {
						if (mLastPaintrects != null) {
							// Scaling by 1/scale and then translating by +canvasx, +canvasy undoes
							// the earlier translate-then-scale, so highlights land in plain screen
							// coordinates; restore brings the page transform back.
							canvas.save();
							if (scale > 0) {
								canvas.scale(1 / scale, 1 / scale, scaleX, scaleY);
							}
							canvas.translate(canvasx, canvasy);
							__DrawAnnotHighlightsRect(canvas, mLastPaintrects);
							canvas.restore();
						}
						mNeedDrawHighlightRects = false;
					}
				}

			} finally {
				if (canvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
		ZalteroApplication.track("DocReaderSurfaceView _DrawDataToCanvas END,"
				+ System.currentTimeMillis());
		// The other-page-only path also reaches 0, because nothing above checks whether the
		// current bitmap was drawn.
		return 0;
	}

	/**
	 * Entry point for page redraws. When the canvas matches the page and no scale is active, it
	 * copies only the parts of each bitmap that fall inside the screen rectangle; otherwise it
	 * delegates to DrawDataToCanvas. It returns that method's code, or here -1 for a missing
	 * surface or any exception raised while drawing.
	 */
	protected int OptimizedDrawPageDataToCanvas(
			FEMBBitmapHelper currentPageHelper, int showPageBackGround, int currentPageSizeY,
			FEMBBitmapHelper otherPageHelper, int showOtherPageBackGround,
			boolean canvasmatchpage, int canvasx, int canvasy, float scale,
			int scaleX, int scaleY) {
		ZalteroApplication
				.track("DocReaderSurfaceView OptimizedDrawPageDataToCanvas Start,"
						+ System.currentTimeMillis());
		int result = 0;
		// Any positive scale goes to the full path, so in the clipped branch below scale is always
		// 0 or less and only a translation applies.
		if (!canvasmatchpage || scale > 0) {
			result = DrawDataToCanvas(currentPageHelper, otherPageHelper,
					showPageBackGround, showOtherPageBackGround, canvasx,
					canvasy, scale, scaleX, scaleY);
		} else {
			// Visible area in page-layout coordinates, built from the static size that
			// SurfacePrepared stores.
			final Rectangle screenRect = new Rectangle(canvasx, canvasy,
					canvasx + DocReaderActivity.mScreenWidth, canvasy
							+ DocReaderActivity.mScreenHeight);
			final Rectangle currentPageBgRect = showPageBackGround >= 0 ? ((DocReaderActivity) mContext)
					.GetPageBackGroundRect(showPageBackGround) : null;
			// Same bitmap-area rule as in DrawDataToCanvas: page rectangle plus helper start and
			// DIB size, or the activity's rectangle when the page is not shown.
			final Rectangle embDataValidateRect = currentPageHelper == null || currentPageHelper.mBaseBitmap == null ? null
					: currentPageBgRect == null ? ((DocReaderActivity) mContext)
							.GetDirtyRectWithFBitmapHelperWithActivityState(currentPageHelper)
							: new Rectangle(
									currentPageBgRect.left
											+ currentPageHelper.getStartX(),
									currentPageBgRect.top
											+ currentPageHelper.getStartY(),
									currentPageBgRect.left
											+ currentPageHelper.getStartX()
											+ currentPageHelper.mBaseBitmap.GetDIBWidth(),
									currentPageBgRect.top
											+ currentPageHelper.getStartY()
											+ currentPageHelper.mBaseBitmap.GetDIBHeight());
			// The placeholder is skipped only when the current bitmap alone covers the whole
			// screen; a missing bitmap always needs it.
			final boolean needDrawCurrentBackGround = embDataValidateRect == null ? true
					: embDataValidateRect.Contains(screenRect) ? false : true;

			final Rectangle otherPageBgRect = showOtherPageBackGround >= 0 ? ((DocReaderActivity) mContext)
					.GetPageBackGroundRect(showOtherPageBackGround) : null;
			final Rectangle otherEmbDataValidateRect = otherPageHelper == null || otherPageHelper.mBaseBitmap == null ? null
					: otherPageBgRect == null ? ((DocReaderActivity) mContext)
							.GetDirtyRectWithFBitmapHelperWithActivityState(otherPageHelper)
							: new Rectangle(
									otherPageBgRect.left
											+ otherPageHelper.getStartX(),
									otherPageBgRect.top
											+ otherPageHelper.getStartY(),
									otherPageBgRect.left
											+ otherPageHelper.getStartX()
											+ otherPageHelper.mBaseBitmap.GetDIBWidth(),
									otherPageBgRect.top
											+ otherPageHelper.getStartY()
											+ otherPageHelper.mBaseBitmap.GetDIBHeight());
			// The other page gets a placeholder unless its rendered area matches its page
			// rectangle exactly.
			final boolean needDrawOtherBackGround = otherPageBgRect == null ? false
					: otherPageBgRect.ValuesEqual(otherEmbDataValidateRect) ? false
							: true;
			Canvas canvas = null;
			synchronized (mSurfaceHolder) {
				try {
					canvas = mSurfaceHolder.lockCanvas(null);

					if (canvas == null) {
						ZalteroApplication
								.vf("DocReaderSurfaceView:OptimizedDrawPageDataToCanvas:canvas==null;surface not ready");
						return -1;
					}

					ZalteroApplication
							.ef("DocReaderSurfaceView:OptimizedDrawPageDataToCanvas start draw =======================needDrawCurrentBackGround="
									+ needDrawCurrentBackGround);

					// Clears the frame before any page part is copied, because each lock here
					// repaints the whole canvas.
					canvas.drawColor(mSurfaceBgColor);
					canvas.translate(-canvasx, -canvasy);
					if (scale > 0) {
						canvas.scale(scale, scale, scaleX, scaleY);
					}
					// The placeholder is clipped to the screen so off-screen parts of the page are
					// not painted.
					if (needDrawOtherBackGround) {
						Rectangle tempR = Rectangle.IntersectionRect(
								screenRect, otherPageBgRect);
						if (tempR != null) {
							canvas.drawRect(tempR.toAndroidRect(),
									mBackGroudPaint);
						}
					}
					if (otherEmbDataValidateRect != null
							&& otherPageHelper.mBaseBitmap != null
							&& otherPageHelper.mBaseBitmap.BitmapHasCreate()) {
						Rectangle tempR2 = Rectangle.IntersectionRect(
								screenRect, otherEmbDataValidateRect);
						if (tempR2 != null) {
							// The canvas position is saved before tempR2 is moved into the other
							// bitmap's coordinates, because it is the copy destination while
							// tempR2 becomes the copy source.
							int otherEmbDataCanvasStartX, otherEmbDataCanvasStartY;
							otherEmbDataCanvasStartX = tempR2.left;
							otherEmbDataCanvasStartY = tempR2.top;

							// map the visible area into the other page's bitmap
							if (otherPageHelper.getPageIndex() == showPageBackGround - 1) {
								// draw last page
								tempR2.left -= otherPageHelper.getStartX();
								tempR2.right -= otherPageHelper.getStartX();

								// When the other page comes right before the current one, the rows
								// are shifted down by that bitmap's DIB height plus 80. Any other
								// page index leaves tempR2 in canvas coordinates for the bounds
								// check below.
								tempR2.top += otherPageHelper
										.mBaseBitmap.GetDIBHeight()
										+ 80;
								tempR2.bottom += otherPageHelper
										.mBaseBitmap.GetDIBHeight()
										+ 80;
							} else if (otherPageHelper.getPageIndex() == showPageBackGround + 1) {
								// draw next page
								tempR2.left -= otherPageHelper.getStartX();
								tempR2.right -= otherPageHelper.getStartX();
								// When the other page comes right after, the rows move up by the
								// current page height, 80 and the helper's startY. Example: top
								// 1100 with currentPageSizeY 1000 and startY 0 becomes 1100 - 1080
								// = 20.
								tempR2.top -= currentPageSizeY
										+ 80
										+ otherPageHelper.getStartY();
								tempR2.bottom -= currentPageSizeY
										+ 80
										+ otherPageHelper.getStartY();
							}
							// A source area outside the DIB throws; the catch turns this into -1,
							// and finally still posts the partly drawn frame.
							if (!new Rectangle(0, 0,
									otherPageHelper.mBaseBitmap.GetDIBWidth(),
									otherPageHelper.mBaseBitmap.GetDIBHeight())
									.Contains(tempR2)) {
								throw new Exception(
										"DocSurfaceView:OptimizedDrawPageDataToCanvas:you get a embDataValidateRect not in dibRect");
							}
							otherPageHelper.mBaseBitmap.DrawToCanvas(
									otherEmbDataCanvasStartX,
									otherEmbDataCanvasStartY, tempR2.left,
									tempR2.top, tempR2.right - tempR2.left,
									tempR2.bottom - tempR2.top, canvas);
						}
					}
					// A scaled crop of the page thumbnail is preferred for the uncovered area; the
					// checkerboard is used only if that draw does not return 0.
					if (needDrawCurrentBackGround) {
						// try the current page thumbnail before falling back to the chess background
						boolean ChessBackGround = true;
						FEMBBitmapHelper curPageThumb = ((DocReaderActivity) mContext)
								.getCurrentPageThumbnailHelper();
						if (curPageThumb != null) {
							ZalteroApplication
									.ef("DocReaderSurfaceView:curPageThumb.getPageIndex()"
											+ curPageThumb.getPageIndex()
											+ ",currentPageHelper.getPageIndex()="
											+ (currentPageHelper == null ? -1
													: currentPageHelper
															.getPageIndex()));
						} else {
							ZalteroApplication
									.ef("DocReaderSurfaceView:curPageThumb just null");
						}
						// Only the on-screen part of the current page rectangle is filled.
						Rectangle visibleRect = Rectangle.IntersectionRect(screenRect, currentPageBgRect);
						if (curPageThumb != null
								&& curPageThumb.mBaseBitmap != null && visibleRect != null) {
							Rectangle thumbnailRect = new Rectangle(0, 0,
									curPageThumb.mBaseBitmap.GetDIBWidth(),
									curPageThumb.mBaseBitmap.GetDIBHeight());
							int sw = visibleRect.right - visibleRect.left;
							int sh = visibleRect.bottom - visibleRect.top;
							int pw = currentPageBgRect.right
									- currentPageBgRect.left;
							int ph = currentPageBgRect.bottom
									- currentPageBgRect.top;
							int tw = thumbnailRect.right - thumbnailRect.left;
							int th = thumbnailRect.bottom - thumbnailRect.top;
							// This maps the visible part of the page, relative to the page origin,
							// to thumbnail coordinates in proportion, using integer division.
							// Example: page width 1000, thumbnail width 200 and a visible left 500
							// past the page origin give 100, and a visible width of 1080 gives 216.
							// A pw or ph of 0 throws ArithmeticException, which the catch turns
							// into -1.
							thumbnailRect.left = (visibleRect.left - currentPageBgRect.left) * tw / pw;
							thumbnailRect.top = (visibleRect.top - currentPageBgRect.top) * th / ph;
							thumbnailRect.right = thumbnailRect.left + sw * tw
									/ pw;
							thumbnailRect.bottom = thumbnailRect.top + sh * th
									/ ph;

							// A crop that rounds to nothing after the integer division, such as a
							// thin strip on a small thumbnail, falls through to the checkerboard.
							if (!thumbnailRect.isEmpty()) {
								ZalteroApplication
										.ef("DocReaderSurfaceView OptimizedDrawPageDataToCanvas thumbnailRect start draw");
								int rr = curPageThumb.mBaseBitmap.DrawToCanvas(
										thumbnailRect.toAndroidRect(),
										visibleRect.toAndroidRect(),
										canvas);
								if (rr == 0) {
									ChessBackGround = false;
								}
							}
						}
						if (ChessBackGround) {
							if (visibleRect != null) {
								Rect andr = visibleRect.toAndroidRect();
								canvas.drawRect(andr, mBackGroudPaint);
							}
						}
					}
					// The current bitmap is copied after the placeholder, so real content covers
					// the thumbnail or checkerboard wherever it exists.
					if (embDataValidateRect != null
							&& currentPageHelper.mBaseBitmap != null
							&& currentPageHelper.mBaseBitmap.BitmapHasCreate()) {
						Rectangle tempR3 = Rectangle.IntersectionRect(
								screenRect, embDataValidateRect);
						if (tempR3 != null) {
							int embDataCanvasStartX, embDataCanvasStartY;
							embDataCanvasStartX = tempR3.left;
							embDataCanvasStartY = tempR3.top;
							// The visible part is shifted by the helper's start offsets so it can
							// be checked against the bitmap's 0-based rectangle and used as the
							// copy source.
							tempR3.left -= currentPageHelper.getStartX();
							tempR3.right -= currentPageHelper.getStartX();
							tempR3.top -= currentPageHelper.getStartY();
							tempR3.bottom -= currentPageHelper.getStartY();
							Rectangle dibRect = new Rectangle(
									0,
									0,
									currentPageHelper.mBaseBitmap.GetDIBWidth(),
									currentPageHelper.mBaseBitmap
											.GetDIBHeight());
							// The checks on the current and other bitmaps both throw the same way,
							// so an out-of-range mapping aborts the rest of the frame, including
							// links and highlights.
							if (!dibRect.Contains(tempR3)) {
								ZalteroApplication
										.ef("DocReaderSurfaceView:OptimizedDrawPageDataToCanvas:you get a embDataValidateRect not in dibRect");
								throw new Exception(
										"DocReaderSurfaceView:OptimizedDrawPageDataToCanvas:you get a embDataValidateRect not in dibRect");
							}
							ZalteroApplication
									.ef("DocReaderSurfaceView:OptimizedDrawPageDataToCanvas:start draw currentPageHelper");
							currentPageHelper.mBaseBitmap.DrawToCanvas(
									embDataCanvasStartX, embDataCanvasStartY,
									tempR3.left, tempR3.top,
									tempR3.right - tempR3.left, tempR3.bottom
											- tempR3.top, canvas);
							// draw other things
							_drawLink(currentPageHelper, canvas);
							// Links, search hits and highlights are drawn only when part of the
							// current bitmap is on screen.
							_drawSearch(currentPageHelper, canvas);
							if (mNeedDrawHighlightRects) {
								if (mLastPaintrects != null) {
									canvas.save();
									// Since scale is never positive in this branch, undoing the
									// translation alone puts the highlights in screen coordinates.
									canvas.translate(canvasx, canvasy);
									__DrawAnnotHighlightsRect(canvas,mLastPaintrects);
									canvas.restore();
								}
								// Cleared even when no rects were pending, which consumes the
								// one-shot request.
								mNeedDrawHighlightRects = false;
							}
						}
					}

				} catch (Exception e) {
					// Covers both bounds-check throws and any runtime failure, such as the
					// division by zero in the thumbnail mapping.
					result = -1;
					e.printStackTrace();
				} finally {
					if (canvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}

			}// end of lock

		}

		ZalteroApplication.track("DocReaderSurfaceView _DrawDataToCanvas END,"
				+ System.currentTimeMillis());
		// The delegated path's -2 reaches the caller unchanged from here.
		return result;
	}

	// fills the given area with the chess background
	private void _DrawDirtyAreaLoading(Rectangle dirty) {
		// Locks the whole canvas but paints only the given rectangle; does nothing when the
		// surface cannot be locked.
		ZalteroApplication
				.track("DocReaderSurfaceView:SurfaceView _DrawDirtyAreaLoading");
		Canvas canvas = null;
		synchronized (mSurfaceHolder) {
			try {
				canvas = mSurfaceHolder.lockCanvas(null);
				if (canvas != null) {
					canvas.drawRect(dirty.toAndroidRect(), mBackGroudPaint);
				}
			} finally {
				if (canvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		ZalteroApplication
				.vf("DocReaderSurfaceView MotionEvent caused : surfaceChanged ");
		ZalteroApplication.track("DocReaderSurfaceView:SurfaceView surfaceChanged");
		// Each size or format change reruns the whole preparation, so the stored screen size
		// follows the latest layout.
		SurfacePrepared();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		ZalteroApplication
				.track("DocReaderSurfaceView:SurfaceView surfaceCreated");
	}

	private void SurfacePrepared() {
		
		// These static fields are the screen size that OptimizedDrawPageDataToCanvas reads, so
		// they must be set before the activity is told to redraw.
		DocReaderActivity.mScreenWidth = getWidth();
		DocReaderActivity.mScreenHeight = getHeight();

		// Covers the surface with the checkerboard at once, so something is shown before any page
		// bitmap is ready.
		_DrawDirtyAreaLoading(new Rectangle(0, 0, 
				DocReaderActivity.mScreenWidth,
				DocReaderActivity.mScreenHeight));

		
		DocReaderActivity acti = (DocReaderActivity) mContext;
		// Called after the size is stored, so the activity's response sees the new dimensions.
		acti.surfaceChangedAction();

		mSurfaceInited = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// builds a 2x2 checkerboard tile
	private static Bitmap makeBitmap1(int color1, int color2, int blockLength) {

		// RGB_565 has no alpha channel, so the tile is fully opaque.
		Bitmap bm = Bitmap.createBitmap(2 * blockLength, 2 * blockLength,
				Bitmap.Config.RGB_565);

		Canvas c = new Canvas(bm);
		// color1 fills the tile, then color2 paints the top-left and bottom-right squares, giving
		// two colors in diagonal pairs that tile seamlessly under REPEAT.
		c.drawColor(color1);

		Paint p = new Paint();
		p.setColor(color2);

		c.drawRect(0, 0, blockLength, blockLength, p);
		c.drawRect(blockLength, blockLength, 2 * blockLength, 2 * blockLength, p);

		return bm;
	}

}
