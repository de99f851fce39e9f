package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Zaltero.Native.BaseDocument;
import com.Zaltero.Native.FPDFPage;
import com.Zaltero.Native.PDFNativeClass;
import com.Zaltero.Native.Point;
import com.Zaltero.Native.Rectangle;
import com.Zaltero.bookmarket.BookMarketPlugInTool;
import com.Zaltero.common.CommonStatic;
import com.Zaltero.manager.HistoryManager;
import com.weibo.android.R;

import java.io.File;

/**
 * The reader screen: opens a document through ZalteroApplication and draws its blocks on a
 * DocReaderSurfaceView.
 */
public class DocReaderActivity extends Activity implements BitmapLoadCallBack {
	public static int mScreenWidth;
	public static int mScreenHeight;
	int mSearchTargetPageIndex = -1;

	/** The gap between two pages, as DocReaderSurfaceView draws them. */
	private static final int Page_Gap = 80;
	private static final int Menu_Reflow = Menu.FIRST;
	private static final float Zoom_Step = 1.25f;

	private ZalteroApplication fapp;
	private BaseDocument doc;
	private DocReaderSurfaceView mView;
	private TextView mPageDisplay;
	private View mZoomButtons, mReflowButtons;
	private GestureDetector mGesture;

	private String mFileName;
	private String mRealFileName;
	private int mPageCount;
	private boolean mDocumentReady = false;
	private boolean mLayoutDone = false;
	private long mOpenTime;
	/** The saved view the reader was started with; -1 means none was saved. */
	private int mStartSizeX, mStartX, mStartY;
	private int mCanvasX, mCanvasY;
	/** How far the reader has scrolled past the page's top (negative) or end. */
	private int mOverScroll;

	private ZalteroApplication getZalteroApplication() {
		return (ZalteroApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? R.layout.doc_land_readerlayout : R.layout.doc_port_readerlayout);
		mView = (DocReaderSurfaceView) findViewById(R.id.mvPDFDisplay);
		mPageDisplay = (TextView) findViewById(R.id.doc_pageDisplay);
		mZoomButtons = (View) findViewById(R.id.doc_zoomin).getParent();
		mReflowButtons = (View) findViewById(R.id.refow_zoomin).getParent();
		mView.mHighlightPaint = new Paint();
		mView.mHighlightPaint.setColor(Color.YELLOW);
		mView.mPencilPaint = new Paint();
		mView.mPencilPaint.setStyle(Paint.Style.STROKE);
		mView.mPencilPath = new Path();
		setButtons();
		mGesture = new GestureDetector(this, new ReaderGesture());
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGesture.onTouchEvent(event);
			}
		});

		fapp = getZalteroApplication();
		fapp.CloseOtherActivities(this);
		ZalteroApplication.forceStopThreads = false;
		Intent intent = getIntent();
		mFileName = intent.getStringExtra("fileName");
		mRealFileName = intent.getStringExtra("realFileName");
		fapp.setCurrentPageIndex(intent.getIntExtra("PageIndex", 0));
		mStartSizeX = intent.getIntExtra("SizeX", -1);
		mStartX = intent.getIntExtra("StartX", -1);
		mStartY = intent.getIntExtra("StartY", -1);
		mOpenTime = System.currentTimeMillis();
		// The engine plug-in is installed in the app's files folder.
		if ("".equals(BookMarketPlugInTool.soPath)) {
			BookMarketPlugInTool.soPath = getFilesDir().getPath() + "/";
		}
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
		String path = mRealFileName != null ? mRealFileName : mFileName;
		if (path == null || !new File(path).canRead()) {
			closeWithError(R.string.act_docreader_file_no_exist_or_read);
			return;
		}
		fapp.InitDocumentAndLists(ZalteroApplication.DocumentType_PDF, this);
		doc = fapp.getZalteroDocument();
		int err = doc.InitLibrary(fapp.g_maxLibSize);
		if (err == 0) {
			doc.SetHalftoneLimit(fapp.g_LimitHaftTone);
			err = doc.StartLoadDocument(path, password, null);
			while (err == PDFNativeClass.RESULT_TOBECONTINUED) {
				err = doc.ContinueLoadDocument();
			}
		}
		if (err == PDFNativeClass.RESULT_PASSWORD) {
			fapp.DestoryDocumentAndLib();
			if (password != null) {
				Toast.makeText(this, R.string.act_docreader_passwd_error, Toast.LENGTH_SHORT).show();
			}
			showPasswordDialog();
		} else if (err != 0) {
			fapp.DestoryDocumentAndLib();
			closeWithError(err == PDFNativeClass.RESULT_FORMAT ? R.string.act_docreader_file_format_error
					: err == PDFNativeClass.RESULT_FILE ? R.string.act_docreader_file_no_exist_or_read
							: R.string.act_docreader_cannot_openfile);
		} else {
			mPageCount = doc.GetPageCount();
			if (fapp.getCurrentPageIndex() < 0 || fapp.getCurrentPageIndex() >= mPageCount) {
				fapp.setCurrentPageIndex(0);
			}
			fapp.SetBitmapLoadedCallBack(this);
			mDocumentReady = true;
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
		if (!mDocumentReady || mScreenWidth <= 0) {
			return;
		}
		if (fapp.getReflowState()) {
			fapp.setCurrentPageSizeX(1.0f, false);
		} else if (!mLayoutDone) {
			fapp.setCurrentPageSizeX(mStartSizeX > 0 ? mStartSizeX : mScreenWidth, false);
			mCanvasX = mStartX;
			mCanvasY = mStartY;
		} else {
			fapp.setCurrentPageSizeX(fapp.getCurrentPageSizeX(), false);
		}
		mLayoutDone = true;
		refresh(0);
	}

	/** The canvas start that shows the page's top: 0, or less to centre a short page. */
	private static int firstStart(int pageSize, int screenSize) {
		return pageSize <= screenSize ? -((screenSize - pageSize) >> 1) : 0;
	}

	private static int lastStart(int pageSize, int screenSize) {
		return Math.max(firstStart(pageSize, screenSize), pageSize - screenSize);
	}

	/** Keeps the screen inside the page, or centres a page smaller than the screen. */
	private void clampCanvas() {
		int sizeX = fapp.getCurrentPageSizeX();
		int sizeY = fapp.getCurrentPageSizeY();
		mCanvasX = Math.max(firstStart(sizeX, mScreenWidth), Math.min(mCanvasX, lastStart(sizeX, mScreenWidth)));
		mCanvasY = Math.max(firstStart(sizeY, mScreenHeight), Math.min(mCanvasY, lastStart(sizeY, mScreenHeight)));
	}

	/** Renders what the screen shows now; dir tells which neighbour page to prefer. */
	private void refresh(int dir) {
		clampCanvas();
		fapp.setCurrentPageStartX(mCanvasX);
		fapp.setCurrentPageStartY(mCanvasY);
		try {
			fapp.AsnyDataRefresh(dir);
		} catch (Exception e) {
			ZalteroApplication.ef("DocReaderActivity refresh: " + e);
		}
		_CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	int _CallDrawCurrentState(float scale, int scaleX, int scaleY, int dir) {
		if (!mDocumentReady || !mLayoutDone) {
			return -1;
		}
		int page = fapp.getCurrentPageIndex();
		mPageDisplay.setText((page + 1) + " / " + mPageCount);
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
		if (Math.abs(pageIndex - current) != 1
				|| fapp.getAppointPageOughtSizeAccordiingToCurrentPageSize(pageIndex, p) != 0) {
			return null;
		}
		int top = pageIndex < current ? -Page_Gap - p.y : sizeY + Page_Gap;
		return new Rectangle(0, top, p.x, top + p.y);
	}

	Rectangle GetDirtyRectWithFBitmapHelperWithActivityState(FEMBBitmapHelper helper) {
		Rectangle page = GetPageBackGroundRect(helper.getPageIndex());
		if (page == null || helper.mBaseBitmap == null) {
			return null;
		}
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
		if (index < 0 || index >= mPageCount || !mLayoutDone) {
			return;
		}
		int dir = index > fapp.getCurrentPageIndex() ? 1 : -1;
		fapp.setCurrentPageIndex(index);
		fapp.setCurrentPageSizeX(fapp.getReflowState() ? 1.0f : fapp.getCurrentPageSizeX(), true);
		mCanvasY = atBottom ? fapp.getCurrentPageSizeY() : 0;
		fapp.SuitableFreePartZalteroCachePages();
		refresh(dir);
	}

	private void zoom(float factor) {
		if (!mLayoutDone) {
			return;
		}
		if (fapp.getReflowState()) {
			fapp.setCurrentPageSizeX(factor, false);
			refresh(0);
			return;
		}
		int oldX = fapp.getCurrentPageSizeX();
		int newX = Math.max(mScreenWidth / 2, Math.min(fapp.g_maxPageSizeX, (int) (oldX * factor)));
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
		mCanvasX = 0;
		mCanvasY = 0;
		mZoomButtons.setVisibility(on ? View.GONE : View.VISIBLE);
		mReflowButtons.setVisibility(on ? View.VISIBLE : View.GONE);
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
							page = 0;
						}
						if (page < 1 || page > mPageCount) {
							Toast.makeText(DocReaderActivity.this, R.string.doc_pageEmpty, Toast.LENGTH_SHORT).show();
						} else {
							gotoPage(page - 1, false);
						}
					}
				}).setNegativeButton(R.string.com_cancel, null).show();
	}

	/** A tap on a link goes to its page or opens its address. */
	private boolean followLink(float x, float y) {
		if (!fapp.g_HandleLink || fapp.getReflowState()) {
			return false;
		}
		FPDFPage page = (FPDFPage) fapp.getAndCacheZalteroPage(fapp.getCurrentPageIndex());
		int action = page == null ? 0 : page.GetPointLinkAction((int) x + mCanvasX, (int) y + mCanvasY);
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
		return true;
	}

	private class ReaderGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return followLink(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mLayoutDone) {
				return false;
			}
			int sizeY = fapp.getCurrentPageSizeY();
			int y = mCanvasY + (int) distanceY;
			boolean beyond = y > lastStart(sizeY, mScreenHeight) || y < firstStart(sizeY, mScreenHeight);
			mOverScroll = beyond ? mOverScroll + (int) distanceY : 0;
			// Scrolling a page gap past the page's end turns the page.
			if (mOverScroll > Page_Gap && fapp.getCurrentPageIndex() < mPageCount - 1) {
				mOverScroll = 0;
				gotoPage(fapp.getCurrentPageIndex() + 1, false);
			} else if (mOverScroll < -Page_Gap && fapp.getCurrentPageIndex() > 0) {
				mOverScroll = 0;
				gotoPage(fapp.getCurrentPageIndex() - 1, true);
			} else {
				mCanvasX += (int) distanceX;
				mCanvasY = y;
				refresh(distanceY > 0 ? 1 : -1);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!mLayoutDone) {
				return false;
			}
			boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
			int sizeY = fapp.getCurrentPageSizeY();
			boolean atTop = mCanvasY <= firstStart(sizeY, mScreenHeight);
			boolean atBottom = mCanvasY >= lastStart(sizeY, mScreenHeight);
			if (horizontal ? velocityX < 0 : velocityY < 0 && atBottom) {
				gotoPage(fapp.getCurrentPageIndex() + 1, false);
			} else if (horizontal ? velocityX > 0 : velocityY > 0 && atTop) {
				gotoPage(fapp.getCurrentPageIndex() - 1, !horizontal);
			}
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.doc_menu, menu);
		menu.add(Menu.NONE, Menu_Reflow, Menu.NONE, R.string.reader_menu_reflow);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu_Reflow) {
			setReflow(!fapp.getReflowState());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// BitmapLoadCallBack: the render threads hand their blocks to the main thread.
	@Override
	public boolean CanDrawBitmapNow(FEMBBitmapHelper render) {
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
		_CallDrawCurrentState(0.0f, -1, -1, -1);
	}

	@Override
	public void LoadBitmapOccurError(String e) {
		ZalteroApplication.ef("DocReaderActivity LoadBitmapOccurError " + e);
	}

	/** Writes where the reader stands to the history, and for a market book its read record. */
	private void saveReadingPosition() {
		int page = fapp.getCurrentPageIndex();
		int sizeX = fapp.getReflowState() ? -1 : fapp.getCurrentPageSizeX();
		String time = CommonStatic.getCurrentTimeString();
		HistoryManager history = HistoryManager.getHistoryManager(this);
		if (history.isExcit(mFileName) < 0) {
			history.addHistory(new Object[] { null, mFileName, time, null, page, sizeX, mCanvasX, mCanvasY });
		} else {
			history.updateHistory(mFileName, time, page, sizeX, mCanvasX, mCanvasY);
		}
		if (mRealFileName != null) {
			BookMarketPlugInTool tool = new BookMarketPlugInTool(this);
			tool.mSaveReadRecord(mFileName, page, mPageCount, System.currentTimeMillis() - mOpenTime, "pdf");
			tool.mDeleteTmpFile(mRealFileName);
		}
	}

	@Override
	protected void onDestroy() {
		if (mDocumentReady) {
			saveReadingPosition();
			ZalteroApplication.forceStopThreads = true;
			for (int i = 0; i < 50 && fapp.ThreadUsingEMBCount > 0; i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			mView.ReleaseResource();
			fapp.DestoryAllCacheObjects();
			doc.CloseDocument();
			fapp.DestoryDocumentAndLib();
			mDocumentReady = false;
		}
		fapp.removeActivity(this);
		super.onDestroy();
	}
}
