/*
 * Shows a PDF on a surface view: the document is loaded through the application object, its
 * current page is laid out at a width, and the blocks in view are rendered from the app's cache,
 * with a redraw each time a block finishes loading. Touches go to a gesture detector (scroll,
 * fling, tap for links, notes or erasing) or, for highlight, copy and pencil, to drag handling.
 * Notes and highlights are also mirrored into two SharedPreferences files per book, and snapshots
 * of those files follow the engine's undo and redo. Layout waits until both the document is loaded
 * and the screen width is known, most actions do nothing until then, and onDestroy stops the
 * render threads before freeing the engine.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zaltero.Native.BaseDocument;
import com.Zaltero.Native.BookMarkNode;
import com.Zaltero.Native.FPDFDocument;
import com.Zaltero.Native.FPDFPage;
import com.Zaltero.Native.Line;
import com.Zaltero.Native.PDFNativeClass;
import com.Zaltero.Native.Point;
import com.Zaltero.Native.Rectangle;
import com.Zaltero.bookmarket.BookMarketPlugInTool;
import com.Zaltero.common.CommonStatic;
import com.Zaltero.component.ToolBarHorizontalScrollView;
import com.Zaltero.component.ToolBarScrollView;
import com.Zaltero.manager.BookMarkManager;
import com.Zaltero.manager.HistoryManager;
import com.Zaltero.manager.OpManager;
import com.Zaltero.manager.OutLineListener;
import com.Zaltero.manager.OutLineManager;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reader screen: opens a document through ZalteroApplication and draws its blocks on a
 * DocReaderSurfaceView.
 */
public class DocReaderActivity extends Activity implements BitmapLoadCallBack, OutLineListener {
	/**
	 * The visible area's size in pixels; layout waits while the width is 0 or less.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;
	/**
	 * The page of the last search hit, or -1 when there is none; searching the same text again
	 * continues from it.
	 */
	int mSearchTargetPageIndex = -1;

	/** The gap between two pages, as DocReaderSurfaceView draws them. */
	private static final int Page_Gap = 80;
	/**
	 * Ids of the three items added in code; onOptionsItemSelected switches on them beside the
	 * resource ids of the inflated items.
	 */
	private static final int Menu_Reflow = Menu.FIRST;
	private static final int Menu_Outline = Menu.FIRST + 1;
	private static final int Menu_About = Menu.FIRST + 2;
	/** The tools of the toolbar that take the page's touches. */
	private static final int Tool_None = 0, Tool_Note = 1, Tool_Highlight = 2, Tool_Pencil = 3, Tool_Eraser = 4,
			Tool_Copy = 5;
	/**
	 * Each zoom button multiplies or divides the page width by this: 800 becomes 1000 zoomed in,
	 * or 640 zoomed out.
	 */
	private static final float Zoom_Step = 1.25f;

	private ZalteroApplication fapp;
	/**
	 * The app's document, taken after InitDocumentAndLists; openDocument sets it again on each
	 * password retry.
	 */
	private BaseDocument doc;
	private DocReaderSurfaceView mView;
	private TextView mPageDisplay;
	/**
	 * The parents of the zoom-in buttons, that is the two bars showBars switches between.
	 */
	private View mZoomButtons, mReflowButtons;
	private GestureDetector mGesture;

	/**
	 * The name from the intent: the history key, the base of the bookmark and annotation file
	 * names, and the folder Save As writes to.
	 */
	private String mFileName;
	/**
	 * When present, the file actually read and saved in place of mFileName.
	 */
	private String mRealFileName;
	private int mPageCount;
	/**
	 * True from a successful load until onDestroy releases the document.
	 */
	private boolean mDocumentReady = false;
	/**
	 * Set by the first surfaceChangedAction; every action that needs page sizes returns early
	 * without it.
	 */
	private boolean mLayoutDone = false;
	/**
	 * The start of this reading, used to measure reading time for the market's read record.
	 */
	private long mOpenTime;
	/** The saved view the reader was started with; -1 means none was saved. */
	private int mStartSizeX, mStartX, mStartY;
	/**
	 * The screen's top-left corner in the current page's pixels; negative when a short page is
	 * centred.
	 */
	private int mCanvasX, mCanvasY;
	/** How far the reader has scrolled past the page's top (negative) or end. */
	private int mOverScroll;
	/** The page shown last; ActBookmark moves the app's current page away from it. */
	private int mShownPage = -1;
	private String mSearchPattern;
	private int mTool = Tool_None;
	private View mToolButton;
	/**
	 * The pencil stroke's points in page coordinates, collected from finger down to finger up.
	 */
	private final ArrayList<Point> mStroke = new ArrayList<Point>();
	/**
	 * The stack of outline nodes whose children were opened, the deepest last.
	 */
	private final ArrayList<BookMarkNode> mOutlineParents = new ArrayList<BookMarkNode>();
	/**
	 * The notes and highlights the book keeps after each step of the annotation history since the
	 * opening or the last save, and the step the page is at: undo, redo and Leave put them back.
	 */
	private final ArrayList<Map<String, ?>[]> mKept = new ArrayList<Map<String, ?>[]>();
	/**
	 * The index in mKept of the snapshot that matches the engine's history position; 0 is the
	 * state at opening or at the last save.
	 */
	private int mKeptStep;

	private ZalteroApplication getZalteroApplication() {
		return (ZalteroApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout follows the orientation, and setTools reads the same orientation to pick the
		// toolbar views that this layout holds.
		setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? R.layout.doc_land_readerlayout : R.layout.doc_port_readerlayout);
		mView = (DocReaderSurfaceView) findViewById(R.id.mvPDFDisplay);
		mPageDisplay = (TextView) findViewById(R.id.doc_pageDisplay);
		mZoomButtons = (View) findViewById(R.id.doc_zoomin).getParent();
		mReflowButtons = (View) findViewById(R.id.refow_zoomin).getParent();
		// The view's paints and path are created here, before any drawing or drag uses them.
		mView.mHighlightPaint = new Paint();
		mView.mHighlightPaint.setColor(Color.YELLOW);
		mView.mPencilPaint = new Paint();
		mView.mPencilPaint.setStyle(Paint.Style.STROKE);
		mView.mPencilPath = new Path();
		setButtons();
		setTools();
		mGesture = new GestureDetector(this, new ReaderGesture());
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Highlight, copy and pencil take raw touches so a drag selects or draws instead
				// of scrolling; the other tools go through the gesture detector, which turns taps
				// into notes or erasing.
				return mTool == Tool_Highlight || mTool == Tool_Copy || mTool == Tool_Pencil ? drag(event)
						: mGesture.onTouchEvent(event);
			}
		});

		fapp = getZalteroApplication();
		fapp.CloseOtherActivities(this);
		// onDestroy sets this flag to stop render threads, so it is cleared before this reader
		// renders.
		ZalteroApplication.forceStopThreads = false;
		Intent intent = getIntent();
		mFileName = intent.getStringExtra("fileName");
		mRealFileName = intent.getStringExtra("realFileName");
		// The saved page is checked against the page count only after loading, in openDocument.
		fapp.setCurrentPageIndex(intent.getIntExtra("PageIndex", 0));
		// -1 when the intent has no saved view; surfaceChangedAction uses the saved width only
		// when it is positive.
		mStartSizeX = intent.getIntExtra("SizeX", -1);
		mStartX = intent.getIntExtra("StartX", -1);
		mStartY = intent.getIntExtra("StartY", -1);
		mOpenTime = System.currentTimeMillis();
		// The engine plug-in is installed in the app's files folder.
		if ("".equals(BookMarketPlugInTool.soPath)) {
			BookMarketPlugInTool.soPath = getFilesDir().getPath() + "/";
		}
		// The first attempt has no password; a document that needs one brings up the password
		// dialog.
		openDocument(null);
	}

	private void setButtons() {
		mPageDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGotoPageDialog();
			}
		});
		View.OnClickListener zoom = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both bars share this listener, and each zoom-in id gives the step while the
				// other ids give its inverse.
				boolean in = v.getId() == R.id.doc_zoomin || v.getId() == R.id.refow_zoomin;
				zoom(in ? Zoom_Step : 1 / Zoom_Step);
			}
		};
		findViewById(R.id.doc_zoomin).setOnClickListener(zoom);
		findViewById(R.id.doc_zoomout).setOnClickListener(zoom);
		findViewById(R.id.refow_zoomin).setOnClickListener(zoom);
		findViewById(R.id.reflow_zoomout).setOnClickListener(zoom);
		findViewById(R.id.reflow_softback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReflow(false);
			}
		});
	}

	/**
	 * Loads the document with the password; one that needs another password asks for it, and
	 * any other failure shows its message and closes the reader.
	 */
	private void openDocument(String password) {
		// The real file name wins when the intent gives it.
		String path = mRealFileName != null ? mRealFileName : mFileName;
		if (path == null || !new File(path).canRead()) {
			closeWithError(R.string.act_docreader_file_no_exist_or_read);
			return;
		}
		// The document is created anew on each attempt, because every failure below destroys it
		// together with the library.
		fapp.InitDocumentAndLists(ZalteroApplication.DocumentType_PDF, this);
		doc = fapp.getZalteroDocument();
		int err = doc.InitLibrary(fapp.g_maxLibSize);
		if (err == 0) {
			doc.SetHalftoneLimit(fapp.g_LimitHaftTone);
			err = doc.StartLoadDocument(path, password, null);
			// Loading goes in steps; each continuation runs here on the calling thread until the
			// result is no longer to-be-continued.
			while (err == PDFNativeClass.RESULT_TOBECONTINUED) {
				err = doc.ContinueLoadDocument();
			}
		}
		// A document that needs a password frees the engine and asks; the error toast appears only
		// when a password was actually tried, so the first attempt goes straight to the dialog.
		if (err == PDFNativeClass.RESULT_PASSWORD) {
			fapp.DestoryDocumentAndLib();
			if (password != null) {
				Toast.makeText(this, R.string.act_docreader_passwd_error, Toast.LENGTH_SHORT).show();
			}
			showPasswordDialog();
		} else if (err != 0) {
			fapp.DestoryDocumentAndLib();
			// A format error and a file error get their own messages; every other code gets the
			// generic message.
			closeWithError(err == PDFNativeClass.RESULT_FORMAT ? R.string.act_docreader_file_format_error
					: err == PDFNativeClass.RESULT_FILE ? R.string.act_docreader_file_no_exist_or_read
							: R.string.act_docreader_cannot_openfile);
		} else {
			mPageCount = doc.GetPageCount();
			// A saved page outside the document falls back to the first page.
			if (fapp.getCurrentPageIndex() < 0 || fapp.getCurrentPageIndex() >= mPageCount) {
				fapp.setCurrentPageIndex(0);
			}
			fapp.SetBitmapLoadedCallBack(this);
			// Kept notes and highlights are put back first, then the engine's history is cleared,
			// so onBackPressed counts only changes made after opening; keptSaved then makes the
			// restored set step 0.
			restoreAnnotations();
			((FPDFDocument) doc).AnnotCleanHistroy();
			keptSaved();
			mDocumentReady = true;
			// The surface may already be ready, for example after the password dialog, so layout
			// runs now; otherwise surfaceChangedAction does it when called later with both
			// conditions met.
			if (mScreenWidth > 0 && mView.mSurfaceInited) {
				surfaceChangedAction();
			}
		}
	}

	private void closeWithError(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		finish();
	}

	private void showPasswordDialog() {
		final EditText input = new EditText(this);
		input.setHint(R.string.doc_inputpassword_hint);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(R.string.reader_dialog_password_title)
				.setMessage(R.string.reader_dialog_password_tip).setView(input).setCancelable(false)
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openDocument(input.getText().toString());
					}
				}).setNegativeButton(R.string.com_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/** The surface has its size: the page is laid out at the saved or the fitting width. */
	void surfaceChangedAction() {
		// Returns until both the load and the screen size are in, so whichever arrives second does
		// the layout.
		if (!mDocumentReady || mScreenWidth <= 0) {
			return;
		}
		// Reflow lays out through the float form with 1.0f, the same form zoom uses for its
		// factors.
		if (fapp.getReflowState()) {
			fapp.setCurrentPageSizeX(1.0f, false);
		} else if (!mLayoutDone) {
			// The first layout takes the saved width and position, or the screen width with a
			// start of -1, -1, which clampCanvas then pulls into range (to 0 for a page wider than
			// the screen).
			fapp.setCurrentPageSizeX(mStartSizeX > 0 ? mStartSizeX : mScreenWidth, false);
			mCanvasX = mStartX;
			mCanvasY = mStartY;
		} else {
			// Later calls, such as after a resize, lay the page out again at its current width.
			fapp.setCurrentPageSizeX(fapp.getCurrentPageSizeX(), false);
		}
		mLayoutDone = true;
		showBars(fapp.getReflowState());
		refresh(0);
	}

	/** Shows the bar of the mode the page is laid out in: reflow's, or the zoom bar. */
	private void showBars(boolean reflow) {
		mZoomButtons.setVisibility(reflow ? View.GONE : View.VISIBLE);
		mReflowButtons.setVisibility(reflow ? View.VISIBLE : View.GONE);
	}

	/** The canvas start that shows the page's top: 0, or less to centre a short page. */
	private static int firstStart(int pageSize, int screenSize) {
		// A page of 600 on a screen of 800 gives -(200 >> 1) = -100, leaving 100 pixels blank on
		// each side.
		return pageSize <= screenSize ? -((screenSize - pageSize) >> 1) : 0;
	}

	private static int lastStart(int pageSize, int screenSize) {
		// A page of 2000 on a screen of 800 gives 1200; a page of 600 gives -100, the same as
		// firstStart, so a short page has one position.
		return Math.max(firstStart(pageSize, screenSize), pageSize - screenSize);
	}

	/** Keeps the screen inside the page, or centres a page smaller than the screen. */
	private void clampCanvas() {
		int sizeX = fapp.getCurrentPageSizeX();
		int sizeY = fapp.getCurrentPageSizeY();
		// Each axis is held between the page's top-showing start and its end-showing start.
		mCanvasX = Math.max(firstStart(sizeX, mScreenWidth), Math.min(mCanvasX, lastStart(sizeX, mScreenWidth)));
		mCanvasY = Math.max(firstStart(sizeY, mScreenHeight), Math.min(mCanvasY, lastStart(sizeY, mScreenHeight)));
	}

	/** Renders what the screen shows now; dir tells which neighbour page to prefer. */
	private void refresh(int dir) {
		// The canvas is clamped before it is handed to the app, so the area rendered is the area
		// drawn.
		clampCanvas();
		fapp.setCurrentPageStartX(mCanvasX);
		fapp.setCurrentPageStartY(mCanvasY);
		try {
			// A failed refresh is only logged; the draw below still shows whatever the cache
			// holds.
			fapp.AsnyDataRefresh(dir);
		} catch (Exception e) {
			ZalteroApplication.ef("DocReaderActivity refresh: " + e);
		}
		_CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	/**
	 * Returns -1 before the document is loaded and laid out; otherwise it returns the view's
	 * result.
	 */
	int _CallDrawCurrentState(float scale, int scaleX, int scaleY, int dir) {
		if (!mDocumentReady || !mLayoutDone) {
			return -1;
		}
		int page = fapp.getCurrentPageIndex();
		// Recorded so onResume can tell whether another screen moved the app's current page.
		mShownPage = page;
		mPageDisplay.setText((page + 1) + " / " + mPageCount);
		// The helper for the current page at the canvas position is what the view draws from.
		FEMBBitmapHelper helper = fapp.getCacheBitmapHelper(page, mCanvasX, mCanvasY);
		return mView.OptimizedDrawPageDataToCanvas(helper, page, fapp.getCurrentPageSizeY(), null, -1,
				true, mCanvasX, mCanvasY, scale, scaleX, scaleY);
	}

	/** Where a page lies on the canvas: the current page at the origin, its neighbours a gap away. */
	Rectangle GetPageBackGroundRect(int pageIndex) {
		int current = fapp.getCurrentPageIndex();
		int sizeY = fapp.getCurrentPageSizeY();
		if (pageIndex == current) {
			return new Rectangle(0, 0, fapp.getCurrentPageSizeX(), sizeY);
		}
		Point p = new Point();
		// Only the two direct neighbours are placed, and only when their size can be derived from
		// the current page's size.
		if (Math.abs(pageIndex - current) != 1
				|| fapp.getAppointPageOughtSizeAccordiingToCurrentPageSize(pageIndex, p) != 0) {
			return null;
		}
		// With a current page 1000 high and a previous page 900 high, the previous page spans -980
		// to -80 and the next page starts at 1000 + 80 = 1080.
		int top = pageIndex < current ? -Page_Gap - p.y : sizeY + Page_Gap;
		return new Rectangle(0, top, p.x, top + p.y);
	}

	Rectangle GetDirtyRectWithFBitmapHelperWithActivityState(FEMBBitmapHelper helper) {
		Rectangle page = GetPageBackGroundRect(helper.getPageIndex());
		if (page == null || helper.mBaseBitmap == null) {
			return null;
		}
		// The block's bitmap sits at its page's origin plus the block's start; without a placed
		// page or a bitmap there is no dirty area.
		int left = page.left + helper.getStartX();
		int top = page.top + helper.getStartY();
		return new Rectangle(left, top, left + helper.mBaseBitmap.GetDIBWidth(),
				top + helper.mBaseBitmap.GetDIBHeight());
	}

	FEMBBitmapHelper getCurrentPageThumbnailHelper() {
		return fapp.mThumbnailHelper;
	}

	boolean needDrawLink() {
		return fapp.g_HandleLink && fapp.g_LinkDrawUserFace;
	}

	boolean getReflowState() {
		return fapp.getReflowState();
	}

	/** Shows page index, at its top or at its bottom. */
	private void gotoPage(int index, boolean atBottom) {
		// Out-of-range indexes are ignored, so a fling or scroll past the first or last page does
		// nothing.
		if (index < 0 || index >= mPageCount || !mLayoutDone) {
			return;
		}
		// The direction tells refresh which neighbour to render ahead of time.
		int dir = index > fapp.getCurrentPageIndex() ? 1 : -1;
		fapp.setCurrentPageIndex(index);
		fapp.setCurrentPageSizeX(fapp.getReflowState() ? 1.0f : fapp.getCurrentPageSizeX(), true);
		// A bottom target puts the start at the page height, which clampCanvas pulls back to
		// lastStart so the bottom edge sits at the screen's bottom.
		mCanvasY = atBottom ? fapp.getCurrentPageSizeY() : 0;
		// Cached pages are freed here before the new page renders.
		fapp.SuitableFreePartZalteroCachePages();
		refresh(dir);
	}

	private void zoom(float factor) {
		if (!mLayoutDone) {
			return;
		}
		if (fapp.getReflowState()) {
			// In reflow the factor itself is handed to the app, and no width or clamping is
			// computed here.
			fapp.setCurrentPageSizeX(factor, false);
			refresh(0);
			return;
		}
		int oldX = fapp.getCurrentPageSizeX();
		// The width stays between half the screen and g_maxPageSizeX.
		int newX = Math.max(mScreenWidth / 2, Math.min(fapp.g_maxPageSizeX, (int) (oldX * factor)));
		// Keeps the screen's centre on the same point of the page: with a screen 800 wide, a start
		// of 0 and a width going from 800 to 1000, (0 + 400) * 1000 / 800 - 400 = 100. Y is scaled
		// by the same width ratio, and each product is formed before dividing so integer division
		// loses less.
		mCanvasX = (mCanvasX + mScreenWidth / 2) * newX / oldX - mScreenWidth / 2;
		mCanvasY = (mCanvasY + mScreenHeight / 2) * newX / oldX - mScreenHeight / 2;
		fapp.setCurrentPageSizeX(newX, false);
		refresh(0);
	}

	private void setReflow(boolean on) {
		if (!mLayoutDone || on == fapp.getReflowState()) {
			return;
		}
		if (on) {
			fapp.TurnOnReflowMode();
		} else {
			fapp.TurnOffReflowMode();
		}
		// The old start means nothing in the other layout, so the reader goes back to the
		// top-left.
		mCanvasX = 0;
		mCanvasY = 0;
		showBars(on);
		refresh(0);
	}

	private void showGotoPageDialog() {
		if (!mLayoutDone) {
			return;
		}
		View picker = LayoutInflater.from(this).inflate(R.layout.page_picker_dialog, null);
		((TextView) picker.findViewById(R.id.page_picker_message)).setText("1 - " + mPageCount);
		final EditText input = (EditText) picker.findViewById(R.id.pageEdit);
		new AlertDialog.Builder(this).setView(picker)
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int page;
						try {
							page = Integer.parseInt(input.getText().toString().trim());
						} catch (NumberFormatException e) {
							// Text that is not a number becomes 0 and falls into the same
							// out-of-range message.
							page = 0;
						}
						if (page < 1 || page > mPageCount) {
							Toast.makeText(DocReaderActivity.this, R.string.doc_pageEmpty, Toast.LENGTH_SHORT).show();
						} else {
							// The dialog is 1-based and pages are 0-based.
							gotoPage(page - 1, false);
						}
					}
				}).setNegativeButton(R.string.com_cancel, null).show();
	}

	/** A tap on a link goes to its page or opens its address. */
	private boolean followLink(float x, float y) {
		// Links are ignored in reflow and when link handling is switched off.
		if (!fapp.g_HandleLink || fapp.getReflowState()) {
			return false;
		}
		FPDFPage page = (FPDFPage) fapp.getAndCacheZalteroPage(fapp.getCurrentPageIndex());
		// The tap is moved into the page's pixels by the canvas offset; an action of 0 means no
		// link lies there.
		int action = page == null ? 0 : page.GetPointLinkAction((int) x + mCanvasX, (int) y + mCanvasY);
		// The pair gives the destination type in x and the size that the data getters need in y.
		Point type = action == 0 ? null : doc.ActionGetTypeAndSize(action);
		if (type == null) {
			return false;
		}
		if (type.x == PDFNativeClass.Action_DestType_PAGE) {
			gotoPage(doc.ActionGetIntData(action, type.x, PDFNativeClass.Action_DataType_PageIndex, type.y), false);
		} else if (type.x == PDFNativeClass.Action_DestType_URL) {
			String url = doc.ActionGetStringData(action, type.x, PDFNativeClass.Action_DataType_Url, type.y);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.act_docreader_application_nofound, Toast.LENGTH_SHORT).show();
			}
		}
		// Any link found consumes the tap, including links of types other than page and URL.
		return true;
	}

	private class ReaderGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event lets the detector go on to report scrolls, flings
			// and taps.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mTool == Tool_Note) {
				addNote(e.getX(), e.getY());
				return true;
			} else if (mTool == Tool_Eraser) {
				Point p = toPage(e.getX(), e.getY());
				// Prefs entries are dropped and a history step is taken only when the engine
				// reports 0 for the delete.
				if (currentPage().AnnotRTDelete(p, 0) == 0) {
					forgetAnnotationsAt(p);
					annotationStep();
				}
				return true;
			}
			return followLink(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mLayoutDone) {
				return false;
			}
			int sizeY = fapp.getCurrentPageSizeY();
			// distanceY is positive when the finger moves up, which scrolls further down the page.
			int y = mCanvasY + (int) distanceY;
			boolean beyond = y > lastStart(sizeY, mScreenHeight) || y < firstStart(sizeY, mScreenHeight);
			// The overscroll adds up only while each new start stays past an edge; any scroll
			// inside the page resets it.
			mOverScroll = beyond ? mOverScroll + (int) distanceY : 0;
			// Scrolling a page gap past the page's end turns the page.
			if (mOverScroll > Page_Gap && fapp.getCurrentPageIndex() < mPageCount - 1) {
				mOverScroll = 0;
				gotoPage(fapp.getCurrentPageIndex() + 1, false);
			} else if (mOverScroll < -Page_Gap && fapp.getCurrentPageIndex() > 0) {
				mOverScroll = 0;
				// The previous page is shown from its bottom, so the upward scroll carries on
				// across the gap.
				gotoPage(fapp.getCurrentPageIndex() - 1, true);
			} else {
				mCanvasX += (int) distanceX;
				mCanvasY = y;
				// A scroll that doesn't turn the page keeps going, and refresh clamps the start
				// back into the page.
				refresh(distanceY > 0 ? 1 : -1);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!mLayoutDone) {
				return false;
			}
			// A sideways fling always turns the page; an up or down fling turns it only at the
			// matching edge.
			boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
			int sizeY = fapp.getCurrentPageSizeY();
			boolean atTop = mCanvasY <= firstStart(sizeY, mScreenHeight);
			boolean atBottom = mCanvasY >= lastStart(sizeY, mScreenHeight);
			// A fling to the left, or an upward fling at the page's bottom, goes to the next page.
			if (horizontal ? velocityX < 0 : velocityY < 0 && atBottom) {
				gotoPage(fapp.getCurrentPageIndex() + 1, false);
			} else if (horizontal ? velocityX > 0 : velocityY > 0 && atTop) {
				// Going back by a sideways fling shows the previous page's top; going back by a
				// downward fling shows its bottom.
				gotoPage(fapp.getCurrentPageIndex() - 1, !horizontal);
			}
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.doc_menu, menu);
		menu.add(Menu.NONE, Menu_Reflow, Menu.NONE, R.string.reader_menu_reflow);
		menu.add(Menu.NONE, Menu_Outline, Menu.NONE, R.string.tabOutLine);
		menu.add(Menu.NONE, Menu_About, Menu.NONE, R.string.reader_menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before layout every item falls through to the default handling.
		if (!mLayoutDone) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
		case Menu_Reflow:
			setReflow(!fapp.getReflowState());
			return true;
		case Menu_Outline:
			showOutline();
			return true;
		case Menu_About:
			startActivity(new Intent(this, ActAbout.class));
			return true;
		case R.id.doc_menu_search:
			View bar = findViewById(R.id.search_layout);
			bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		case R.id.doc_menu_bookmarks:
			// The bookmarks screen gets the page as a string; a page picked there is applied in
			// onResume.
			startActivity(new Intent(this, ActBookmark.class).putExtra("FILENAME", bookmarkFile())
					.putExtra("currentPageIndex", String.valueOf(fapp.getCurrentPageIndex())));
			return true;
		case R.id.doc_menu_options:
			startActivity(new Intent(this, ActOptionEx.class));
			return true;
		case R.id.doc_menu_property:
			showProperties();
			return true;
		case R.id.doc_menu_save_samefile:
			save(mRealFileName != null ? mRealFileName : mFileName);
			return true;
		case R.id.doc_menu_save_as:
			showSaveAsDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private FPDFPage currentPage() {
		return (FPDFPage) fapp.getAndCacheZalteroPage(fapp.getCurrentPageIndex());
	}

	/** A point of the screen in the current page's coordinates. */
	private Point toPage(float x, float y) {
		// Screen pixels are moved into page pixels by the canvas offset, and DeviceToPagePoint
		// then rewrites p in page coordinates for the current page size.
		Point p = new Point((int) x + mCanvasX, (int) y + mCanvasY);
		currentPage().DeviceToPagePoint(0, 0, fapp.getCurrentPageSizeX(), fapp.getCurrentPageSizeY(), 0, p);
		return p;
	}

	private void toast(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void setTools() {
		View.OnClickListener tool = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseTool(v);
			}
		};
		for (int id : new int[] { R.id.toolbar_note, R.id.toolbar_highlight, R.id.toolbar_pencil, R.id.toolbar_eraser,
				R.id.toolbar_copy }) {
			findViewById(id).setOnClickListener(tool);
		}
		View.OnClickListener command = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLayoutDone) {
					return;
				}
				if (v.getId() == R.id.toolbar_addbookmark) {
					addBookmark();
				} else if (v.getId() == R.id.toolbar_save) {
					save(mRealFileName != null ? mRealFileName : mFileName);
				} else if ((v.getTag().equals("undo") ? currentPage().AnnotUndo() : currentPage().AnnotRedo()) == 0) {
					mKeptStep += v.getTag().equals("undo") ? -1 : 1;
					if (mKeptStep >= 0 && mKeptStep < mKept.size()) {
						keep(mKept.get(mKeptStep));
					}
					annotationsChanged();
				}
			}
		};
		findViewById(R.id.toolbar_addbookmark).setOnClickListener(command);
		findViewById(R.id.toolbar_save).setOnClickListener(command);
		findViewById(R.id.tools_plate).findViewWithTag("undo").setOnClickListener(command);
		findViewById(R.id.tools_plate).findViewWithTag("redo").setOnClickListener(command);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The toolbar layout's second and third children are passed to the scroll view through
		// setLamp.
		ViewGroup lamps = (ViewGroup) findViewById(landscape ? R.id.doc_land_toolbar_layout : R.id.port_toolbar);
		if (landscape) {
			((LinearLayout) findViewById(R.id.tools_plate)).setOrientation(LinearLayout.VERTICAL);
			((ToolBarScrollView) findViewById(R.id.doc_land_toolbar_scrollview)).setLamp(lamps.getChildAt(1),
					lamps.getChildAt(2));
		} else {
			((ToolBarHorizontalScrollView) findViewById(R.id.toolbar_scrollview_port)).setLamp(lamps.getChildAt(1),
					lamps.getChildAt(2));
		}
		View.OnClickListener pencil = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.pencil_color_first || id == R.id.pencil_color_second || id == R.id.pencil_color_third) {
					// The colour index 1 to 3 is what pencilColour reads back.
					fapp.g_AnnotPencilColorIndex = id == R.id.pencil_color_first ? 1 : id == R.id.pencil_color_second ? 2 : 3;
				} else {
					// Any button that is not a colour is a size, and the max size is the fallback.
					fapp.g_AnnotPencilWidth = id == R.id.pencil_size_min ? ZalteroApplication.AnnotPencil_SizeMin
							: id == R.id.pencil_size_middle ? ZalteroApplication.AnnotPencil_SizeMiddle
									: ZalteroApplication.AnnotPencil_SizeMax;
				}
			}
		};
		for (int id : new int[] { R.id.pencil_color_first, R.id.pencil_color_second, R.id.pencil_color_third,
				R.id.pencil_size_min, R.id.pencil_size_middle, R.id.pencil_size_max }) {
			findViewById(id).setOnClickListener(pencil);
		}
		View.OnClickListener find = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the up button searches backward; the search button and the down button
				// search forward.
				search(v.getId() != R.id.search_button_up);
			}
		};
		findViewById(R.id.search_button).setOnClickListener(find);
		findViewById(R.id.search_button_up).setOnClickListener(find);
		findViewById(R.id.search_button_down).setOnClickListener(find);
	}

	/** A tool button turns its tool on, or off when it is on; annotating needs the permission. */
	private void chooseTool(View button) {
		if (!mLayoutDone) {
			return;
		}
		int id = button.getId();
		// Any id not matched earlier is the copy button.
		int tool = id == R.id.toolbar_note ? Tool_Note : id == R.id.toolbar_highlight ? Tool_Highlight
				: id == R.id.toolbar_pencil ? Tool_Pencil : id == R.id.toolbar_eraser ? Tool_Eraser : Tool_Copy;
		// Copying works on any document; the other tools need the annotation permission bit.
		if (tool != Tool_Copy && (doc.GetDocumentPermissions() & PDFNativeClass.PERMISSION_ANNOTFORM) == 0) {
			toast(R.string.act_docment_not_permission_annotation);
			return;
		}
		if (mToolButton != null) {
			mToolButton.setSelected(false);
		}
		// Pressing the tool that is already on turns it off and clears the selected button.
		mTool = tool == mTool ? Tool_None : tool;
		mToolButton = mTool == Tool_None ? null : button;
		button.setSelected(mTool != Tool_None);
		findViewById(R.id.pencil_setting_layout).setVisibility(mTool == Tool_Pencil ? View.VISIBLE : View.GONE);
		// The swatches are recoloured from the app's current pencil colours each time a tool is
		// chosen.
		int[] colours = { fapp.g_AnnotPencil_ColorFirst, fapp.g_AnnotPencil_ColorSecond, fapp.g_AnnotPencil_ColorThird };
		int[] ids = { R.id.pencil_color_first, R.id.pencil_color_second, R.id.pencil_color_third };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setBackgroundColor(colours[i]);
		}
		if (mTool == Tool_Note) {
			toast(R.string.annot_note_add_tip);
		}
	}

	/** The author written into the annotations. */
	private String author() {
		return getString(R.string.app_name);
	}

	private static int withOpacity(int colour, int opacity) {
		// Opacity is a percentage turned into the alpha byte over the colour's RGB: 50 gives 127
		// and 100 gives 255.
		return (colour & 0xffffff) | (opacity * 255 / 100) << 24;
	}

	private void addNote(float x, float y) {
		// The page point is fixed at the tap, before the dialog opens.
		final Point p = toPage(x, y);
		final EditText input = new EditText(this);
		input.setHint(R.string.annot_dlg_note_message);
		new AlertDialog.Builder(this).setTitle(R.string.annot_dlg_note_title).setView(input)
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String note = input.getText().toString();
						// A note that is empty or only spaces is refused.
						if (note.trim().length() == 0) {
							toast(R.string.annot_note_content_empty_tip);
						} else if (currentPage().AnnotRTAddNote(author(), note, Color.YELLOW,
								fapp.g_AnnotNote_Opacity, new Rectangle(p.x, p.y + 20, p.x + 20, p.y)) >= 0) {
							// On engine success the note is appended at the next index n and the
							// count becomes n + 1; the first note writes noteIndex0, noteTime0,
							// noteContent0 and noteBbox0 and sets noteCount to 1.
							SharedPreferences notes = annotationPrefs("_Note");
							int n = notes.getInt("noteCount", 0);
							notes.edit().putInt("noteCount", n + 1).putInt("noteIndex" + n, fapp.getCurrentPageIndex())
									.putString("noteTime" + n, CommonStatic.getCurrentTimeString())
									.putString("noteContent" + n, note)
									.putString("noteBbox" + n, box(new Rectangle(p.x, p.y + 20, p.x + 20, p.y))).commit();
							annotationStep();
						}
					}
				}).setNegativeButton(R.string.com_cancel, null).show();
	}

	/** A drag selects text to highlight or copy, or draws a pencil stroke. */
	private boolean drag(MotionEvent event) {
		if (!mLayoutDone) {
			return false;
		}
		FPDFPage page = currentPage();
		Point p = toPage(event.getX(), event.getY());
		int action = event.getActionMasked();
		if (mTool == Tool_Pencil) {
			// The path follows screen coordinates for the live preview, while the stroke records
			// page coordinates for the annotation.
			if (action == MotionEvent.ACTION_DOWN) {
				mStroke.clear();
				mView.mPencilPath.reset();
				mView.mPencilPath.moveTo(event.getX(), event.getY());
			} else {
				mView.mPencilPath.lineTo(event.getX(), event.getY());
			}
			mStroke.add(p);
			mView.mPencilPaint.setColor(pencilColour());
			mView.mPencilPaint.setStrokeWidth(fapp.g_AnnotPencilWidth);
			mView.DrawJustAnnotPencilPrayDoubleBuffering();
			// On finger up the whole stroke becomes a single Line, and the preview path is cleared
			// before the annotation is added.
			if (action == MotionEvent.ACTION_UP) {
				Line line = new Line();
				line.points = mStroke.toArray(new Point[0]);
				line.pointCount = line.points.length;
				mView.mPencilPath.reset();
				if (page.AnnotRTAddPencil(new Line[] { line }, author(), pencilColour(), fapp.g_AnnotPencil_Opacity,
						fapp.g_AnnotPencilUsebezier, fapp.g_AnnotPencilWidth) == 0) {
					annotationStep();
				}
			}
			return true;
		}
		// Each new drag releases the previous selection before starting its own.
		if (action == MotionEvent.ACTION_DOWN) {
			page.SelectRelease();
			page.SelectStart(p.x, p.y);
			return true;
		}
		// Every move extends the selection and redraws all of its rectangles.
		page.SelectMove(p.x, p.y);
		int count = page.SelectCountRect();
		Rectangle[] rects = new Rectangle[Math.max(count, 0)];
		Rectangle all = null;
		StringBuilder quads = new StringBuilder();
		for (int i = 0; i < rects.length; i++) {
			Rectangle r = page.SelectGetRect(i);
			quads.append("<quadBox>").append(box(r)).append("</quadBox>");
			// The union is built in page coordinates, where top is above bottom, so it takes the
			// min left, max top, max right and min bottom.
			all = all == null ? new Rectangle(r) : new Rectangle(Math.min(all.left, r.left), Math.max(all.top, r.top),
					Math.max(all.right, r.right), Math.min(all.bottom, r.bottom));
			// Each rectangle is recorded in quads and the union before it is converted to device
			// pixels and shifted to the screen for drawing.
			page.PageToDeviceRect(0, 0, fapp.getCurrentPageSizeX(), fapp.getCurrentPageSizeY(), 0, r);
			r.move(-mCanvasX, -mCanvasY);
			rects[i] = r;
		}
		mView.mHighlightPaint.setColor(withOpacity(Color.YELLOW, fapp.g_AnnotHighlight_Opacity));
		mView.DrawJustAnnotHighlightPrayDoubleBuffering(this, rects, true);
		if (action == MotionEvent.ACTION_UP) {
			if (mTool == Tool_Copy) {
				// The copied text is taken from the union of the selection's rectangles.
				String text = all == null ? null : page.SelectGetStringData(all);
				if (text != null && text.length() > 0) {
					((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
					toast(R.string.annot_copy_sucess);
				}
			} else if (page.AnnotRTAddHighlight(author(), withOpacity(Color.YELLOW, fapp.g_AnnotHighlight_Opacity),
					fapp.g_AnnotHighlight_Opacity) >= 0) {
				SharedPreferences highlights = annotationPrefs("_Highlight");
				int n = highlights.getInt("highlightCount", 0);
				highlights.edit().putInt("highlightCount", n + 1).putInt("highlightIndex" + n, fapp.getCurrentPageIndex())
						.putString("highlightTime" + n, CommonStatic.getCurrentTimeString())
						.putInt("highlightColor" + n, Color.YELLOW).putInt("highlightOpacity" + n, fapp.g_AnnotHighlight_Opacity)
						.putString("highlightBboxs" + n, quads.toString()).commit();
				annotationStep();
			}
			// The selection is released after finger up for both copy and highlight.
			page.SelectRelease();
		}
		return true;
	}

	private int pencilColour() {
		// Index 1 and 2 pick the first two colours; any other index picks the third.
		return fapp.g_AnnotPencilColorIndex == 1 ? fapp.g_AnnotPencil_ColorFirst
				: fapp.g_AnnotPencilColorIndex == 2 ? fapp.g_AnnotPencil_ColorSecond : fapp.g_AnnotPencil_ColorThird;
	}

	/**
	 * The book's notes ("_Note") or highlights ("_Highlight"), as the reader keeps them beside its
	 * annotations in the document and the market's sync sends and brings them back.
	 */
	private SharedPreferences annotationPrefs(String kind) {
		return getSharedPreferences(bookmarkFile() + kind, MODE_PRIVATE);
	}

	private static String box(Rectangle r) {
		// Rectangle(10, 50, 30, 20) is written as
		// <left>10</left><bottom>20</bottom><right>30</right><top>50</top>, the format that boxes
		// parses.
		return "<left>" + r.left + "</left><bottom>" + r.bottom + "</bottom><right>" + r.right + "</right><top>" + r.top
				+ "</top>";
	}

	/** The boxes of the markup, in page points. */
	private static List<Rectangle> boxes(String markup) {
		List<Rectangle> boxes = new ArrayList<Rectangle>();
		Matcher m = Pattern.compile("<left>([^<]*)</left><bottom>([^<]*)</bottom><right>([^<]*)</right><top>([^<]*)</top>")
				.matcher(markup == null ? "" : markup);
		while (m.find()) {
			// The groups are mapped back into the constructor's order of left, top, right, bottom.
			boxes.add(new Rectangle(Math.round(Float.parseFloat(m.group(1))), Math.round(Float.parseFloat(m.group(4))),
					Math.round(Float.parseFloat(m.group(3))), Math.round(Float.parseFloat(m.group(2)))));
		}
		return boxes;
	}

	/**
	 * Puts the kept notes and highlights that the document lacks (those a sync brought, or not yet
	 * saved into it) back on their pages.
	 */
	private void restoreAnnotations() {
		SharedPreferences notes = annotationPrefs("_Note");
		for (int i = 0; i < notes.getInt("noteCount", 0); i++) {
			FPDFPage page = (FPDFPage) fapp.getAndCacheZalteroPage(notes.getInt("noteIndex" + i, -1));
			List<Rectangle> box = boxes(notes.getString("noteBbox" + i, null));
			// A note is put back only when it has exactly one box and no annotation already lies
			// at the box's centre, so a note saved into the document isn't doubled. For box 10,
			// 50, 30, 20 the centre checked is 20, 35.
			if (page != null && box.size() == 1 && page.AnnotGetIndexAtPoint((box.get(0).left + box.get(0).right) / 2,
					(box.get(0).top + box.get(0).bottom) / 2) < 0) {
				page.AnnotRTAddNote(author(), notes.getString("noteContent" + i, ""), Color.YELLOW,
						fapp.g_AnnotNote_Opacity, box.get(0));
			}
		}
		SharedPreferences highlights = annotationPrefs("_Highlight");
		for (int i = 0; i < highlights.getInt("highlightCount", 0); i++) {
			FPDFPage page = (FPDFPage) fapp.getAndCacheZalteroPage(highlights.getInt("highlightIndex" + i, -1));
			List<Rectangle> quads = boxes(highlights.getString("highlightBboxs" + i, null));
			if (page == null || quads.isEmpty()) {
				continue;
			}
			Rectangle first = quads.get(0), last = quads.get(quads.size() - 1);
			// A highlight is rebuilt by selecting from just inside the first quad's left edge to
			// just inside the last quad's right edge at mid-height, then highlighting that
			// selection with the stored colour and opacity.
			if (page.AnnotGetIndexAtPoint((first.left + first.right) / 2, (first.top + first.bottom) / 2) < 0) {
				int opacity = highlights.getInt("highlightOpacity" + i, fapp.g_AnnotHighlight_Opacity);
				page.SelectRelease();
				page.SelectStart(first.left + 1, (first.top + first.bottom) / 2);
				page.SelectMove(last.right - 1, (last.top + last.bottom) / 2);
				page.AnnotRTAddHighlight(author(), withOpacity(highlights.getInt("highlightColor" + i, Color.YELLOW), opacity),
						opacity);
				page.SelectRelease();
			}
		}
	}

	/** Drops the kept notes and highlights of the current page that the erased point lies in. */
	private void forgetAnnotationsAt(Point p) {
		forget("_Note", "note", new String[] { "Time", "Index", "Content", "Bbox" }, p);
		forget("_Highlight", "highlight", new String[] { "Time", "Index", "Color", "Opacity", "Bboxs" }, p);
	}

	/** Drops the kept entries of the current page whose boxes hold p; the others are renumbered. */
	private void forget(String kind, String prefix, String[] fields, Point p) {
		SharedPreferences prefs = annotationPrefs(kind);
		// Reads below still see the old values, because the editor's clear takes effect only at
		// commit.
		Map<String, ?> all = prefs.getAll();
		SharedPreferences.Editor kept = prefs.edit().clear();
		int n = 0;
		for (int i = 0; i < prefs.getInt(prefix + "Count", 0); i++) {
			boolean hit = false;
			// The last field named is the one that holds the boxes.
			for (Rectangle r : boxes(prefs.getString(prefix + fields[fields.length - 1] + i, null))) {
				hit |= p.x >= r.left && p.x <= r.right && p.y >= r.bottom && p.y <= r.top;
			}
			// An entry is dropped only when p lies in one of its boxes and the entry is on the
			// current page.
			if (hit && prefs.getInt(prefix + "Index" + i, -1) == fapp.getCurrentPageIndex()) {
				continue;
			}
			for (String field : fields) {
				// Survivors are renumbered from 0: with entries 0, 1 and 2 and entry 1 erased, 0
				// stays 0, 2 becomes 1, and the count becomes 2.
				put(kept, prefix + field + n, all.get(prefix + field + i));
			}
			n++;
		}
		kept.putInt(prefix + "Count", n).commit();
	}

	/** Puts a kept int or string value under key. */
	private static void put(SharedPreferences.Editor editor, String key, Object value) {
		// Integers stay integers, other values are stored as strings, and null values are skipped.
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value != null) {
			editor.putString(key, value.toString());
		}
	}

	/** The notes and highlights the book keeps now. */
	@SuppressWarnings("unchecked")
	private Map<String, ?>[] kept() {
		// The order, notes first, is the order keep relies on.
		return new Map[] { annotationPrefs("_Note").getAll(), annotationPrefs("_Highlight").getAll() };
	}

	/** Makes the book keep these notes and highlights. */
	private void keep(Map<String, ?>[] kept) {
		String[] kinds = { "_Note", "_Highlight" };
		for (int k = 0; k < kinds.length; k++) {
			// Each file is cleared, then refilled with exactly the snapshot's entries.
			SharedPreferences.Editor editor = annotationPrefs(kinds[k]).edit().clear();
			for (Map.Entry<String, ?> entry : kept[k].entrySet()) {
				put(editor, entry.getKey(), entry.getValue());
			}
			editor.commit();
		}
	}

	/** What the book keeps now is what Leave goes back to: at the opening and at each save. */
	private void keptSaved() {
		mKept.clear();
		mKept.add(kept());
		mKeptStep = 0;
	}

	/** A new step of the annotation history: what the book keeps after it, then the page redrawn. */
	private void annotationStep() {
		// A step at or below 0 after undoing counts from 0; the snapshots past the new step, the
		// redo side, are dropped before the new one is added. With four snapshots at step 1, the
		// step becomes 2, entries 2 and 3 go, and the new snapshot becomes entry 2.
		mKeptStep = Math.max(mKeptStep, 0) + 1;
		mKept.subList(mKeptStep, mKept.size()).clear();
		mKept.add(kept());
		annotationsChanged();
	}

	/** Redraws the current page with its annotations. */
	private void annotationsChanged() {
		// The helper data is refreshed before the redraw, so the redraw shows the changed
		// annotations.
		fapp.PDFAnnotForceRefreshCurrentHelperData();
		mView.DrawJustAnnotHighlightPrayDoubleBuffering(this, null, false);
	}

	/** The SharedPreferences file of this document's bookmarks, named as the market names it. */
	private String bookmarkFile() {
		// Slashes become underscores, so /sdcard/a.pdf gives _sdcard_a.pdf; the note and highlight
		// files take this name plus their suffix.
		return mFileName.replace("/", "_");
	}

	private void addBookmark() {
		int page = fapp.getCurrentPageIndex();
		BookMarkManager.ReleaseBookMarkHandle();
		BookMarkManager.getBookMarkManager(this, bookmarkFile()).updateBookMark(
				new String[] { getString(R.string.reader_add_bookmark_default) + (page + 1), String.valueOf(page), null });
		toast(R.string.act_docreader_addbookmark_success);
	}

	/** Finds the pattern on from the last hit, forward or backward, going round the document once. */
	private void search(boolean forward) {
		String pattern = ((EditText) findViewById(R.id.search_text)).getText().toString();
		if (!mLayoutDone || pattern.trim().length() == 0) {
			toast(R.string.doc_search_textTip);
			return;
		}
		// The same text with a previous hit continues from that hit; any other text starts on the
		// current page.
		boolean again = pattern.equals(mSearchPattern) && mSearchTargetPageIndex >= 0;
		mSearchPattern = pattern;
		int start = again ? mSearchTargetPageIndex : fapp.getCurrentPageIndex();
		if (again) {
			FPDFPage page = (FPDFPage) fapp.getAndCacheZalteroPage(start);
			// The page of the last hit is tried first for its next or previous match.
			if ((forward ? page.FindNext() : page.FindPrev()) == 0) {
				showHits(start, page);
				return;
			}
		}
		// When continuing, the start page is skipped at i = 0 but searched again at i =
		// mPageCount, so the loop goes round the document once.
		for (int i = again ? 1 : 0; i <= mPageCount; i++) {
			// The double modulo keeps the index in range when going backward: with 10 pages, start
			// 2 and i = 3, (-1 % 10 + 10) % 10 = 9.
			int index = ((forward ? start + i : start - i) % mPageCount + mPageCount) % mPageCount;
			// The message appears each time the search wraps past the last page (forward) or the
			// first page (backward).
			if (i > 0 && index == (forward ? 0 : mPageCount - 1)) {
				toast(R.string.doc_search_returntothestartpoint);
			}
			FPDFPage page = (FPDFPage) fapp.getAndCacheZalteroPage(index);
			if (page.FindFrom(pattern, 0, 0) == 0) {
				// Backward, the search steps to the page's last match, so the first hit shown is
				// the nearest one before.
				while (!forward && page.FindNext() == 0) {
				}
				showHits(index, page);
				return;
			}
		}
		// Nothing found anywhere clears the marks and forgets the last hit.
		mSearchTargetPageIndex = -1;
		mView.mSearchRect.clear();
		toast(R.string.doc_search_wholefilenotfound);
		_CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	/** Goes to the page of a hit and marks its rectangles. */
	private void showHits(int index, FPDFPage page) {
		mView.mSearchRect.clear();
		// The hit rectangles go to the view, which marks them on the next draw.
		for (int i = 0; i < page.CountFoundRect(); i++) {
			Rectangle r = new Rectangle();
			page.GetFoundRect(i, r);
			mView.mSearchRect.add(r);
		}
		mSearchTargetPageIndex = index;
		if (index != fapp.getCurrentPageIndex()) {
			gotoPage(index, false);
		} else {
			_CallDrawCurrentState(0.0f, -1, -1, -1);
		}
	}

	/** The table of contents: its top level, a child level by its arrow, back by the ".." row. */
	private void showOutline() {
		// The top level is read without pushing a parent.
		ArrayList<BookMarkNode> top = updateOutLineAdapter(null);
		if (top.isEmpty()) {
			toast(R.string.bk_isEmpty);
			return;
		}
		ListView list = new ListView(this);
		final OutLineManager outline = OutLineManager.getOutLineManager(this);
		// The activity is registered as the manager's outline listener, so updateOutLineAdapter
		// and updateOutLineByParents below serve it.
		OutLineManager.setOutLineListener(this);
		mOutlineParents.clear();
		outline.setBookMarkNodes(top);
		outline.setLvOutLine(list);
		outline.reflashOutLine();
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tabOutLine).setView(list).show();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookMarkNode node = outline.getBookMardNode(position);
				// A negative level marks the ".." row, which goes up one level; any other row
				// closes the dialog and shows its destination page.
				if (node.nodeLevel < 0) {
					outline.setBookMarkNodes(updateOutLineByParents(position));
					outline.reflashOutLine();
				} else {
					dialog.dismiss();
					gotoPage(node.getBookMarkDestPage(doc), false);
				}
			}
		});
	}

	/** The children of element, or the top level for null. */
	@Override
	public ArrayList<BookMarkNode> updateOutLineAdapter(BookMarkNode element) {
		if (element != null) {
			// Each opened node is pushed, so updateOutLineByParents can climb back.
			mOutlineParents.add(element);
		}
		ArrayList<BookMarkNode> nodes = new ArrayList<BookMarkNode>();
		// The first child of element, or of the root when it is null, then each sibling in turn.
		for (BookMarkNode node = BookMarkNode.CreateFromParentBookMark(doc, element); node != null; node = BookMarkNode
				.CreateFromSiblingBookMark(doc, node)) {
			nodes.add(node);
		}
		return nodes;
	}

	/** The level above the one shown, with its own ".." row unless it is the top. */
	@Override
	public ArrayList<BookMarkNode> updateOutLineByParents(int position) {
		// The node of the level shown is popped, then its parent is popped too, because
		// updateOutLineAdapter pushes it back. A stack of A, B that is showing B's children
		// becomes A, showing A's children under a ".." row.
		mOutlineParents.remove(mOutlineParents.size() - 1);
		BookMarkNode parent = mOutlineParents.isEmpty() ? null : mOutlineParents.remove(mOutlineParents.size() - 1);
		ArrayList<BookMarkNode> nodes = updateOutLineAdapter(parent);
		if (parent != null) {
			BookMarkNode up = BookMarkNode.CreateEmptyNodeForLiubin();
			up.nodeLevel = -1;
			nodes.add(0, up);
		}
		return nodes;
	}

	private void showProperties() {
		StringBuilder info = new StringBuilder();
		for (String tag : new String[] { "Title", "Author", "Subject", "Keywords", "Creator", "Producer",
				"CreationDate", "ModDate" }) {
			String value = doc.GetDocInfoString(tag);
			// Only info entries with text are listed.
			if (value != null && value.length() > 0) {
				info.append(tag).append(": ").append(value).append('\n');
			}
		}
		String path = mRealFileName != null ? mRealFileName : mFileName;
		info.append(getString(R.string.doc_total_pageOne)).append(mPageCount).append(getString(R.string.doc_total_pageTwo))
				.append('\n').append(getString(R.string.com_size)).append(CommonStatic.GetFileSizeString(path));
		new AlertDialog.Builder(this).setTitle(R.string.reader_menu_property).setMessage(info)
				.setPositiveButton(R.string.com_ok, null).show();
	}

	/** Writes the document with its annotations to path; true when it is written. */
	private boolean save(String path) {
		// Saving goes in steps like loading, continued until the result is no longer
		// to-be-continued.
		int err = doc.SaveDocument(path, 0, false);
		while (err == PDFNativeClass.RESULT_TOBECONTINUED) {
			err = doc.ContinueSaveDocument(false);
		}
		// After a successful save the history is cleared and the current snapshot becomes the new
		// step 0, so Leave goes back to the saved state.
		if (err == 0) {
			((FPDFDocument) doc).AnnotCleanHistroy();
			keptSaved();
		}
		toast(err == 0 ? R.string.act_docreader_save_success : R.string.act_docreader_save_error);
		return err == 0;
	}

	private void showSaveAsDialog() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.reader_dialog_saveas_title)
				.setMessage(R.string.reader_dialog_saveas_tip).setView(input)
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						// Empty names and names with any of \ / : * ? " < > | are refused.
						if (name.length() == 0 || name.matches(".*[\\\\/:*?\"<>|].*")) {
							toast(R.string.act_docment_save_file_name_illegal);
							return;
						}
						// The copy goes next to mFileName, with .pdf appended unless the name
						// already ends with it in any case.
						save(new File(new File(mFileName).getParentFile(),
								name.toLowerCase().endsWith(".pdf") ? name : name + ".pdf").getPath());
					}
				}).setNegativeButton(R.string.com_cancel, null).show();
	}

	/** Leaving with annotations not yet saved asks whether to save them. */
	@Override
	public void onBackPressed() {
		// Without a loaded document or unsaved annotation history, Back leaves at once.
		if (!mDocumentReady || ((FPDFDocument) doc).AnnotGetHistoryCount() <= 0) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.reader_dialog_save_title).setMessage(R.string.reader_dialog_save_tip)
				.setPositiveButton(R.string.reader_dialog_save_bt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The reader closes only when the save succeeds; a failed save leaves it
						// open.
						if (save(mRealFileName != null ? mRealFileName : mFileName)) {
							finish();
						}
					}
				}).setNeutralButton(R.string.reader_dialog_exit_bt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leave puts the prefs back to the state at opening or at the last save,
						// so they match the document as it is on disk.
						keep(mKept.get(0));
						finish();
					}
				}).setNegativeButton(R.string.com_cancel, null).show();
	}

	/** Back from the options or the bookmarks: their settings and page apply here. */
	@Override
	protected void onResume() {
		super.onResume();
		OpManager.getOptionManager(getApplicationContext()).setActionBrightness(this);
		int page = fapp.getCurrentPageIndex();
		// When another screen moved the app's page, the shown page is restored first so gotoPage
		// works out its direction from it, then the new page is shown.
		if (mLayoutDone && mShownPage >= 0 && page != mShownPage) {
			fapp.setCurrentPageIndex(mShownPage);
			gotoPage(page, false);
		} else {
			_CallDrawCurrentState(0.0f, -1, -1, -1);
		}
	}

	// BitmapLoadCallBack: the render threads hand their blocks to the main thread.
	@Override
	public boolean CanDrawBitmapNow(FEMBBitmapHelper render) {
		// Drawing is always allowed.
		return true;
	}

	@Override
	public void startLoadInform() {
	}

	@Override
	public void informComplete() {
	}

	@Override
	public void BitmapDataLoaded(FEMBBitmapHelper renderparams) {
		// Each loaded block redraws the whole current state.
		_CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	@Override
	public void LoadBitmapOccurError(String e) {
		ZalteroApplication.ef("DocReaderActivity LoadBitmapOccurError " + e);
	}

	/**
	 * Writes where the reader stands to the history, and for a book the market opened (it always
	 * gives realFileName, null for a plain file) its read record.
	 */
	private void saveReadingPosition() {
		int page = fapp.getCurrentPageIndex();
		// In reflow the saved width is -1, which surfaceChangedAction ignores, so the book reopens
		// at screen width.
		int sizeX = fapp.getReflowState() ? -1 : fapp.getCurrentPageSizeX();
		String time = CommonStatic.getCurrentTimeString();
		HistoryManager history = HistoryManager.getHistoryManager(this);
		// A file not yet in the history is added with its position; one already there is updated.
		if (history.isExcit(mFileName) < 0) {
			history.addHistory(new Object[] { null, mFileName, time, null, page, sizeX, mCanvasX, mCanvasY });
		} else {
			history.updateHistory(mFileName, time, page, sizeX, mCanvasX, mCanvasY);
		}
		// Only market books get a read record with the time since opening, and their temporary
		// file is deleted.
		if (getIntent().hasExtra("realFileName")) {
			BookMarketPlugInTool tool = new BookMarketPlugInTool(this);
			tool.mSaveReadRecord(mFileName, page, mPageCount, System.currentTimeMillis() - mOpenTime, "pdf");
			tool.mDeleteTmpFile(mRealFileName);
		}
	}

	@Override
	protected void onDestroy() {
		if (mDocumentReady) {
			saveReadingPosition();
			// Render threads are told to stop, then given up to 50 waits of 20 ms (one second) to
			// leave the engine before anything is freed.
			ZalteroApplication.forceStopThreads = true;
			for (int i = 0; i < 50 && fapp.ThreadUsingEMBCount > 0; i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			// The view and caches are released before the document is closed and the library
			// destroyed.
			mView.ReleaseResource();
			OutLineManager.setOutLineManager(null);
			fapp.DestoryAllCacheObjects();
			doc.CloseDocument();
			fapp.DestoryDocumentAndLib();
			mDocumentReady = false;
		}
		// The activity leaves the app's list whether or not a document was loaded.
		fapp.removeActivity(this);
		super.onDestroy();
	}
}
