/*
 * Lists the current account's fully downloaded PDF books from the local database and lets the user
 * check some or all of them. It then uploads or downloads their annotations, bookmarks and reading
 * records on a background thread. Tapping a row opens the book with the plug-in for its type; DCF
 * files are first decrypted to a temporary file on a worker thread. The selection lives in
 * mSynchroCheckedBooks, keyed by list position, and is shared by the checkbox listener, the
 * select-all button, the adapter and the sync thread. Worker threads report back only through
 * mSynchroHandler messages, and initData rebuilds the list and selection on every onResume.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaltero.bookmarket.util.DRMAgentUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.SynchroUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Synchronization of books
public class BookMarketSynchroActivity extends Activity {

	private Button mReturnbtn;
	// The select all Button
	private Button mSelectAll;
	private Button mUpload;
	private Button mDownload;

	/**
	 * Toggled by the select-all button. The checkbox listener sets it when every row is checked
	 * and clears it when any row is unchecked.
	 */
	private boolean mIsSelectAll = false;
	private ListView mSynchroBookList;
	/**
	 * Rows in display order. A row's index here is the position key used by mSynchroCheckedBooks
	 * and mChecked.
	 */
	private List<ContentInfo> mSynchroBooks;

	// The book array selected by check
	private Map<Integer, ContentInfo> mSynchroCheckedBooks;
	// Checked Book Array
	private Map<Integer, Boolean> mChecked;

	/**
	 * One dialog shared by decryption and sync. Every mSynchroHandler case except the default
	 * dismisses it.
	 */
	private ProgressDialog mProgress;
	private SynchroAdapter mSynchroAdapter;
	private BookMarketPlugInTool mBookMarketPlugInTool;
	// The related variables of the book
	private String PageIndex;
	/**
	 * bookType, filePath and PageIndex hold only the last tapped row. GetTmpPathThread and the
	 * READLOADING_DONE case read them later, so a second tap before decryption finishes replaces
	 * them.
	 */
	private String bookType;
	private String filePath;

	private ToastUtil toastUtil;
	/**
	 * Set true just before the decrypt thread starts and false after a successful decrypt.
	 * GetTmpPathThread does nothing when it finds this false.
	 */
	private boolean isScaning = false;
	/**
	 * Written on the decrypt thread and read in READLOADING_DONE, which opens nothing when it is
	 * still null.
	 */
	private String tmpFilePath = null;
	// The selected synchronization elements
	private boolean mIsLoadAnnot = true;
	/**
	 * The three flags start true and seed the initial checks of the content dialog.
	 * onMultiChoiceClickListener changes them by item index, and the new values persist for the
	 * activity's lifetime.
	 */
	private boolean mIsLoadBookmark = true;
	private boolean mIsLoadReadrecord = true;
	// The button list indicates the operation and gets the parameter passed to the Synchroutil
	// upload determines if it is uploaded or downloaded
	private boolean mIsUpload = false;
	/**
	 * The buttons set exactly one of mIsUpload and mIsDownload. They do so right after showing the
	 * dialog, and the sync thread starts only after OK, so the thread sees these values.
	 */
	private boolean mIsDownload = false;

	/**
	 * A new SynchroUtil is built for each sync run from the current selection and flags.
	 */
	private SynchroUtil mSynchroUtil;

	// Read information extraction to read data completion
	private static final int READLOADING_DONE = 257;
	/**
	 * READLOADING_DONE and READLOADING_FAIL report the outcome of DCF decryption.
	 */
	private static final int READLOADING_FAIL = 258;
	// Common Constants for Synchronization
	private static final int UPLOAD_SUCESS = 259;
	private static final int UPLOAD_FAIL = 260;
	private static final int DOWNLOAD_SUCESS = 261;
	private static final int DOWNLOAD_FAIL = 262;
	/**
	 * Sent when the sync thread throws any exception.
	 */
	private static final int LOAD_ERR = 263;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.bm_synchro);

		// Load Interface Information
		initView();
		// Load OnClickLisenter
		bindOnClickListeners();

	}

	@Override
	protected void onResume() {
		// Because initData runs here, returning from a reader or plug-in page reloads the list and
		// empties the selection.
		super.onResume();
		// load data
		initData();
	}

	private void initView() {
		mSynchroBookList = (ListView) this.findViewById(R.id.synchrolist);
		mReturnbtn = (Button) findViewById(R.id.bm_synchro_back);
		mSelectAll = (Button) findViewById(R.id.book_synchro_select_all);
		mUpload = (Button) findViewById(R.id.bm_upload);
		mDownload = (Button) findViewById(R.id.bm_download);

		// Rows use alternating background drawables in place of a divider.
		mSynchroBookList.setDivider(null);
		// Created once and reused by every decrypt and sync run.
		mProgress = new ProgressDialog(BookMarketSynchroActivity.this);
	}

	private void bindOnClickListeners() {
		// Every button gets a BookMarketSynchroClickListener, which dispatches on the clicked
		// view's id.
		mReturnbtn.setOnClickListener(new BookMarketSynchroClickListener());
		mSelectAll.setOnClickListener(new BookMarketSynchroClickListener());
		mUpload.setOnClickListener(new BookMarketSynchroClickListener());
		mDownload.setOnClickListener(new BookMarketSynchroClickListener());
	}

	private void initData() {
		// The maps are rebuilt on each resume, so position keys from an earlier list cannot point
		// at rows of the reloaded one.
		mChecked=new HashMap<Integer, Boolean>();
		mSynchroCheckedBooks = new HashMap<Integer, ContentInfo>();
		mSynchroBooks = new ArrayList<ContentInfo>();

		mBookMarketPlugInTool = new BookMarketPlugInTool(BookMarketSynchroActivity.this);

		toastUtil = new ToastUtil(this);
		initBook();

	}

	// The Synchronization buttons are clickable only while books are checked
	private void refreshView() {
		// button upload and download refresh display
		if (mSynchroCheckedBooks!=null&&mSynchroCheckedBooks.isEmpty()) {
			// refreshView is called from the checkbox listener, so the buttons' clickable state
			// follows each check change.
			mUpload.setClickable(false);
			mDownload.setClickable(false);
		} else if (mSynchroCheckedBooks!=null&&mSynchroCheckedBooks.size() > 0) {
			mUpload.setClickable(true);
			mDownload.setClickable(true);
		}
	}

	private void initBook() {
		// The database is opened only for the query and is closed before the adapter is built.
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
		dbHelper.open();
		String[] whereArgs = null;
		String where = null;

		BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(BookMarketSynchroActivity.this);
		// The account id limits the query to books belonging to the current account.
		int mAccountId = mBookMarketCommonTool.mFindAccountId();

		where = " Account_id = ? and " + "Download_Progress = ? and Book_Type = ?";
		// Find data that meets the criteria for downloading completed books
		whereArgs = new String[] { String.valueOf(mAccountId), "100", "pdf" };

		// Results come back most recently read first, and that order fixes each book's position
		// key.
		fetchBooks(dbHelper, where, whereArgs, " Book_ReadTime DESC ");

		dbHelper.close();
		// The adapter keeps this same list object.
		mSynchroAdapter = new SynchroAdapter(this, mSynchroBooks);
		mSynchroBookList.setAdapter(mSynchroAdapter);
	}

	private void mBeginGetTmpPath() {
		// The flag is set before start() so that run() sees it and proceeds.
		isScaning = true;
		mProgress.setTitle(null);
		mProgress.setMessage(getResources().getString(R.string.bm_please_wait));
		mProgress.show();
		// Decryption runs off the main thread, and its result returns through mSynchroHandler.
		GetTmpPathThread mGetTmpPathThread = new GetTmpPathThread();
		mGetTmpPathThread.start();
	}

	private void mGotoPlugInActivity(String whichUnSupported) {
		// The plug-in page receives the unsupported type name under "typename".
		Intent mIntent = new Intent(BookMarketSynchroActivity.this, BookMarketPlugInDetailActivity.class);
		mIntent.putExtra("typename", whichUnSupported);
		startActivity(mIntent);
	}

	// get data
	private void fetchBooks(BookMarketDBHelper dbHelper, String where, String[] whereArgs, String order) {
		// The list is cleared in place when it already exists, so any holder of this list object
		// sees the new rows.
		if (mSynchroBooks != null) {
			mSynchroBooks.clear();
		} else {
			mSynchroBooks = new ArrayList<ContentInfo>();
		}

		// Column order fixes the cursor indexes below: 0 is Class_id, 1 is Book_Name, and so on up
		// to 18, which is Book_ProductId. Inserting a column shifts every later getter.
		String[] select = new String[] { "Class_id", "Book_Name", "Book_Author", "Book_Size", "Book_CreateTime",
				"Book_Address", "Read_Index", "Total_Index", "Book_id", "Book_Type", "Book_Image", "Download_Progress",
				"Product_Guid", "Download_Tag", "Download_State", "Content_Source", "Download_Url", "Book_Breakpoint",
				"Book_ProductId" };
		String table = "Book_INF";
		// Call related methods
		Cursor cursor = dbHelper.fetchNiceData(table, select, where, whereArgs, null, null, order);
		// Iterate all records, put book information into object array
		while (cursor.moveToNext()) {
			ContentInfo eachBook = new ContentInfo();
			// Set the content in a Bookinfo object
			eachBook.setProductName(cursor.getString(1));
			eachBook.setAuthor(cursor.getString(2));
			eachBook.setContentSize(cursor.getLong(3));
			eachBook.setmCreateTime(cursor.getLong(4));
			eachBook.setmSavePath(cursor.getString(5));
			eachBook.setmReadIndex(cursor.getInt(6));
			eachBook.setmTotalIndex(cursor.getInt(7));
			eachBook.setmBookId(cursor.getInt(8));
			eachBook.setOriginFileType(cursor.getString(9));
			eachBook.setThumbUrl(cursor.getString(10));
			eachBook.setProgress(cursor.getInt(11));

			eachBook.setProductGuid(cursor.getString(12));
			eachBook.setmIsDownLoad(cursor.getInt(13));
			eachBook.setStatus(cursor.getInt(14));
			eachBook.setContentSource(cursor.getString(15));
			eachBook.setCoUrl(cursor.getString(16));
			eachBook.setBreakPoint(cursor.getLong(17));
			eachBook.setProductId(cursor.getInt(18));
			// Get the class name of this book according to ClassiD
			int class_idid = cursor.getInt(0);
			String categoryName;
			// A class id of 0 means no category, and no lookup is made. Any other id runs one
			// extra Class_INF query for this row.
			if (class_idid != 0) {
				Cursor c = dbHelper.fetchNiceData("Class_INF", new String[] { "Class_Name" }, "Class_id=?",
						new String[] { class_idid + "" }, null, null, null);
				if (c.moveToFirst()) {
					categoryName = c.getString(0);
				} else {
					categoryName = null;
				}
				// The inner cursor is closed for each row, before the next book is read.
				c.close();
			} else {
				categoryName = null;
			}

			eachBook.setCategoryName(categoryName);
			mSynchroBooks.add(eachBook);
		}
		cursor.close();
	}

	// Synchronous Integrated Thread Information get mTmpPath
	private class GetTmpPathThread extends Thread {

		@Override
		public void run() {
			if (isScaning) {
				try {
					// Decrypt the DCF file into a temporary file and notify the handler
					BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(BookMarketSynchroActivity.this);
					// Call the getStreamPath method to get the DeviceCert device certificate
					String certpath = getFileStreamPath("DeviceCert").getAbsolutePath();
					// Call the getStreamPath method to get the DeviceKey private key
					String keypath = getFileStreamPath("DeviceKey").getAbsolutePath();
					// The path of DCF file that needs to be decrypted
					String filepath = filePath;
					// Takes the name between the last slash and the last dot; for example,
					// "/x/abc.dcf" gives "abc". A path with no dot after its last slash makes
					// substring throw, and the catch turns that into READLOADING_FAIL.
					String fileName = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("."));
					// The rights-object path combines the file name and the device id, for example
					// abc_<deviceId>.oro.
					String roFilePath = "/mnt/sdcard/xhrd_reader/content/ro/" + fileName + "_"
							+ mBookMarketCommonTool.mGetDeviceId() + ".oro";
					// The result is kept for the handler. A null result leads READLOADING_DONE to
					// open nothing.
					tmpFilePath = DRMAgentUtil.getInstance().decryptFile(filepath, roFilePath, certpath, keypath, null);

					isScaning = false;
					Message msg = new Message();
					msg.what = READLOADING_DONE;
					// The message carries the result to the main thread, where the reader is
					// opened.
					mSynchroHandler.sendMessage(msg);

				} catch (Exception e) {
					// Any exception from path parsing or decryption becomes READLOADING_FAIL and a
					// decrypt-failure toast.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = READLOADING_FAIL;
					mSynchroHandler.sendMessage(msg);
				}
			}
		}
	}

	// 异步加载网络
	private class gotoLoadBookInfo extends Thread {
		@Override
		public void run() {
			try {

				// Synchronous Data Preparation
				// 通过线程调用导入BookItem条目书籍数据
				mSynchroUtil = new SynchroUtil(BookMarketSynchroActivity.this, mSynchroCheckedBooks,
						mIsLoadAnnot, mIsLoadBookmark, mIsLoadReadrecord);
				// The upload and download blocks are independent checks. The buttons set only one
				// flag, so one block runs per sync.
				if (mIsUpload) {
					// Call Synchronous Entry
					String abc = "您选择了" + mSynchroCheckedBooks.size() + "本书进行上传，上传标注" + mIsLoadAnnot
							+ "上传书签：" + mIsLoadBookmark + "上传阅读记录：" + mIsLoadReadrecord;
					// Logs the selected book count and the three content flags.
					Log.e("test", abc);
					mSynchroUtil.Upload();

					// Upload counts as success only when SynchroUtil's static response code equals
					// "00000000" and its request code equals UploadReqCode after Upload returns.
					// Anything else sends UPLOAD_FAIL, and a thrown exception lands in LOAD_ERR.
					if (SynchroUtil.mResponseCode.equals("00000000") && SynchroUtil.mRequestCode.equals(SynchroUtil.UploadReqCode)) {
						Message msg = new Message();
						msg.what = UPLOAD_SUCESS;
						mSynchroHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = UPLOAD_FAIL;
						mSynchroHandler.sendMessage(msg);
					}
				}
				if (mIsDownload) {
					String abc = "您选择了" + mSynchroCheckedBooks.size() + "本书进行下载，下载标注" + mIsLoadAnnot
							+ "下载书签：" + mIsLoadBookmark + "下载阅读记录：" + mIsLoadReadrecord;
					Log.e("test", abc);
					mSynchroUtil.Download();

					// Same test as the upload block, using DownloadReqCode. Success triggers a
					// reload of the list in the handler.
					if (SynchroUtil.mResponseCode.equals("00000000") && SynchroUtil.mRequestCode.equals(SynchroUtil.DownloadReqCode)) {
						Message msg = new Message();
						msg.what = DOWNLOAD_SUCESS;
						mSynchroHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = DOWNLOAD_FAIL;
						mSynchroHandler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				// Any exception in the run, including one from SynchroUtil's constructor, reports
				// LOAD_ERR with no stack trace.
				Message msg = new Message();
				msg.what = LOAD_ERR;
				mSynchroHandler.sendMessage(msg);
			}
		}
	}

	private class BookItemOnClickListener implements View.OnClickListener {

		/**
		 * The position is captured at bind time. getView creates a new listener each time it binds
		 * a row.
		 */
		private int clickedPosition;

		public BookItemOnClickListener(int position) {
			this.clickedPosition = position;
		}

		@Override
		public void onClick(View v) {
			// Looks up the activity's list, which the adapter shares.
			ContentInfo clickItem = mSynchroBooks.get(clickedPosition);
			filePath = clickItem.getmSavePath();
			PageIndex = clickItem.getmReadIndex() + "";
			// When PageIndex is empty, "0" is set to avoid program crashes
			bookType = clickItem.getOriginFileType();
			// The converted type, not the stored one, is what the DCF branch and READLOADING_DONE
			// compare against.
			bookType=BookMarketCommonTool.convertFileType(bookType);
			if (PageIndex == null) {
				PageIndex = "0";
			}

			// The file address of the click record is actually opened,
			// and the existence of the file is judged.
			// If the file exists, open it with the reader for its format
			// If the file does not exist, offer to delete its record
			File bookFile = new File(filePath);
			// A missing file offers to delete the book's database record instead of opening it.
			if (!bookFile.exists()) {

				AlertDialog alertDialog_NoBook = new AlertDialog.Builder(BookMarketSynchroActivity.this)
						// Set the header of the dialog
						.setTitle(R.string.bm_openbookerror)
						// Set the information for the dialog
						.setMessage(R.string.bm_deletebookdbdata)

						.setPositiveButton(R.string.bm_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// On OK, every Book_INF row with this address is deleted, then
								// initBook requeries and sets a new adapter.
								BookMarketDBHelper dbHelper = new BookMarketDBHelper(BookMarketSynchroActivity.this);
								// open the database
								dbHelper.open();

								String where = " Book_Address = ? ";
								String[] whereArgs = { filePath + "" };
								dbHelper.deleteEachData("Book_INF", where, whereArgs);

								// Close the database and reload the book list
								dbHelper.close();
								initBook();
							}
						})

						// Set the negative button and the event listener for the dialog
						.setNegativeButton(R.string.bm_cancle, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Return to the cancel of the original interface
								dialog.cancel();
							}
						}).create();// Create a dialog object

				// Get the dialog window and its attributes
				Window window_NoBook = alertDialog_NoBook.getWindow();
				// The window attributes are read and written back unchanged before the dialog is
				// shown.
				WindowManager.LayoutParams lp_NoBook = window_NoBook.getAttributes();

				// After modifying the properties of the window, add
				// it to the window with setAttributes
				window_NoBook.setAttributes(lp_NoBook);
				// display dialog
				alertDialog_NoBook.show();
			} else {
				// Plug-in support flags live in the "xhrd_sharepre" preferences. A missing flag
				// reads as false, which sends the user to the plug-in page.
				SharedPreferences mSharedPreferences = getSharedPreferences(
						"xhrd_sharepre", Activity.MODE_PRIVATE);

				// These suffix checks are separate ifs, but no suffix here ends another, so at
				// most one matches a path. A path matching none does nothing.
				if (filePath.endsWith("mp3")) {
					boolean mIsMP3Support = mSharedPreferences.getBoolean("isMP3supported",
							false);
					if (mIsMP3Support) {
						mBookMarketPlugInTool.mOpenMP3File(filePath, null);
					} else {
						mGotoPlugInActivity("mp3");
					}
				}
				if (filePath.endsWith("mp4")) {
					boolean mIsMP4Support = mSharedPreferences.getBoolean("isMP4supported",
							false);
					if (mIsMP4Support) {
						// PageIndex is always built from an int, so parseInt gets a decimal
						// string.
						mBookMarketPlugInTool.mOpenMP4File(filePath, null, Integer.parseInt(PageIndex));
					} else {
						mGotoPlugInActivity("mp4");
					}
				}
				if (filePath.endsWith("txt")) {
					boolean mIsTXTSupport = mSharedPreferences.getBoolean("isTXTsupported",
							false);
					if (mIsTXTSupport) {
						mBookMarketPlugInTool.mOpenTXTFile(filePath, null, Integer.parseInt(PageIndex));
					} else {
						mGotoPlugInActivity("txt");
					}
				}
				if (filePath.endsWith("epub")) {
					boolean mIsEpubSupport = mSharedPreferences.getBoolean("isEPUBsupported",
							false);
					if (mIsEpubSupport) {
						mBookMarketPlugInTool.mOpenEPUBFile(filePath, null, Integer.parseInt(PageIndex));
					} else {
						mGotoPlugInActivity("epub");
					}
				}
				if (filePath.endsWith("pdf")) {
					boolean mIsPDFSupport = mSharedPreferences.getBoolean("isPDFsupported",
							false);
					if (mIsPDFSupport) {
						// Plain files are opened directly, with a null temporary path.
						mBookMarketPlugInTool.mOpenPDFFile(filePath, null, Integer.parseInt(PageIndex));
					} else {
						mGotoPlugInActivity("pdf");
					}
				}
				//DCF reading method
				if (filePath.endsWith("dcf")) {
					// While the DCF file is still downloading, it cannot be read yet.
					if (clickItem.getStatus() == 1) {
						String alertText = getResources().getString(R.string.bm_bookshelf_downloadingnotice);
						toastUtil.showToast(alertText);
					} else {
						// A DCF file with a supported type starts decryption, and the handler
						// opens the temporary file afterwards. A type matching none of these five
						// does nothing.
						if ("pdf".equalsIgnoreCase(bookType)) {
							// Judging whether the plug-in is supported,
							boolean mIsPDFSupport = mSharedPreferences.getBoolean("isPDFsupported",
									false);
							if (mIsPDFSupport) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("pdf");
							}
						}
						if ("mp3".equalsIgnoreCase(bookType)) {
							boolean mIsMP3Support = mSharedPreferences.getBoolean("isMP3supported",
									false);
							if (mIsMP3Support) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("mp3");
							}
						}
						if ("mp4".equalsIgnoreCase(bookType)) {
							boolean mIsMP4Support = mSharedPreferences.getBoolean("isMP4supported",
									false);
							if (mIsMP4Support) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("mp4");
							}
						}
						if ("txt".equalsIgnoreCase(bookType)) {
							boolean mIsTXTSupport = mSharedPreferences
									.getBoolean("isTXTsupported", false);
							if (mIsTXTSupport) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("txt");
							}
						}
						if ("epub".equalsIgnoreCase(bookType)) {
							boolean mIsEPUBSupport = mSharedPreferences.getBoolean("isEPUBsupported",
									false);
							if (mIsEPUBSupport) {

								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("epub");
							}
						}
					}
				}
			}

		}

	}
	private class BookMarketSynchroClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Dispatches on the clicked view's id. The activity binds one shared listener class to
			// all four buttons.
			switch (v.getId()) {
			case R.id.bm_synchro_back:
				finish();
				break;
			// The select all button checks or unchecks every book
			case R.id.book_synchro_select_all:
				// An empty list shows a toast and leaves the selection unchanged.
				if (mSynchroBooks.size() > 0) {
					int i = 0;
					// If mIsSelectAll, clear the selection and set it to false
					if (mIsSelectAll) {
						mSynchroCheckedBooks.clear();
						// With the selection cleared, the rebuilt adapter shows every row unchecked.
						mIsSelectAll = !mIsSelectAll ? true : false;
						mSynchroAdapter = new SynchroAdapter(BookMarketSynchroActivity.this, mSynchroBooks);
						mSynchroAdapter.notifyDataSetChanged();
						mSynchroBookList.setAdapter(mSynchroAdapter);
					}
					// Otherwise, select every book and set it to true
					else {
						// Fills keys 0 to n-1 to match row positions; for example, 3 books give
						// keys 0, 1 and 2.
						mIsSelectAll = !mIsSelectAll ? true : false;
						for (ContentInfo mBook : mSynchroBooks) {
							mSynchroCheckedBooks.put(i, mBook);
							i++;
						}
						// A fresh adapter makes every visible row rebind, and getView reads its
						// checkbox state from the map just filled.
						mSynchroAdapter = new SynchroAdapter(BookMarketSynchroActivity.this, mSynchroBooks);
						mSynchroAdapter.notifyDataSetChanged();
						mSynchroBookList.setAdapter(mSynchroAdapter);
					}

				} else {
					toastUtil.showToast("当前没有任何数据无法操作~");
				}

				break;
			case R.id.bm_download: {
				// An empty selection shows a toast and no dialog.
				if (mSynchroCheckedBooks.isEmpty()) {
					toastUtil.showToast("当前没有任何数据无法操作~");
				} else {
					// The dialog shows without blocking, so the direction flags set next are in
					// place before the user taps OK.
					showSortChoicesDialog();
					mIsUpload = false;
					mIsDownload = true;
				}
			}
				break;
			case R.id.bm_upload: {

				if (mSynchroCheckedBooks.isEmpty()) {
					toastUtil.showToast("当前没有任何数据无法操作~");
				} else {
					showSortChoicesDialog();
					mIsUpload = true;
					mIsDownload = false;
				}
			}
				break;
			default:
				break;
			}
		}
	}
	private class OnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

		/**
		 * The constructor replaces this initial object with the row's book.
		 */
		private ContentInfo mBook = new ContentInfo();
		private int mPosition;

		public OnCheckedChangedListener(ContentInfo mbook, int position) {
			this.mBook = mbook;
			this.mPosition = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Track the checked books and whether all are selected

			if (isChecked) {
				// Keyed by position, so checking an already-checked row just replaces its entry.
				mSynchroCheckedBooks.put(mPosition, mBook);
				mChecked.put(mPosition, true);
				// Everything counts as selected once the checked count equals the list size; for
				// example, 4 of 4 sets the flag.
				if (mSynchroCheckedBooks.size() == mSynchroBooks.size()) {
					mIsSelectAll = true;
				}
			} else {
				// Any uncheck clears select-all, even when the row was not in the map.
				mIsSelectAll = false;
				if (mSynchroCheckedBooks.containsKey(mPosition)) {
					mSynchroCheckedBooks.remove(mPosition);
				}
				if(mChecked.containsKey(mPosition)){
					mChecked.remove(mPosition);
				}
			}
			// Enables or disables upload and download according to whether anything is still
			// checked.
			refreshView();
		}
	}
	private class SynchroAdapter extends BaseAdapter {
		private List<ContentInfo> mBooks;
		private Context mContext;

		public SynchroAdapter(Context context, List<ContentInfo> mSynchroBooks) {
			mContext = context;
			// The adapter stores the given list itself, not a copy.
			mBooks = mSynchroBooks;
		}

		@Override
		public int getCount() {
			return mBooks.size();
		}

		@Override
		public Object getItem(int position) {
			return mBooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and their child views cached in a ViewHolder; recycled rows
			// reuse the cached holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bm_synchro_listitem, null);
				holder = new ViewHolder();
				holder.mBookIcon = (ImageView) convertView.findViewById(R.id.synchro_bookIcon);
				holder.mBookName = (TextView) convertView.findViewById(R.id.fileName);
				holder.mBookSize = (TextView) convertView.findViewById(R.id.fileSize);
				holder.mBookType = (TextView) convertView.findViewById(R.id.fileType);
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.synchro_Check);
				holder.mBookReadProgress = (ProgressBar) convertView.findViewById(R.id.book_synchro_progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setOnClickListener(new BookItemOnClickListener(position));
			// set book icon
			try {
				// The thumbnail is decoded only when the path is non-empty and the file exists.
				// Without a thumbnail path, a default icon is chosen by type, and other types show
				// none. Exceptions while setting the icon are logged and the row is still filled in.
				String imagePath = mBooks.get(position).getThumbUrl();
				String bookType = mBooks.get(position).getOriginFileType();
				// The background is cleared first, so a recycled row shows no icon left over from
				// its previous book.
				holder.mBookIcon.setBackgroundDrawable(null);
				if (!"".equals(imagePath) && null != imagePath) {

					File file = new File(imagePath);
					if (file.exists()) {
						Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
						Drawable drawable = new BitmapDrawable(bmp);
						holder.mBookIcon.setBackgroundDrawable(drawable);
					}

				} else {
					if ("pdf".equalsIgnoreCase(bookType) || "txt".equalsIgnoreCase(bookType)) {
						holder.mBookIcon.setBackgroundResource(R.drawable.bm_book);
					}
					if ("epub".equalsIgnoreCase(bookType)) {
						holder.mBookIcon.setBackgroundResource(R.drawable.bm_periodicals);
					}
					if ("mp3".equalsIgnoreCase(bookType)) {
						holder.mBookIcon.setBackgroundResource(R.drawable.bm_music);
					}
					if ("mp4".equalsIgnoreCase(bookType)) {
						holder.mBookIcon.setBackgroundResource(R.drawable.bm_video);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.mBookName.setText(mBooks.get(position).getProductName());
			// The long size is turned into a string and parsed back, giving the same value, before
			// it is formatted.
			String bookSizeString = BookMarketCommonTool.GetFileSizeString(Long.parseLong(mBooks.get(position).getContentSize() + ""));

			holder.mBookSize.setText(bookSizeString);
			holder.mBookType.setText(mBooks.get(position).getOriginFileType());
			// Passes the read index plus one and the total; for example, index 49 of 100 passes 50
			// and 100. The result is truncated to an int for the bar.
			double readProgress = BookMarketCommonTool.getReadPercentData((mBooks.get(position).getmReadIndex() + 1),
					mBooks.get(position).getmTotalIndex());

			holder.mBookReadProgress.setProgress((int) readProgress);

			// 奇偶行交替背景颜色，好看一点
			if (position % 2 == 0) {
				// Even positions use listitem_white and odd positions use listitem_black.
				convertView.setBackgroundResource(R.drawable.listitem_white);
			} else {
				convertView.setBackgroundResource(R.drawable.listitem_black);
			}

			// set Checkbox
			holder.mCheckBox.setOnCheckedChangeListener(new OnCheckedChangedListener(mBooks.get(position), position));

			// The listener is replaced before setChecked, so on a recycled row the change is
			// recorded for this position and not the row's previous one. The row shows what
			// mSynchroCheckedBooks holds for its position, which select-all fills or empties.
			holder.mCheckBox.setChecked(mSynchroCheckedBooks.containsKey(position));

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that a recycled row skips findViewById.
	 */
	private final class ViewHolder {
		private ImageView mBookIcon;
		private TextView mBookName;
		private TextView mBookSize;
		private TextView mBookType;
		private CheckBox mCheckBox;
		private ProgressBar mBookReadProgress;
	}
	/**
	 * Built as a field while the activity is created, so its messages are handled on the main
	 * thread. That is where the worker threads' results touch the UI.
	 */
	private Handler mSynchroHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case READLOADING_DONE: {
				if (mProgress != null) {
					mProgress.dismiss();
				}
				// A null temporary path only dismisses the progress dialog, with no reader and no
				// toast.
				if (tmpFilePath != null) {
					if ("pdf".equalsIgnoreCase(bookType)) {
						// Each opener gets both the original path and the decrypted temporary
						// path.
						mBookMarketPlugInTool.mOpenPDFFile(filePath, tmpFilePath, Integer.parseInt(PageIndex));
					}
					if ("txt".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenTXTFile(filePath, tmpFilePath, Integer.parseInt(PageIndex));
					}
					if ("epub".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenEPUBFile(filePath, tmpFilePath, Integer.parseInt(PageIndex));
					}
					if ("mp3".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenMP3File(filePath, tmpFilePath);
					}
					if ("mp4".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenMP4File(filePath, tmpFilePath, Integer.parseInt(PageIndex));
					}
				}
				break;
			}
			case READLOADING_FAIL: {
				if (mProgress != null) {
					mProgress.dismiss();
				}
				toastUtil.showToast(R.string.bm_decrypt_fail);
				break;
			}
			case UPLOAD_SUCESS: {
				if (mProgress!=null) {
					mProgress.dismiss();
				}
				toastUtil.showToast(R.string.bm_upload_sucess);
			}
			break;
			case UPLOAD_FAIL: {
				if (mProgress!=null) {
					mProgress.dismiss();
				}
				toastUtil.showToast(R.string.bm_upload_fail);
			}
			break;
			case DOWNLOAD_SUCESS: {
				if (mProgress!=null) {
					mProgress.dismiss();
				}
				// A successful download reloads the list and clears the selection through
				// initData.
				initData();
				toastUtil.showToast(R.string.bm_download_sucess);
			}
			break;
			case DOWNLOAD_FAIL: {
				if (mProgress!=null) {
					mProgress.dismiss();
				}
				toastUtil.showToast(R.string.bm_download_fail);
			}
			break;
			// The message code that showSortChoicesDialog sends when NetWorkUtil.checkNet fails.
			case -268042235: {
				if (mProgress!=null) {
					mProgress.dismiss();
				}
				toastUtil.showToast(R.string.bm_net_error);
			}
			break;
			case LOAD_ERR: {
				if (mProgress!=null) {
					mProgress.dismiss();
				}
				toastUtil.showToast(R.string.bm_load_err);
			}
			break;
			default:
				break;
			}
		}
	};

	private void showSortChoicesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BookMarketSynchroActivity.this);
		// The dialog opens with the current flags checked. Items 0, 1 and 2 map to annotations,
		// bookmarks and reading records in onMultiChoiceClickListener.
		boolean[] abc = { mIsLoadAnnot, mIsLoadBookmark, mIsLoadReadrecord };
		builder.setTitle("选择上传内容");
		builder.setMultiChoiceItems(R.array.sybchrobook_array, abc, new onMultiChoiceClickListener());
		builder.setPositiveButton(R.string.bm_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 确定后,通过线程异步同步所选书籍信息
				if (mIsLoadAnnot || mIsLoadBookmark || mIsLoadReadrecord) {
					mProgress.setTitle(null);
					mProgress.setMessage(getResources().getString(R.string.bm_please_wait));
					// The progress dialog is shown before the network check, so both the sync
					// outcome and the network-error message dismiss it.
					mProgress.show();
					if (NetWorkUtil.checkNet(BookMarketSynchroActivity.this)) {
						gotoLoadBookInfo getBookInf = new gotoLoadBookInfo();
						getBookInf.start();
					} else {
						// net work error
						Message msg = new Message();
						// No thread runs here; the handler shows the network error toast right
						// away.
						msg.what = -268042235;
						mSynchroHandler.sendMessage(msg);
					}

				}
			}
		});
		builder.setNegativeButton(R.string.bm_cancle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	// Multi-select dialog box
	private class onMultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {

			// Each toggle updates its flag at once, so flags changed before Cancel still persist.
			switch (which) {
			case 0:
				mIsLoadAnnot = isChecked;
				break;
			case 1:
				mIsLoadBookmark = isChecked;
				break;
			case 2:
				mIsLoadReadrecord = isChecked;
				break;
			default:
				break;
			}
		}
	}
}
