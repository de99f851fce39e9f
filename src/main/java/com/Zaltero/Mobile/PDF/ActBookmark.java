/*
 * Lists the bookmarks of one document and lets the user jump to, add or delete them. onCreate
 * reads the file name and current page from the launching intent, init binds the shared static
 * BookMarkManager to that file and finds the list and buttons, and reflashBookMark fills the list.
 * Tapping a row stores that row's page in the application object if it is within the document's
 * page count, then closes. The options menu opens a dialog whose YES button saves the typed name
 * with the current page and a timestamp, then refreshes the list.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.Zaltero.Native.BookMarkNode;
import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.common.CommonStatic;
import com.Zaltero.manager.BookMarkManager;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.List;

public class ActBookmark extends Activity {
	/**
	 * Static, so it outlives any one activity instance; init releases the old handle and fetches a
	 * manager for the current mFilename each time.
	 */
	private static BookMarkManager bookMarkManager = null;
	private ArrayList<BookMarkNode> bookMarkNodes;
	private String currentPageIndex;
	private String mFilename;
	private String mReplaceFilename;

	private ListView lvBookMark;
	private Button bookmarkDelBtn = null;
	private Button bookmarkCancelBtn = null;

	private final Context context = this;
	private final int menuAddBookMarkItemId = 0;
	private final String addBkDialogTitle = "ADD BOOKMARK";
	private EditText dialogEditText;
	private Button dialogBtnYES;
	private Button dialogBtnCANCEL;

	/**
	 * Called from onCreate and onConfigurationChanged, in both cases after setContentView, because
	 * the findViewById lookups need the inflated layout.
	 */
	private void init() {
		BookMarkManager.ReleaseBookMarkHandle();
		bookMarkManager = BookMarkManager.getBookMarkManager(context, mFilename);
		this.lvBookMark = (ListView) findViewById(R.id.lvBookMark);
		this.bookmarkDelBtn = (Button) findViewById(R.id.delBookMark);
		this.bookmarkCancelBtn = (Button) findViewById(R.id.cancelBookMark);
		// Delete starts disabled; changeDelBtnEnable turns it on once a checkbox is selected.
		bookmarkDelBtn.setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bm_main);

		Intent i = getIntent();
		this.mFilename = i.getStringExtra("FILENAME");
		this.currentPageIndex = i.getStringExtra("currentPageIndex");
		this.init();
		bookMarkManager.reflashBookMark(lvBookMark);
		this.onBookmarkBtnsOnClickListener();
		this.onBookmarkItemClickListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A new content view replaces every view, so the list must be refilled and all listeners
		// set again on the new widgets.
		this.setContentView(R.layout.bm_main);
		this.init();
		bookMarkManager.reflashBookMark(lvBookMark);
		this.onBookmarkBtnsOnClickListener();
		this.onBookmarkItemClickListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, this.menuAddBookMarkItemId, 0, R.string.bk_menu_add_tag);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu holds only the add item, so any selection opens dialog 0.
		showDialog(0);

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 0 builds a dialog; any other id is logged and null is returned.
		switch (id) {
		case 0:
			dialog = new Dialog(this.context);
			dialog.setTitle(this.addBkDialogTitle);
			dialog.setContentView(R.layout.bm_dialog);
			dialog.setCancelable(true);
			this.dialogEditText = (EditText) dialog.findViewById(R.id.bkDialog_AddBookName);
			this.dialogBtnYES = (Button) dialog.findViewById(R.id.bkDialog_Yes);
			this.dialogBtnCANCEL = (Button) dialog.findViewById(R.id.bkDialog_Cancel);
			// The buttons are wired when the dialog is built; removeDialog(0) drops the cached
			// dialog, so each later showDialog(0) rebuilds it with an empty name field.
			this.onDialogItemOnclickListener();
			break;
		default:
			Log.e("BOOKMARK", "ActBookMark.onCreateDialog.id out size");
		}
		return dialog;
	}

	protected void onBookmarkBtnsOnClickListener() {
		bookmarkDelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				bookMarkManager.removeBookMark();
			}
		});
		bookmarkCancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ActBookmark.this.finish();
			}
		});
	}

	protected void onBookmarkItemClickListener() {
		lvBookMark.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String curPage = ActBookmark.bookMarkManager.getPageByPosition(position);
				final ZalteroApplication fapp = (ZalteroApplication) ActBookmark.this.getApplication();
				// Stays -1 if the page text is not a number, so the range check fails; with a
				// 10-page document, "12" or "abc" leave the current page unchanged, but the
				// activity still closes.
				int currPageIndex = -1;
				try {
					currPageIndex = Integer.parseInt(curPage);
				} catch (NumberFormatException nfe) {
				}
				if (currPageIndex >= 0 && currPageIndex < fapp.getZalteroDocument().GetPageCount()) {
					fapp.setCurrentPageIndex(currPageIndex);
				}
				ActBookmark.this.finish();
			}
		});

		lvBookMark.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				return false;
			}
		});
	}

	protected void onDialogItemOnclickListener() {
		if (this.dialogEditText == null) {
			Log.e("BOOKMARK", "ActBookMark.onDialogItemOnclickListener.dialogEditText is null");
			return;
		} else {
			this.dialogEditText.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {

					return false;
				}
			});
			this.dialogBtnYES.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The values are passed in this order: bookmark name, page index string from
					// the intent, creation time.
					String[] values = new String[] { ActBookmark.this.dialogEditText.getText() + "", ActBookmark.this.currentPageIndex,
							CommonStatic.getCurrentTimeString() + "" };
					bookMarkManager.updateBookMark(values);
					bookMarkManager.reflashBookMark(lvBookMark);
					// removeDialog rather than dismiss, so the typed name is not kept for the next
					// add.
					ActBookmark.this.removeDialog(0);
				}
			});
			this.dialogBtnCANCEL.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.e("ActBookmark", "dialogBtnCANCEL");
					ActBookmark.this.removeDialog(0);
				}
			});

		}
	}

	private void personBookMarkSave() 
	{
		BookMarketDBHelper mHelper = new BookMarketDBHelper(this);
		mHelper.open();

		// -1 marks "no account"; the where text orders by Login_Time and limits to one row, so the
		// most recent login's Account_id is read.
		int mAccountId = -1;
		String[] whereColumn = new String[] { "Account_id" };
		String mWhere = " 1=1 order by Login_Time desc limit 1 ";

		Cursor mCursor = mHelper.fetchNiceData("Account_INF", whereColumn, mWhere, null, null, null, null);
		if(mCursor.moveToFirst())
		{
			mAccountId = mCursor.getInt(0);
		}
		
		// Closed before the early return below, so the cursor is released on both paths.
		mCursor.close();

		if (mAccountId == -1) {
			ZalteroApplication.et("ActBookmark", "---------cannot get accountId");
			return;
		}

		String[] mColumn = new String[]{"Account_id","Book_Address","Bookmark_Name","Bookmark_Index","BookMark_CreateTime","OPE_Tag"};
		
		String[] mData = new String[]
		                            { 
		                             mAccountId + "",
		                             mReplaceFilename,
		                             dialogEditText.getText().toString().trim(),
		                             currentPageIndex,
		                             CommonStatic.getCurrentTimeString() + "",
		                             "2"
		                            };
		mHelper.close();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means leaving this screen ends it; coming back needs a new launch,
		// which reads the intent extras again.
		finish();
	}

	public void changeDelBtnEnable(boolean isEnable) {
		// Stays enabled while the caller passes true or any checkbox is still selected, so
		// unchecking one box leaves delete on if another remains checked.
		if (isEnable || bookMarkManager.isCheckBoxSelected()) {
			this.bookmarkDelBtn.setEnabled(true);
		} else {
			this.bookmarkDelBtn.setEnabled(false);
		}
	}
	
	private void removeBookMarkFromDB()
	{
		List<String> deletedMarkList = bookMarkManager.getDeletedMarkTime();
		BookMarketDBHelper mHelper = new BookMarketDBHelper(this);
		mHelper.open();
		for(@SuppressWarnings("unused") String s : deletedMarkList ) {
		}
		mHelper.close();
	}
}
