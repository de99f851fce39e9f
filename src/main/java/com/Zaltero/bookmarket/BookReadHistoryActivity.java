/*
 * Shows the current account's reading history as a list inside a sliding menu layout and opens the
 * chosen book with the viewer for its format. onResume queries the local database again each time
 * the screen returns, refilling mReadBooks and attaching a new adapter over it; item clicks go to
 * openSelectBook. A plain file opens directly when its format's support flag is set in shared
 * preferences, and otherwise the plugin detail screen starts. A file ending in "dcf" is first
 * decrypted on a background thread, which reports back through a Handler that opens the decrypted
 * copy. filePath, pageIndex, bookType and tmpFilePath hold the last selected book and are shared
 * by the click path, the thread and the handler.
 */
package com.Zaltero.bookmarket;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.util.DRMAgentUtil;
import com.Zaltero.bookmarket.util.DownloadUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookReadHistoryActivity extends ScrollDemoActivity {
	private View mReadHistoryView;
	private Button mBackBtn, mSquareBtn;
	private ListView mReadHistoryList;
	private List<ContentInfo> mReadBooks;


	private ReadHistoryAdapter mReadHistoryAdapter;
	private String filePath;
	private String tmpFilePath;
	private int pageIndex;
	private String bookType;

	private BookMarketCommonTool mBookMarketCommonTool;

	private ToastUtil toastUtil;
	private ProgressDialog mProgress;
	private BookMarketPlugInTool mBookMarketPlugInTool;
	/**
	 * Message codes that GetTmpPathThread sends to mBookReadHistoryHandler: success once
	 * decryptFile returns, failure when it throws.
	 */
	private static final int READLOADING_DONE = 1;
	private static final int READLOADING_FAIL = 2;
	/**
	 * Set true by mBeginGetTmpPath before the thread starts; the thread does nothing unless it is
	 * true, and only the success path sets it back to false.
	 */
	private boolean isScaning = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, the
	 * main thread, so handleMessage can touch dialogs and start viewers while the decryption runs
	 * elsewhere.
	 */
	private Handler mBookReadHistoryHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READLOADING_DONE:
				if (mProgress != null) {
					mProgress.dismiss();
				}
				// If decryptFile returned null, the wait dialog still closes but no viewer opens
				// and no toast is shown.
				if (tmpFilePath != null) {
					// bookType here is the converted type stored by openSelectBook, not the file
					// suffix, because the encrypted file itself ends in "dcf".
					if ("pdf".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenPDFFile(filePath,
								tmpFilePath, pageIndex);
					} else if ("txt".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenTXTFile(filePath,
								tmpFilePath, pageIndex);
					} else if ("epub".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenEPUBFile(filePath,
								tmpFilePath, pageIndex);
					} else if ("mp3".equalsIgnoreCase(bookType)) {
						// The audio viewer gets no page index, unlike the other formats.
						mBookMarketPlugInTool.mOpenMP3File(filePath,
								tmpFilePath);
					} else if ("mp4".equalsIgnoreCase(bookType)) {
						mBookMarketPlugInTool.mOpenMP4File(filePath,
								tmpFilePath, pageIndex);
					}
				}
				break;
			case READLOADING_FAIL:
				if (mProgress != null) {
					mProgress.dismiss();
				}
				// Reached only when the background decryption threw an exception.
				toastUtil.showToast(R.string.bm_decrypt_fail);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityState = 13;
		// Inflated without a parent because the scroll view, not a layout, becomes its container
		// through mChildren.
		mReadHistoryView = mInflater.inflate(R.layout.bm_read_history, null);
		initViews();
		bindListener();
		initData();
		// Color 0 is fully transparent, so the left slot of the sliding layout is an empty,
		// see-through view beside the history page.
		View leftView = new View(this);
		leftView.setBackgroundColor(0);
		mChildren = new View[] { leftView, mReadHistoryView };
		// Needs initViews to have run first, because mBackBtn and mReadHistoryList are passed in
		// here.
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mBackBtn),
				mReadHistoryList);
		mScrollView.setMenuBtn(mBackBtn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes changes to read time and read index, made while a viewer
		// was open, show when the user comes back.
		initReadBooks();
		initReadBooksList();
	}

	/**
	 * init each control
	 */
	private void initViews() {
		mBackBtn = (Button) mReadHistoryView
				.findViewById(R.id.bm_readhistory_back);
		mSquareBtn = (Button) mReadHistoryView
				.findViewById(R.id.bm_history_booksquare);
		mReadHistoryList = (ListView) mReadHistoryView
				.findViewById(R.id.bm_readhistory_list);
		// Rows are told apart by the alternating backgrounds set in getView rather than by divider
		// lines.
		mReadHistoryList.setDivider(null);
	}

	private void initData() {
		toastUtil = new ToastUtil(this);
		// mProgress must exist before any dcf book is opened, since mBeginGetTmpPath shows it
		// without a null check.
		mProgress = new ProgressDialog(this);
		mBookMarketPlugInTool = new BookMarketPlugInTool(this);
		mBookMarketCommonTool = new BookMarketCommonTool(this);
	}

	/**
	 * bind listener for each control
	 */
	private void bindListener() {
		mBackBtn.setOnClickListener(new ReadHistoryClickListener());
		mSquareBtn.setOnClickListener(new ReadHistoryClickListener());
	}

	/**
	 * One listener class serves both buttons and chooses the action by view id.
	 */
	private class ReadHistoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = new Intent();
			switch (id) {
			case R.id.bm_readhistory_back:
				// Back toggles the sliding menu instead of finishing the activity.
				mScrollView.clickMenuBtn();
				break;
			case R.id.bm_history_booksquare:
				bookMarketClickListener(BookReadHistoryActivity.this);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * load the books the current account has read, most recently read first
	 */
	private void initReadBooks() {
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
		// The helper is opened and closed around a single query; fetchBooks closes its own cursors
		// before returning, so closing here is safe for the loaded list.
		dbHelper.open();

		BookMarketCommonTool commonTool = new BookMarketCommonTool(this);
		int accountId = commonTool.mFindAccountId();
		// A read time above zero keeps only books that have been opened. For account 5 the
		// arguments become {"0", "5"}.
		String selection = "Book_ReadTime > ? and Account_id = ?";
		String[] arg = new String[] { "0", accountId + "" };
		// Only the first element is used, as the ORDER BY clause, so the most recently read book
		// comes first.
		String[] orderArgs = new String[] { " Book_ReadTime DESC " };
		fetchBooks(dbHelper, selection, arg, orderArgs[0]);

		dbHelper.close();
	}

	private void initReadBooksList() {
		mReadHistoryAdapter = new ReadHistoryAdapter(this, mReadBooks);
		mReadHistoryList.setAdapter(mReadHistoryAdapter);
		mReadHistoryList.setOnItemClickListener(new ReadListItemClickListener());
	}

	private class ReadListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter wraps this same list, so a list position is also an index into
			// mReadBooks.
			ContentInfo selectBook = mReadBooks.get(position);
			openSelectBook(selectBook);
		}
	}

	private void fetchBooks(BookMarketDBHelper dbHelper, String selection,
			String[] arg, String orderArgs) {
		// The list is cleared in place rather than replaced, so an adapter already holding it sees
		// the new rows after notifyDataSetChanged in refreshReadBooksView.
		if (mReadBooks != null) {
			mReadBooks.clear();
		} else {
			mReadBooks = new ArrayList<ContentInfo>();
		}

		// The order of these columns fixes the cursor indexes used below; Class_id, at index 0, is
		// read last.
		String[] bookInfoPar = new String[] { "Class_id", "Book_Name",
				"Book_Author", "Book_Size", "Book_CreateTime", "Book_Address",
				"Read_Index", "Total_Index", "Book_id", "Book_Type",
				"Book_Image", "Download_Progress", "Product_Guid",
				"Download_Tag", "Download_State", "Content_Source",
				"Download_Url", "Book_Breakpoint" };
		Cursor cursor = dbHelper.fetchNiceData("Book_INF", bookInfoPar,
				selection, arg, null, null, orderArgs);
		while (cursor.moveToNext()) {
			ContentInfo eachBook = new ContentInfo();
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

			int classId = cursor.getInt(0);
			String className = null;
			// A class id of 0 means the book has no category, and no second query runs. Otherwise
			// Class_INF is queried once for each such book; if no row matches, the name stays null
			// and the row shows the unknown-class label.
			if (classId != 0) {
				Cursor nameCursor = dbHelper.fetchNiceData("Class_INF",
						new String[] { "Class_Name" }, "Class_id=?",
						new String[] { classId + "" }, null, null, null);
				className = nameCursor.moveToFirst() ? (className = nameCursor
						.getString(0)) : null;
				nameCursor.close();
			}
			eachBook.setCategoryName(className);
			mReadBooks.add(eachBook);
		}
		cursor.close();
	}

	/**
	 * Holds a reference to the activity's list, not a copy, so clearing and refilling mReadBooks
	 * changes what this adapter shows.
	 */
	private class ReadHistoryAdapter extends BaseAdapter {
		private Context mContext;
		private List<ContentInfo> mBooks;

		public ReadHistoryAdapter(Context context, List<ContentInfo> mReadBooks) {
			mContext = context;
			mBooks = mReadBooks;
		}

		@Override
		public int getCount() {
			// A null list gives an empty list view instead of an exception.
			return mBooks == null ? 0 : mBooks.size();
		}

		@Override
		public Object getItem(int position) {
			return mBooks == null ? null : mBooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the child views cached in a ViewHolder stored as the row's tag,
			// avoiding findViewById on each scroll.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bm_readhistory_listitem, null);
				holder.mBookIcon = (ImageView) convertView
						.findViewById(R.id.bm_readhistory_bookIcon);
				holder.mBookName = (TextView) convertView
						.findViewById(R.id.bm_readhistory_bookname);
				holder.mBookAuthor = (TextView) convertView
						.findViewById(R.id.bm_readhistory_bookauthor);
				holder.mBookSize = (TextView) convertView
						.findViewById(R.id.bm_readhistory_size);
				holder.mBookCategoryName = (TextView) convertView
						.findViewById(R.id.bm_readhistory_bookclass);
				holder.mBookType = (TextView) convertView
						.findViewById(R.id.bm_readhistory_booktype);
				holder.mBookReadProgress = (ProgressBar) convertView
						.findViewById(R.id.book_read_progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String imagePath = mBooks.get(position).getThumbUrl();
				String bookType = mBooks.get(position).getOriginFileType();
				// A recycled row may still show an earlier book's icon, so the icon is cleared
				// first. If a thumbnail path is set but the file is gone, the icon stays blank.
				holder.mBookIcon.setBackgroundDrawable(null);
				// Icon choice order: a stored thumbnail file, then the bundled help.pdf in the
				// app's files directory, then a generic icon by format. An unknown format gets no
				// icon.
				if (!"".equals(imagePath) && imagePath != null) {
					File file = new File(imagePath);
					if (file.exists()) {
						Bitmap bmp = BitmapFactory
								.decodeFile(file.getPath());
						Drawable drawable = new BitmapDrawable(bmp);
						holder.mBookIcon.setBackgroundDrawable(drawable);
					}
				} else if (mBooks
						.get(position)
						.getmSavePath()
						.equals(getFileStreamPath("help.pdf").getPath())) {
					holder.mBookIcon.setBackgroundResource(R.drawable.help);
				} else {
					if ("pdf".equalsIgnoreCase(bookType)
							|| "txt".equalsIgnoreCase(bookType)) {
						holder.mBookIcon
								.setBackgroundResource(R.drawable.bm_book);
					} else if ("epub".equalsIgnoreCase(bookType)) {
						holder.mBookIcon
								.setBackgroundResource(R.drawable.bm_periodicals);
					} else if ("mp3".equalsIgnoreCase(bookType)) {
						holder.mBookIcon
								.setBackgroundResource(R.drawable.bm_music);
					} else if ("mp4".equalsIgnoreCase(bookType)) {
						holder.mBookIcon
								.setBackgroundResource(R.drawable.bm_video);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String bookname = mBooks.get(position).getProductName();
			String categoryName = mBooks.get(position).getCategoryName();
			if (categoryName == null) {
				holder.mBookCategoryName.setText(R.string.bm_unknowClass);
			} else {
				holder.mBookCategoryName.setText(categoryName);
			}
			holder.mBookName.setText(bookname);
			holder.mBookType.setText(mBooks.get(position).getOriginFileType());

			if (mBooks.get(position).getAuthor() == null) {
				holder.mBookAuthor.setText(getResources().getString(
						R.string.bm_unknowAuthor));
			} else {
				holder.mBookAuthor.setText(mBooks.get(position).getAuthor());
			}
			// The read index is zero-based, so one is added. For read index 9 of 20 pages the
			// helper receives 10 and 20, and the double it returns is truncated to an int for the
			// bar.
			double currentPage = mBooks.get(position).getmReadIndex() + 1;
			double pageCount = mBooks.get(position).getmTotalIndex();
			double readData = BookMarketCommonTool.getReadPercentData(
					currentPage, pageCount);
			double readProgress = readData;
			holder.mBookReadProgress.setProgress((int) (readProgress));
			// The size is turned into a string and parsed back into a long before formatting.
			String bookSizeString = BookMarketCommonTool
					.GetFileSizeString(Long
							.parseLong(mBooks.get(position).getContentSize()
									+ ""));
			holder.mBookSize.setText(bookSizeString);
			// The background is set on every call because a recycled row may carry the other
			// color. Even positions are white and odd ones grey.
			if (position % 2 == 0) {
				// set convertView'background is white
				convertView
						.setBackgroundResource(R.drawable.bookshelf_bg_white);
			} else {
				// set convertView'background is grey
				convertView
						.setBackgroundResource(R.drawable.bookshelf_bg_grey);
			}
			return convertView;
		}

	}

	/**
	 * Caches one row's child views so getView can fill a recycled row without looking them up
	 * again.
	 */
	private final class ViewHolder {
		private ImageView mBookIcon;
		private TextView mBookName;
		private TextView mBookAuthor;
		private TextView mBookSize;
		private TextView mBookCategoryName;
		private TextView mBookType;
		private ProgressBar mBookReadProgress;
	}

	/**
	 * refresh
	 */
	private void refreshReadBooksView() {
		// Called after a missing book's record is deleted. initReadBooks refills the same list in
		// place, so notifying the existing adapter is enough.
		initReadBooks();
		if (mReadHistoryAdapter != null) {
			mReadHistoryAdapter.notifyDataSetChanged();
		} else {
			mReadHistoryAdapter = new ReadHistoryAdapter(this, mReadBooks);
			mReadHistoryList.setAdapter(mReadHistoryAdapter);
		}
	}

	/**
	 * get each book saved path and page index for open
	 * 
	 */
	private void openSelectBook(ContentInfo selectBook) {
		try {
			// Kept in fields because the delete dialog's callback, the decryption thread and the
			// handler read them later.
			filePath = selectBook.getmSavePath();
			pageIndex = selectBook.getmReadIndex();
			bookType = selectBook.getOriginFileType();
			// The converted type decides which viewer handles a "dcf" file, whose own suffix names
			// no format.
			bookType = BookMarketCommonTool.convertFileType(bookType);

			File bookFile = new File(filePath);
			// When the stored file is gone, the user may delete its database records. The delete
			// matches on Book_Address alone, so every row with that path goes, whatever its
			// account.
			if (!bookFile.exists()) {
				final AlertDialog alertDialog_NoBook = new AlertDialog.Builder(
						this)
						.setTitle(R.string.bm_openbookerror)
						.setMessage(R.string.bm_deletebookdbdata)
						.setPositiveButton(R.string.bm_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										BookMarketDBHelper dbHelper = new BookMarketDBHelper(
												BookReadHistoryActivity.this);
										dbHelper.open();
										String whereClause = " Book_Address = ? ";
										String[] whereArgs = { filePath + "" };
										dbHelper.deleteEachData("Book_INF",
												whereClause, whereArgs);
										dbHelper.close();
										refreshReadBooksView();
									}
								})
						.setNegativeButton(R.string.bm_cancle,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).create();
				Window window_NoBook = alertDialog_NoBook.getWindow();
				WindowManager.LayoutParams lp_NoBook = window_NoBook
						.getAttributes();
				window_NoBook.setAttributes(lp_NoBook);
				alertDialog_NoBook.show();
			} else {
				SharedPreferences mSharedPreferences = getSharedPreferences(
						"xhrd_sharepre", Context.MODE_PRIVATE);
				// Unencrypted files are matched by their path suffix and opened with a null
				// temporary path, because no decrypted copy exists.
				if (filePath.endsWith("mp3")) {
					boolean mIsMP3Support = mSharedPreferences.getBoolean(
							"isMP3supported", false);
					if (mIsMP3Support) {
						mBookMarketPlugInTool.mOpenMP3File(filePath, null);
					} else {
						mGotoPlugInActivity("mp3");
					}
				} else if (filePath.endsWith("mp4")) {
					boolean mIsMP4Support = mSharedPreferences.getBoolean(
							"isMP4supported", false);
					if (mIsMP4Support) {
						mBookMarketPlugInTool.mOpenMP4File(filePath, null,
								pageIndex);
					} else {
						mGotoPlugInActivity("mp4");
					}
				} else if (filePath.endsWith("txt")) {
					boolean mIsTXTSupport = mSharedPreferences.getBoolean(
							"isTXTsupported", false);
					if (mIsTXTSupport) {
						mBookMarketPlugInTool.mOpenTXTFile(filePath, null,
								pageIndex);
					} else {
						mGotoPlugInActivity("txt");
					}
				} else if (filePath.endsWith("epub")) {
					boolean mIsEpubSupport = mSharedPreferences.getBoolean(
							"isEPUBsupported", false);
					if (mIsEpubSupport) {
						mBookMarketPlugInTool.mOpenEPUBFile(filePath, null,
								pageIndex);
					} else {
						mGotoPlugInActivity("epub");
					}
				} else if (filePath.endsWith("pdf")) {
					boolean mIsPDFSupport = mSharedPreferences.getBoolean(
							"isPDFsupported", false);
					if (mIsPDFSupport) {
						mBookMarketPlugInTool.mOpenPDFFile(filePath, null,
								pageIndex);
					} else {
						mGotoPlugInActivity("pdf");
					}
				}
				// A separate check after the suffix chain. A "dcf" file with status 1 only gets
				// the downloading notice; otherwise it is decrypted if its converted type's viewer
				// is marked supported.
				if (filePath.endsWith("dcf")) {
					if (selectBook.getStatus() == 1) {
						toastUtil
								.showToast(getResources()
										.getString(
												R.string.bm_bookshelf_downloadingnotice));
					} else {
						if ("pdf".equalsIgnoreCase(bookType)) {
							boolean mIsPDFSupport = mSharedPreferences
									.getBoolean("isPDFsupported", false);
							if (mIsPDFSupport) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("pdf");
							}
						} else if ("mp3".equalsIgnoreCase(bookType)) {
							boolean mIsMP3Support = mSharedPreferences
									.getBoolean("isMP3supported", false);
							if (mIsMP3Support) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("mp3");
							}
						} else if ("mp4".equalsIgnoreCase(bookType)) {
							boolean mIsMP4Support = mSharedPreferences
									.getBoolean("isMP4supported", false);
							if (mIsMP4Support) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("mp4");
							}
						} else if ("txt".equalsIgnoreCase(bookType)) {
							boolean mIsTXTSupport = mSharedPreferences
									.getBoolean("isTXTsupported", false);
							if (mIsTXTSupport) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("txt");
							}
						} else if ("epub".equalsIgnoreCase(bookType)) {
							boolean mIsEPUBSupport = mSharedPreferences
									.getBoolean("isEPUBsupported", false);
							if (mIsEPUBSupport) {
								mBeginGetTmpPath();
							} else {
								mGotoPlugInActivity("epub");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The wait dialog is shown before the thread starts, and the handler dismisses it on both
	 * success and failure.
	 */
	private void mBeginGetTmpPath() {
		isScaning = true;
		mProgress.setTitle(null);
		mProgress.setMessage(getResources().getString(R.string.bm_please_wait));
		mProgress.show();
		new GetTmpPathThread().start();
	}

	/**
	 * decrypts the DRM-protected book in the background and reports the
	 * result to the handler
	 */
	private class GetTmpPathThread extends Thread {
		@Override
		public void run() {
			if (isScaning) {
				try {
					String certpath = getFileStreamPath("DeviceCert")
							.getAbsolutePath();
					String keypath = getFileStreamPath("DeviceKey")
							.getAbsolutePath();
					// Builds the rights-object path from the content directory, "ro/", the file's
					// base name, "_", the device id and ".oro". For ".../book1.dcf" with device id
					// ABC it gives contentDir() + "ro/book1_ABC.oro". A path with no dot makes
					// substring throw, which ends in the failure message.
					String roFilePath = DownloadUtil.contentDir() + "ro/"
							+ filePath.substring(
									filePath.lastIndexOf("/") + 1,
									filePath.lastIndexOf("."))
							+ "_"
							+ mBookMarketCommonTool.mGetDeviceId()
							+ ".oro";
					// tmpFilePath is written on this thread and read by the handler only after the
					// message below arrives.
					tmpFilePath = DRMAgentUtil.getInstance().decryptFile(
							filePath, roFilePath, certpath, keypath, null);
					isScaning = false;
					Message msg = new Message();
					msg.what = READLOADING_DONE;
					mBookReadHistoryHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = READLOADING_FAIL;
					mBookReadHistoryHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * The unsupported format string travels to the plugin detail screen in the "typename" extra.
	 */
	private void mGotoPlugInActivity(String whichUnSupported) {
		Intent intent = new Intent(BookReadHistoryActivity.this,
				BookMarketPlugInDetailActivity.class);
		intent.putExtra("typename", whichUnSupported);
		startActivity(intent);
	}
}
