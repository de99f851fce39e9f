/*
 * Keeps an ordered list of four-field records in a private SharedPreferences file and shows it,
 * newest first, through a ListView adapter. Each field is stored under its tag name followed by
 * the record index, from 0 to activeMaxNum minus one, with the record count and next index stored
 * beside them. Most public methods first reload curIndex and activeMaxNum from the file, queue
 * edits on the one shared editor, and end by committing both counters back. The adapter maps list
 * rows to reversed indices, and its per-row button updates the history manager, deletes the record
 * and rebinds the list, which needs setLvhobby to have been called first.
 */
package com.Zaltero.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.common.CommonStatic;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;

public class HobbyManager {
	// design pattern
	private static HobbyManager hobbyManager;

	// Context
	private Context context;

	// HobbyAdapter
	private HobbyAdapter hobbyAdapter;

	// history manager
	private HistoryManager historyManager;

	// attribute
	private final String hobby_PREFERENCES = "HOBBY_PREFERENCES.xml";
	/**
	 * One preferences file and one editor are shared by every method, so edits queued by one
	 * method are written by whichever commit comes next.
	 */
	private SharedPreferences spHobby;
	private SharedPreferences.Editor editor;

	// user userHobby
	private StringBuffer recieveString;
	/**
	 * Fallback for missing string fields; getHobbyFilename and isExcit also skip any stored entry
	 * equal to it.
	 */
	private String defaultName;
	/**
	 * Scratch value shared by all methods and the adapter, like recieveString, so a call can
	 * overwrite what another just read.
	 */
	private int recieveInt;
	private int drawDefault;

	// just for makeing the two index have the sime function
	private int changePosition;

	// value index
	private int curIndex;
	/**
	 * Number of stored records; each method here changes it by the same amount as curIndex, so new
	 * records land at index activeMaxNum.
	 */
	private int activeMaxNum;
	private boolean isExists;

	// the key of history tag should keep
	private final String CURINDEX = "CURINDEX";
	private final String ACTIVEMAXNUM = "ACTIVEMAXNUM";
	/**
	 * Key prefixes in the order addHobby expects its array: entries 0 and 3 are stored as ints, 1
	 * and 2 as strings, so record 2's name is under key FileName2.
	 */
	private final String[] HOBBY_TAG = { "BeforeImage", "FileName", "CreateTime", "AfterImage" };
	/**
	 * Number of fields per record, 4, not the number of records.
	 */
	private final int hobby_MAX_SIZE = HOBBY_TAG.length;

	// hobby item view
	private LayoutInflater inflater;
	private int hobbyItemLayout;

	/**
	 * Static, so it must be set through setLvhobby before reflashhobbyView runs.
	 */
	private static ListView lvhobby;

	private HobbyManager(Context context) {
		this.context = context;

		this.recieveString = new StringBuffer();
		this.recieveInt = 0;

		this.changePosition = 0;

		this.historyManager = HistoryManager.getHistoryManager(context);

		this.spHobby = context.getSharedPreferences(hobby_PREFERENCES, Context.MODE_PRIVATE);
		this.editor = this.spHobby.edit();

		inflater = LayoutInflater.from(context);

		this.hobbyItemLayout = R.layout.hp_item_hobby;
		this.drawDefault = R.drawable.icon;

		this.defaultName = "unknown";

		this.hobbyAdapter = new HobbyAdapter();
	}

	/**
	 * Lazily creates the single instance; only the context from the first call is kept, and later
	 * contexts are ignored.
	 */
	public static HobbyManager getHobbyManager(Context context) {
		if (hobbyManager == null)
			hobbyManager = new HobbyManager(context);
		return hobbyManager;
	}

	public HobbyAdapter gethobbyAdapter() {
		return this.hobbyAdapter;
	}

	public void sethobbyAdapter(HobbyAdapter hobbyAdapter) {
		this.hobbyAdapter = hobbyAdapter;
	}

	public int gethobbySize() {
		return hobby_MAX_SIZE;
	}

	public static void setLvhobby(ListView lvhobby) {
		HobbyManager.lvhobby = lvhobby;
	}

	/*
	 * just get curIndex and activeMaxNum
	 */
	public void getCurIndexAndActiveMaxNum(SharedPreferences sp) {
		// A default of -1 marks a missing key.
		this.curIndex = sp.getInt(CURINDEX, -1);
		this.activeMaxNum = sp.getInt(ACTIVEMAXNUM, -1);
		// If either counter is missing, both are reset to 0 and committed, so an empty file reads
		// as zero records.
		if (curIndex < 0 || activeMaxNum < 0) {
			Log.e("HOBBYMANAGER", "addhobby curIndex or activeMaxNum == -1");
			this.curIndex = 0;
			this.activeMaxNum = 0;
			editor.putInt(CURINDEX, 0);
			editor.putInt(ACTIVEMAXNUM, 0);
			this.editor.commit();
		}
	}

	/*
	 * just set curIndex and activeMaxNum
	 */
	public void setCurIndexAndActiveMaxNum() {
		Log.v("curIndex", String.valueOf(this.curIndex));
		Log.v("activeMaxNum", String.valueOf(this.activeMaxNum));
		// The commit also writes any puts and removes queued earlier by the caller, so mutating
		// methods rely on ending here.
		this.editor.putInt(ACTIVEMAXNUM, activeMaxNum);
		this.editor.putInt(CURINDEX, curIndex);
		this.editor.commit();
	}

	public void clearAllhobby() {
		getCurIndexAndActiveMaxNum(this.spHobby);
		// Queues removal of every field of records 0 to activeMaxNum minus one; nothing is written
		// until setCurIndexAndActiveMaxNum commits.
		for (int i = 0; i < activeMaxNum; i++)
			for (int j = 0; j < HOBBY_TAG.length; j++) {
				editor.remove(HOBBY_TAG[j] + i);
			}
		this.curIndex = 0;
		this.activeMaxNum = 0;
		setCurIndexAndActiveMaxNum();
	}

	/*
	 * 0--BeforeImage 1--FileName 2--CreateTime 3--AfterImage
	 */
	public void addHobby(Object[] objs) {
		// A wrong length is only logged; the loop still reads four elements, and objs[0] and
		// objs[3] must be Integers and objs[1] and objs[2] Strings, or the casts throw.
		if (objs.length != hobby_MAX_SIZE)
			Log.e("HOBBYMANAGER", "addHistory length should be equals with "
					+ hobby_MAX_SIZE);

		getCurIndexAndActiveMaxNum(this.spHobby);
		for (int i = 0; i < HOBBY_TAG.length; i++) {
			switch (i) {
			case 0:
			case 3:
				this.editor.putInt(HOBBY_TAG[i] + curIndex, (Integer) objs[i]);
				Log.v("HOBBYMANAGER", "addHobby obj" + i + " = "
						+ (Integer) objs[i]);
				break;
			case 1:
			case 2:
				this.editor.putString(HOBBY_TAG[i] + curIndex, (String) objs[i]);
				Log.v("HOBBYMANAGER", "addHobby obj" + i + " = "
						+ (String) objs[i]);
				break;
			}
		}

		// With 3 stored records the new one is written at index 3 and both counters become 4.
		this.activeMaxNum++;
		this.curIndex++;
		setCurIndexAndActiveMaxNum();
	}

	public void delhobbyByOne(int position) {
		getCurIndexAndActiveMaxNum(this.spHobby);
		Log.v("position", String.valueOf(position));
		// Deleting closes the gap by copying each later record one slot down; with 3 records and
		// position 0, record 1 goes to 0, record 2 to 1, keys ending in 2 are removed and the
		// count becomes 2.
		if (position < this.activeMaxNum) {
			for (int i = position; i < this.activeMaxNum - 1; i++) {
				for (int j = 0; j < HOBBY_TAG.length; j++) {
					switch (j) {
					case 0:
					case 3:
						this.recieveInt = this.spHobby.getInt(HOBBY_TAG[j]
								+ (i + 1), -1);
						// A missing image field is copied down as 0.
						if (recieveInt < 0) {
							Log.e("HISTORYMANAGER", "delHistoryByOne recieveInt " + i
									+ " < 0");
							this.recieveInt = 0;
						}
						this.editor.putInt(HOBBY_TAG[j] + i, this.recieveInt);
						break;
					case 1:
					case 2:
						CommonStatic.clearStringBuffer(this.recieveString);
						this.recieveString.append(this.spHobby.getString(
								HOBBY_TAG[j] + (i + 1), this.defaultName));
						// A missing string field is copied down as the fallback text.
						if (this.defaultName.equals(this.recieveString.toString())) {
							Log.e("HISTORYMANAGER", "delHistoryByOne recieveInt " + i
									+ " < 0");
						}
						Log.v("----recieveString", this.recieveString
								.toString());
						this.editor.putString(HOBBY_TAG[j] + i,
								this.recieveString.toString());
						break;
					}
				}
			}
			for (int i = 0; i < HOBBY_TAG.length; i++) {
				this.editor.remove(HOBBY_TAG[i] + (this.activeMaxNum - 1));
			}
			this.curIndex--;
			this.activeMaxNum--;
			setCurIndexAndActiveMaxNum();
		} else {
			Log.e("HOBBYMANAGER", "delhobby : position >= activeMaxNum");
		}
	}

	/**
	 * Deletes only the first record whose name matches and returns 1, or returns -1 when none
	 * match.
	 */
	public int delHobbyByFilename(String filename) {
		getCurIndexAndActiveMaxNum(this.spHobby);
		for (int i = 0; i < this.activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(this.recieveString);
			this.recieveString.append(this.spHobby.getString(HOBBY_TAG[1] + i,
					this.defaultName));
			if (this.defaultName.equals(this.recieveString.toString()))
				Log.e("HOBBYMANAGER",
						"getPositionByFilename.recieveString is null");
			if (filename.equals(this.recieveString.toString())) {
				delhobbyByOne(i);
				return 1;
			}
		}
		return -1;
	}

	/*
	 * getFilenameArrayList from position 0 to last position
	 */
	public ArrayList<String> getHobbyFilename() {
		ArrayList<String> als = new ArrayList<String>();
		getCurIndexAndActiveMaxNum(this.spHobby);
		for (int i = 0; i < this.activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(this.recieveString);
			// The default here is null, and StringBuffer.append with a null String adds the text
			// "null", which is why the next check compares against that text.
			this.recieveString.append(this.spHobby.getString(HOBBY_TAG[1] + i,
					null));
			if ("null".equals(this.recieveString.toString())) {
				Log.e("HOBBYMANAGER", "getHobbyFilename recieveString is null");
				CommonStatic.clearStringBuffer(this.recieveString);
				this.recieveString.append(this.defaultName);
			}
			// Missing or fallback-valued names are skipped, so the list can be shorter than
			// activeMaxNum; order is stored index order, oldest first.
			if (!this.defaultName.equals(this.recieveString.toString()))
				als.add(this.recieveString.toString());
		}
		return als;
	}

	/*
	 * get object by position
	 */
	public Object[] getObjectByPosition(int position) {
		// Neither reloads the counters nor checks the position; missing fields come back as the
		// unknow_file drawable id or "unknown".
		Object[] objs = new Object[HOBBY_TAG.length];
		for (int i = 0; i < HOBBY_TAG.length; i++) {
			switch (i) {
			case 0:
			case 3:
				this.recieveInt = this.spHobby.getInt(HOBBY_TAG[i] + position,
						R.drawable.unknow_file);
				if (R.drawable.unknow_file == this.recieveInt)
					Log.e("HOBBYMANAGER", "getObjectByPosition--recieveInt: is no found");
				objs[i] = this.recieveInt;
				break;
			case 1:
			case 2:
				CommonStatic.clearStringBuffer(this.recieveString);
				this.recieveString.append(this.spHobby.getString(HOBBY_TAG[i]
						+ position, "unknown"));
				if ("unknown".equals(this.recieveString.toString()))
					Log.e("HOBBYMANAGER", "getObjectByPosition--recieveString: is no found");
				objs[i] = this.recieveString.toString();
				break;
			}
		}
		return objs;
	}

	/*
	 * get Filename by position
	 */
	public String getFilenameByPosition(int position) {
		getCurIndexAndActiveMaxNum(this.spHobby);
		CommonStatic.clearStringBuffer(this.recieveString);
		// The name is also left in recieveString, which the adapter's click handler reads after
		// calling this.
		this.recieveString.append(this.spHobby.getString(HOBBY_TAG[1]
				+ position, this.defaultName));
		if (this.defaultName.equals(this.recieveString.toString()))
			Log.e("HOBBYMANAGER", "getFilenameByPosition.recieveString is default");
		return this.recieveString.toString();
	}

	/*
	 * getPositionByFilename
	 */
	public int getPositionByFilename(StringBuffer filename) {
		getCurIndexAndActiveMaxNum(this.spHobby);

		for (int i = 0; i < this.activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(this.recieveString);
			this.recieveString.append(this.spHobby.getString(HOBBY_TAG[1] + i,
					this.defaultName));
			if (this.defaultName.equals(this.recieveString.toString()))
				Log.v("HOBBYMANAGER",
						"getPositionByFilename.recieveString is null");
			if (filename.toString().equals(this.recieveString.toString()))
				return i;
		}
		return -1;
	}

	/*
	 * if String str exists in the hobby preferences, return its index
	 */
	public int isExcit(String str) {
		getCurIndexAndActiveMaxNum(this.spHobby);
		for (int i = 0; i < activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(recieveString);
			recieveString.append(spHobby.getString(HOBBY_TAG[1] + i,
					defaultName));
			// Entries equal to the fallback name never match, even when str is that same text.
			if (defaultName.equals(recieveString.toString()))
				Log.e("HOBBYMANAGER", "isExcit recieveString is null");
			else if (str.equals(recieveString.toString()))
				return i;
		}
		return -1;
	}

	/*
	 * @return true -- file is exist
	 */
	public boolean isExistsFile(int position) {
		// False when the name is missing; otherwise the stored name is used as a file path and its
		// existence is returned.
		boolean flag = false;
		CommonStatic.clearStringBuffer(this.recieveString);
		this.recieveString.append(this.spHobby.getString(HOBBY_TAG[1]
				+ position, "unknown"));
		if ("unknown".equals(this.recieveString.toString()))
			Log.e("HISTORYMANAGER", "HistoryAdapter.getView FileName is null");
		else {
			File file = new File(this.recieveString.toString());
			flag = file.exists();
		}
		return flag;
	}

	public int changePositionByPosition(int position) {
		this.getCurIndexAndActiveMaxNum(this.spHobby);
		// Reverses the order so the newest record is shown first: with 5 records, row 0 maps to
		// index 4 and row 4 to index 0.
		return this.activeMaxNum - position - 1;
	}

	public void reflashhobbyView(TextView tvHPEmpty) {
		// Setting the adapter again makes the list rebuild its rows from the current preferences.
		lvhobby.setAdapter(this.hobbyAdapter);
		if (tvHPEmpty != null) {
			// Reads the raw counter, so a missing key (-1) also counts as empty.
			this.recieveInt = this.spHobby.getInt(this.ACTIVEMAXNUM, -1);
			if (this.recieveInt <= 0)
				tvHPEmpty.setVisibility(View.VISIBLE);
			else
				tvHPEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Row count comes from the stored record count, and getItem and getItemId return the row
	 * position itself.
	 */
	private class HobbyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			recieveInt = spHobby.getInt(ACTIVEMAXNUM, -1);
			if (recieveInt < 0) {
				Log.e("HOBBYMANAGER", "hobbyManager.hobbyAdapter.getCount recieve < 0");
				recieveInt = 0;
			}
			return recieveInt;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// changePosition is a shared field overwritten on every row bind, so the click handler
			// below computes it again from the captured position.
			changePosition = changePositionByPosition(position);

			Hobby hobbyHolder;

			// A new row gets its holder stored as the view tag; a recycled row reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(hobbyItemLayout, null);

				hobbyHolder = new Hobby();

				hobbyHolder.BeforeImage = (ImageView) convertView
						.findViewById(R.id.HobbyItem_ImageBefore);
				hobbyHolder.FileName = (TextView) convertView
						.findViewById(R.id.HobbyItem_FileName);
				hobbyHolder.CreateTime = (TextView) convertView
						.findViewById(R.id.HobbyItem_CreateTime);
				hobbyHolder.AfterImage = (ImageView) convertView
						.findViewById(R.id.HobbyItem_ImageAfter);
				convertView.setTag(hobbyHolder);
			} else {
				hobbyHolder = (Hobby) convertView.getTag();
			}

			// The before image shows the stored id only when the file exists, otherwise the
			// file_no_found drawable.
			isExists = isExistsFile(changePosition);

			for (int i = 0; i < HOBBY_TAG.length; i++) {
				switch (i) {
				case 0:
				case 3:
					// A missing image field falls back to the app icon.
					recieveInt = spHobby.getInt(HOBBY_TAG[i] + changePosition,
							drawDefault);
					if (recieveInt == drawDefault)
						Log.e("HOBBYMANAGER",
								"hobbyAdapter.getView drawImage's id = -1");
					if (i == 0)
						if (isExists)
							hobbyHolder.BeforeImage
									.setImageBitmap(BitmapFactory
											.decodeResource(
													context.getResources(),
													recieveInt));
						else
							hobbyHolder.BeforeImage
									.setImageBitmap(BitmapFactory
											.decodeResource(
													context.getResources(),
													R.drawable.file_no_found));

					if (i == 3) {
						hobbyHolder.AfterImage.setImageBitmap(BitmapFactory
								.decodeResource(context.getResources(),
										recieveInt));
						hobbyHolder.AfterImage
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Reads the row's name into recieveString, looks up that
										// name's index in the history manager, passes the index to
										// chanageAfterImage, deletes this record and rebinds the
										// list without updating any empty-text view.
										changePosition = changePositionByPosition(position);
										getFilenameByPosition(changePosition);
										int temp = historyManager.getPositionByFilename(recieveString
												.toString());
										historyManager
												.chanageAfterImage(temp);
										delhobbyByOne(changePosition);
										reflashhobbyView(null);
									}
								});
					}
					break;
				case 1:
				case 2:
					CommonStatic.clearStringBuffer(recieveString);
					recieveString.append(spHobby.getString(HOBBY_TAG[i]
							+ changePosition, defaultName));
					if (defaultName.equals(recieveString.toString()))
						Log.e("HOBBYMANAGER",
								"hobbyAdapter.getView filename or creatTime is null");
					// The name is passed through cutFilenameToAdapter before display; the time is
					// shown as stored.
					if (i == 1)
						hobbyHolder.FileName.setText(CommonStatic
								.cutFilenameToAdapter(recieveString.toString()));
					if (i == 2)
						hobbyHolder.CreateTime.setText(recieveString
								.toString());
					break;
				}
			}
			return convertView;
		}

	}

	/**
	 * View holder kept as each row's tag so recycled rows skip the view lookups.
	 */
	private class Hobby {
		public ImageView BeforeImage;
		public TextView FileName;
		public TextView CreateTime;
		public ImageView AfterImage;
	}

}
