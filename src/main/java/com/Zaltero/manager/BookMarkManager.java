/*
 * Keeps a list of bookmarks in a private SharedPreferences file and shows them in a ListView with
 * a checkbox on each row. Each bookmark is three strings stored under a column name followed by
 * its slot number (slot 2 uses BookMark_Name2, BookMark_Page2 and BookMark_Time2), and the stored
 * activeMaxNum counts the filled slots from 0. updateBookMark appends at slot activeMaxNum, and
 * the adapter shows slot n at row n. removeBookMark deletes the checked slots and shifts later
 * ones down so slots 0..activeMaxNum-1 stay filled. The cbs list holds each row's checked state
 * and is shared by the row listeners and the removal code.
 */
package com.Zaltero.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.Mobile.PDF.ActBookmark;
import com.Zaltero.common.CommonStatic;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 简介：书签管理器
 */
public class BookMarkManager {
	protected Context context;
	public static final String BOOKMARK_FILE_PREFIX = "BookMark_Preferences_";
	protected String mFilename;
	protected SharedPreferences spBookMark;
	protected SharedPreferences.Editor editorBookMark;
	protected LayoutInflater inflater;
	protected BookMarkManagerAdapter bookMarkManagerAdapter;
	/**
	 * In-memory copies of the stored counters; each method that reads them first reloads them
	 * through getNewCurIndexAndActiveMaxNum.
	 */
	protected int curIndex;
	protected int activeMaxNum;
	/**
	 * Checked state per row position: getView grows it with false entries, and removeBookMark
	 * drops the entries of removed rows.
	 */
	protected LinkedList<Boolean> cbs;
	protected LinkedList<Integer> checkBoxSelecteds;
	/**
	 * Scratch values reused by every read in this class; getView and getPageByPosition clear
	 * recieveString before each append.
	 */
	protected int recieveInt;
	protected StringBuffer recieveString;
	/**
	 * The one instance handed out by getBookMarkManager.
	 */
	private static BookMarkManager bookMarkManagerEx;
	protected int countPosition;
	protected int BOOKMARK_ITEM_ID;
	protected int[] ITEM_IDS;
	/**
	 * Time strings of removed bookmarks, added by removeBookMark; nothing in this class clears it,
	 * so it grows across removals.
	 */
	private List<String> deletedBookMarks = new ArrayList<String>();
	/**
	 * Column order matches the values array given to updateBookMark and the first three entries of
	 * ITEM_IDS.
	 */
	public static final String[] SP_TAGNAME_COLUMNS = {  "BookMark_Name", "BookMark_Page", "BookMark_Time" };
	public static final String SP_TAGNAME_CUR_INDEX = "curIndex";
	public static final String SP_TAGNAME_ACTIVE_MAX_NUM = "activeMaxNum";
	
	private BookMarkManager(Context mContext,String filename){
		context = mContext;
		mFilename = filename;
		spBookMark = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
		editorBookMark = spBookMark.edit();
		inflater = LayoutInflater.from(mContext);
		bookMarkManagerAdapter = new BookMarkManagerAdapter();
		curIndex = spBookMark.getInt(SP_TAGNAME_CUR_INDEX, -1);
		activeMaxNum = spBookMark.getInt(SP_TAGNAME_ACTIVE_MAX_NUM, -1);
		// A new file has neither counter, so the defaults read -1 and both are written back as 0,
		// giving an empty list.
		if (curIndex < 0 || activeMaxNum < 0) {
			curIndex = 0;
			activeMaxNum = 0;
			editorBookMark.putInt(SP_TAGNAME_CUR_INDEX, curIndex);
			editorBookMark.putInt(SP_TAGNAME_ACTIVE_MAX_NUM, activeMaxNum);
			editorBookMark.commit();
		}
		cbs = new LinkedList<Boolean>();
		checkBoxSelecteds = new LinkedList<Integer>();
		recieveInt = 0;
		recieveString = new StringBuffer();
		BOOKMARK_ITEM_ID = R.layout.bm_item;
		ITEM_IDS = new int[]{
				R.id.BookMarkItem_BookmarkName,
				R.id.BookMarkItem_DestPage,
				R.id.BookMarkItem_CreateTime,
				R.id.BookMarkItem_CheckBox
		};
	}
	
	/**
	 * A new instance is built only when none exists or a non-null filename differs from the open
	 * one. A null filename reuses whatever file is open, and a reused instance keeps the Context
	 * it was first built with.
	 */
	public static BookMarkManager getBookMarkManager(Context mContext,String filename) {
		if (bookMarkManagerEx == null || (filename != null && !filename.equals(bookMarkManagerEx.mFilename))) {
			bookMarkManagerEx = new BookMarkManager(mContext, filename);
		}
		return bookMarkManagerEx;
	}

    /**
     * The next getBookMarkManager call then builds a fresh instance that reads the file again.
     */
    public static void ReleaseBookMarkHandle() {
        bookMarkManagerEx = null;
    }
    
    /**
     * Reloads both counters from the file and writes back 0 for any counter that is missing.
     */
    private void getNewCurIndexAndActiveMaxNum() {
		recieveInt = spBookMark.getInt(SP_TAGNAME_CUR_INDEX, -1);
		if (recieveInt < 0) {
			Log.e("BOOKMARKMANAGER", "getCurIndexAndActiveMaxNum--"+SP_TAGNAME_CUR_INDEX+" : -1");
			recieveInt = 0;
			editorBookMark.putInt(SP_TAGNAME_CUR_INDEX, recieveInt);
			editorBookMark.commit();
		}
		curIndex = recieveInt;
		recieveInt = spBookMark.getInt(SP_TAGNAME_ACTIVE_MAX_NUM, -1);
		if (recieveInt < 0) {
			Log.e("BOOKMARKMANAGER", "getCurIndexAndActiveMaxNum--"+SP_TAGNAME_ACTIVE_MAX_NUM+" : -1");
			recieveInt = 0;
			editorBookMark.putInt(SP_TAGNAME_ACTIVE_MAX_NUM, recieveInt);
			editorBookMark.commit();
		}
		activeMaxNum = recieveInt;
	}
    
    //更新书签
    public void updateBookMark(String[] values) {
		// values must hold the name, the zero-based page and the time, in column order; a null
		// time is filled with the current time string. With 2 bookmarks stored, the new one goes
		// to slot 2 and both counters become 3.
		getNewCurIndexAndActiveMaxNum();
		if (values[2] == null) {
			values[2] = CommonStatic.getCurrentTimeString()+"";
		}
		for (int i = 0; i < values.length; i++) {
			editorBookMark.putString(SP_TAGNAME_COLUMNS[i]+activeMaxNum, values[i]);
		}
		curIndex++;
		activeMaxNum++;
		editorBookMark.putInt(SP_TAGNAME_CUR_INDEX, curIndex);
		editorBookMark.putInt(SP_TAGNAME_ACTIVE_MAX_NUM, activeMaxNum);
		editorBookMark.commit();
	}
    
    //删除书签
    public boolean removeBookMark() {
		// Returns false without writing anything when no row is checked.
		StringBuffer mtemp = new StringBuffer();
		getCheckBoxSelected();
		if (checkBoxSelecteds == null || checkBoxSelecteds.size() == 0) {
			return false;
		}
		getNewCurIndexAndActiveMaxNum();
		// Walks rows from the end, so cbs.remove(i), which removes by index, doesn't shift rows
		// not yet visited.
		for (int i = cbs.size()-1; i >= 0; i--) {
			if (cbs.get(i)) {
				for (int j = 0; j < SP_TAGNAME_COLUMNS.length; j++) {
					editorBookMark.remove(SP_TAGNAME_COLUMNS[j]+i);
					if (2 == j) {
						// The remove is only queued until commit, so spBookMark still returns the
						// old time here and it is recorded.
						deletedBookMarks.add(spBookMark.getString(SP_TAGNAME_COLUMNS[j]+i, "unknow"));
					}
					
				}
				cbs.remove(i);
				activeMaxNum--;
			}
		}
		// The removals are committed first so the gap search below reads them as missing.
		editorBookMark.commit();
		// Closes the gaps: with slots 0 to 3 and slot 1 checked, activeMaxNum is 3. At i=1 the
		// name is missing, so slot 2 moves to 1. At i=2 that slot now reads missing and is filled
		// from slot 3.
		for (int i = 0; i < activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(recieveString);
			recieveString.append(spBookMark.getString(SP_TAGNAME_COLUMNS[0]+i, "unknown"));
			if ("unknown".equals(recieveString.toString())) {
				int mcount = i;
				do {
					mcount++;
					CommonStatic.clearStringBuffer(mtemp);
					mtemp.append(spBookMark.getString(SP_TAGNAME_COLUMNS[0]+mcount, "unknown"));
				}while("unknown".equals(mtemp.toString()));
				for (int k = 0; k < SP_TAGNAME_COLUMNS.length; k++) {

					editorBookMark.putString(SP_TAGNAME_COLUMNS[k]+i, spBookMark.getString(SP_TAGNAME_COLUMNS[k]+mcount, "unknown"));
					editorBookMark.remove(SP_TAGNAME_COLUMNS[k]+mcount);
					// Committing inside the loop makes the moved-out slot read as missing at a
					// later i, which is what lets it be refilled.
					editorBookMark.commit();
				}
			}
		}
		// Slots 0..activeMaxNum-1 are now filled, so curIndex is set to the same count and both
		// are saved.
		curIndex = activeMaxNum;
		editorBookMark.putInt(SP_TAGNAME_CUR_INDEX, curIndex);
		editorBookMark.putInt(SP_TAGNAME_ACTIVE_MAX_NUM, activeMaxNum);
		editorBookMark.commit();
		// The context must be an ActBookmark. The delete button is disabled because the entries
		// left in cbs were all unchecked.
		ActBookmark actBookmark = (ActBookmark)context;
		bookMarkManagerAdapter.notifyDataSetChanged();
		actBookmark.changeDelBtnEnable(false);
		return true;
	}
	
	

	/**
	 * Clears only the in-memory checks; the list isn't redrawn here.
	 */
	public void cancelBookMark() {
		for (int i = 0; i < cbs.size(); i++) {
			cbs.set(i, false);
		}
	}
	
	/**
	 * Setting the adapter makes the ListView ask getCount again, which reloads the counters from
	 * the file.
	 */
	public void reflashBookMark(ListView lv) {
		lv.setAdapter(bookMarkManagerAdapter);

	}
    
	public class BookMarkManagerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Rereads the stored count on each call, so writes from updateBookMark show up on the
			// next redraw.
			getNewCurIndexAndActiveMaxNum();
			return activeMaxNum;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BookMark bookmarkHandler = null;
			if (convertView == null) {
				convertView = inflater.inflate(BOOKMARK_ITEM_ID, null);
				bookmarkHandler = new BookMark();
				bookmarkHandler.mark = (TextView) convertView.findViewById(ITEM_IDS[0]);
				bookmarkHandler.page = (TextView) convertView.findViewById(ITEM_IDS[1]);
				bookmarkHandler.time = (TextView) convertView.findViewById(ITEM_IDS[2]);
				bookmarkHandler.chechBox = (CheckBox) convertView.findViewById(ITEM_IDS[3]);
				convertView.setTag(bookmarkHandler);
			}else {
				bookmarkHandler = (BookMark)convertView.getTag();
			}
			if (bookmarkHandler == null) {
				Log.e("BOOKMARK", "BookMarkAdapter.getView.convertView is null");
			}
			// Pads cbs with unchecked entries up to this position, so cbs.get(position) below has
			// an entry.
			for (int i = cbs.size(); i <= position; i++) {
				cbs.add(false);
			}
			// The first three ids read their column into recieveString; the checkbox case uses
			// only cbs.
			for (int i = 0; i < ITEM_IDS.length; i++) {
				if (i < SP_TAGNAME_COLUMNS.length) {
					//必须的每次进行一次清空操作
					CommonStatic.clearStringBuffer(recieveString);
					recieveString.append(spBookMark.getString(SP_TAGNAME_COLUMNS[i]+position, "unknown"));
					if ("unknown".equals(recieveString.toString())) {
						Log.e("BOOKMARKMANAGER", "BookMarkManagerAdapter.getView--recieveString : is null");
					}
				}
				switch (i) {
				case 0:
					// Names longer than 20 characters are shortened by
					// CommonStatic.cutFilenameToAdapter before display.
					if (recieveString.toString().length() > 20) {
						String temp = CommonStatic.cutFilenameToAdapter(recieveString.toString());
						bookmarkHandler.mark.setText(temp);
					} else {
						bookmarkHandler.mark.setText(recieveString);
					}
					break;
				case 1:
					// The stored page is zero-based: a stored "4" shows as 5.
					int page = Integer.parseInt(recieveString.toString())+1;
					bookmarkHandler.page.setText(page+"");
					break;
				case 2:
					bookmarkHandler.time.setText(recieveString);
					break;
				case 3:
					// The listener is set before setChecked. A recycled row whose checkbox changes
					// state here then writes to this position, not to the row it showed before.
					bookmarkHandler.chechBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							cbs.set(position, isChecked);
							ActBookmark actBookmark = (ActBookmark)context;
							actBookmark.changeDelBtnEnable(isChecked);
						}
						
					});
					bookmarkHandler.chechBox.setChecked(cbs.get(position));
					break;
				default:
					Log.e("BOOKMARK", "BookMarkAdapter.getView the case is out size");
					break;
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Rebuilds checkBoxSelecteds as the indices of the checked rows, in ascending order.
	 */
	protected void getCheckBoxSelected() {
		checkBoxSelecteds.clear();
		for (int i = 0; i < cbs.size(); i++) {
			if (cbs.get(i)) {
				checkBoxSelecteds.add(i);
			}
		}
	}
	
	public boolean isCheckBoxSelected() {
		for (int i = 0; i < cbs.size(); i++) {
			if (cbs.get(i)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Row view holder kept as the tag of each inflated row.
	 */
	protected class BookMark {
		public TextView mark;
		public TextView page;
		public TextView time;
		public CheckBox chechBox;
	}
	
	/**
	 * Returns the zero-based page string of slot position, or "unknown" when that slot is empty,
	 * as a new String so later reuse of the buffer doesn't change it.
	 */
	public String getPageByPosition(int position) {
		CommonStatic.clearStringBuffer(recieveString);
		recieveString.append(spBookMark.getString(SP_TAGNAME_COLUMNS[1]+position, "unknown"));
		if ("unknown".equals(recieveString.toString())) {
			Log.e("BOOKMARKMANAGER", "getPageByPosition--recieveString : is null");
		}
		
		return recieveString.toString();
	}
	
	/**
	 * Returns the live list rather than a copy.
	 */
	public List<String>  getDeletedMarkTime() {
		return deletedBookMarks;
	}

}
