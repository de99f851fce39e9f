/*
 * Keeps a capped list of recently opened files in a private SharedPreferences file and shows it,
 * newest first, in a ListView. Each entry fills one numbered slot. Its eight values are stored
 * under keys made of a tag name plus the slot number, such as FileName3, while CURINDEX and
 * ACTIVEMAXNUM hold the entry count. Adding appends at the next slot, or moves a file already
 * listed to the last slot. Deleting and moving shift later slots up by one, so slot 0 is always
 * the oldest. The adapter maps each list row back to a slot and keeps favourite icons in step with
 * a HobbyManager.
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

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.common.CommonStatic;
import com.weibo.android.R;

import java.io.File;

/**
 * Only one instance exists, built on the first getHistoryManager call. Its counter fields mirror
 * the stored counts and are reloaded from storage by the operations that depend on them.
 */
public class HistoryManager {
	
	private final String HISTORY_PREFERENCES = "HISTORY_PREFERENCES.xml";
	private final String CURINDEX = "CURINDEX";// 当前索引
	private final String ACTIVEMAXNUM = "ACTIVEMAXNUM";// 默认取现存HISTORY最大数
	/**
	 * Tag order fixes each value's index in the arrays passed to addHistory and returned by
	 * getObjectByPosition: 0 and 3 are drawable ids, 1 and 2 are strings, and 4 to 7 are ints.
	 */
	private final String[] HISTORY_TAG = {"BeforeImage", "FileName", "CreateTime", "AfterImage","Page","SizeX","StartX","StartY"};

	private Context context;
	// 将最近打开文件条目更新到界面上
	private static ListView lvHistory; 
	// 局部变量
	private StringBuffer recieveString;
	/**
	 * recieveString and recieveInt are scratch values shared by nearly every method, the adapter
	 * included, so nothing read into them survives a further call.
	 */
	private int recieveInt;
	// getObjectByPosition返回的属性集合
	private Object[] objs;
	/**
	 * Set by getView from isExistsFile just before the row's leading icon is chosen.
	 */
	private boolean isExists;
	// 断点用数据保存
	private SharedPreferences spHistory;
	/**
	 * One editor is shared by all methods, so puts left pending by one method are saved by
	 * whichever method commits next.
	 */
	private SharedPreferences.Editor editor;
	
	private LayoutInflater inflater;// 实现ListView
	private int historyItemLayout;// history条目UI整合
	// historyItem的图片
	private int drawFavorIn;// 收藏
	private int drawFavorOut;// 非收藏
	private int drawDefault;
	/**
	 * Fallback for missing strings. Lookups treat a slot whose name equals it as having no name.
	 */
	private String defaultName;// default存储数据默认值
	
	private int beforeImage;
	private int afterImage;
	private int activeMaxNum;// 存储活跃数据数目
	private int curIndex;// 存储在SharedPreferences中中读取到的值（记录现存条数）
	/**
	 * Set to 20 in the constructor. It is both the history capacity and the length of the shared
	 * objs array.
	 */
	private int HISTORY_MAX_SIZE;
	
	/**
	 * Storage slot of the row being drawn or clicked, recomputed from the row index each time.
	 */
	private int changePosition;// 用于首页更换位置
	
	private HistoryAdapter historyAdapter;// history适配器
	/**
	 * Optional until setHobbyManager is called. Without it, addHistory gives a missing favourite
	 * icon the hollow form.
	 */
	private HobbyManager hobbyManager;// 用于显示history收藏状态
	
	private static HistoryManager historyManager;// 创建本类供外界调用
	
	// 给调用者提供新建对象方法
	public static HistoryManager getHistoryManager(Context context){
		// The context is used only when the instance is first built; later callers get the same
		// instance whatever context they pass.
		if (historyManager == null) {
			historyManager = new HistoryManager(context);
		}
		return historyManager;
	}
    // 构造函数
	private HistoryManager(Context context) {
		this.HISTORY_MAX_SIZE = 20;
		this.context = context;
		this.recieveString = new StringBuffer();
		this.recieveInt = 0;
		// HISTORY_MAX_SIZE must already be set here, since it sizes the array; 20 slots cover the
		// eight tags.
		this.objs = new Object[HISTORY_MAX_SIZE];
		this.isExists = false;
		this.spHistory = context.getSharedPreferences(HISTORY_PREFERENCES, Context.MODE_PRIVATE);
		this.editor = spHistory.edit();
		this.inflater = LayoutInflater.from(context);
		this.historyItemLayout = R.layout.hp_item_history;
		this.drawFavorIn = R.drawable.favor_in;
		this.drawFavorOut = R.drawable.favor_out;
		this.drawDefault = R.drawable.default_pdf_draw;
		this.defaultName = "unknown";
		this.historyAdapter = new HistoryAdapter();
	}
	// getset方法
	public HistoryAdapter getHistoryAdapter() {
		return historyAdapter;
	}

	public void setHistoryAdapter(HistoryAdapter historyAdapter) {
		this.historyAdapter = historyAdapter;
	}
	
	/**
	 * Returns the capacity, not how many entries are stored; the adapter's count gives that.
	 */
	public int getHistorySize(){
		return HISTORY_MAX_SIZE;
	}
	
	public void setHobbyManager(HobbyManager hobbyManager) {
		this.hobbyManager = hobbyManager;
	}
	
	public String[] getHISTORY_TAG() {
		return HISTORY_TAG;
	}

	/**
	 * Static, so one list view serves every instance; reflashHistoryView does nothing until this
	 * is set.
	 */
	public static void setLvHistory(ListView lvHistorys) {
		HistoryManager.lvHistory = lvHistorys;
	}
	///////////////////////////////////////////////////////////////////
	
	// 内部方法，获取当前最大数据数目
	public void getCurIndexAndActiveMaxNum(SharedPreferences sp) {
		// -1 marks a missing key. If either count is missing or negative, both are reset to 0 and
		// saved, so a first run starts with an empty history.
		curIndex = sp.getInt(CURINDEX, -1);
		activeMaxNum = sp.getInt(ACTIVEMAXNUM, -1);
		if (curIndex < 0 || activeMaxNum < 0) {
			Log.e("HISTORYMANAGER", "addHistory curIndex or activeMaxNum == -1");
			curIndex = 0;
			activeMaxNum = 0;
			editor.putInt(CURINDEX, 0);
			editor.putInt(ACTIVEMAXNUM, 0);
			editor.commit();
		}
	}
	// 更新对象属性值
	public void setCurIndexAndActiveMaxNum(){
		// Commits the counts together with any edits pending on the shared editor. This is how the
		// slot writes of addHistory, delHistoryByOne and clearAllHistory get saved.
		Log.v("curIndex", curIndex + "");
		Log.v("activeMaxNum", activeMaxNum + "");
		editor.putInt(ACTIVEMAXNUM, activeMaxNum);
		editor.putInt(CURINDEX, curIndex);
		editor.commit();
	}
	// 位置获取属性值
	public int getPageByPosition(int position){
		// The key is tag plus slot, so slot 2 reads Page2. A missing page becomes 0, while the
		// three getters below return -1 unchanged.
		int page = spHistory.getInt(HISTORY_TAG[4] + position, -1);
		if (page < 0) {
			Log.e("HISTORYMANAGER", "getDestPageByPosition.page is null");
			page = 0;// 未保存页码时默认第0页
		}
		return page;
	}
	
	public int getSizeXByPosition(int position){
		int sizeX = spHistory.getInt(HISTORY_TAG[5] + position, -1);
		if (sizeX < 0) {
			Log.e("HISTORYMANAGER", "getSizeXByPosition.sizeX == -1");
		}
		return sizeX;
	}
	
	public int getStartXByPosition(int position){
		int startX = spHistory.getInt(HISTORY_TAG[6] + position, -1);
		if (startX < 0) {
			Log.e("HISTORYMANAGER", "getStartXByPosition.startX == -1");
		}
		return startX;
	}
	
	public int getStartYByPosition(int position){
		int startY = spHistory.getInt(HISTORY_TAG[7] + position, -1);
		if (startY < 0) {
			Log.e("HISTORYMANAGER", "getStartYByPosition.startY == -1");
		}
		return startY;
	}
	// 清空数据操作，删除所有历史数据
	public void clearAllHistory() {
		// Removes all eight keys of slots 0 to activeMaxNum-1. The removals are saved by the
		// commit inside setCurIndexAndActiveMaxNum.
		getCurIndexAndActiveMaxNum(spHistory);
		// 删除Map
		for (int i = 0; i < activeMaxNum; i++) {
			for (int j = 0; j < HISTORY_TAG.length; j++) {
				editor.remove(HISTORY_TAG[j] + i);
			}
		}
		curIndex = 0;
		activeMaxNum = 0;
		setCurIndexAndActiveMaxNum();
	}
	// 将所有history收藏图标设为空心
	public void defaultAfterImage() {
		// Every stored slot gets the hollow favourite icon; the slot's other values are untouched.
		getCurIndexAndActiveMaxNum(spHistory);
			for (int i = 0; i < activeMaxNum; i++) {
				for (int j = 0; j < HISTORY_TAG.length; j++) {
					editor.putInt(HISTORY_TAG[3] + i, drawFavorOut);
				}
			}
		editor.commit();
	}
	// 添加一条history操作
	public void addHistory(Object[] objs) {
		// objs needs at least eight values in tag order, with Integers at 0 and 3 to 7 and Strings
		// at 1 and 2, or the casts below fail. A null file name aborts the add.
		if (objs == null || objs[1] == null) {
			Log.e("HISTORYMANAGER", "addHistory objs is null");
			return;
		}
		// A length other than HISTORY_MAX_SIZE is only logged, and the add goes on.
		if (objs.length != HISTORY_MAX_SIZE) {
			Log.e("HISTORYMANAGER", "addHistory length should be equals with 4");
		}
		getCurIndexAndActiveMaxNum(spHistory);
		// A file name already listed yields its slot; -1 means a new entry.
		int post = isExcit(objs[1].toString());
		if (post < 0) {
			// 历史已满时删除最早的一条
			if (activeMaxNum == HISTORY_MAX_SIZE) {
				// With 20 entries, slot 0 (the oldest) is dropped and later slots move up, leaving
				// 19. The counts are then reloaded, so the new entry lands in slot 19.
				delHistoryByOne(0);//其实这是历史记录向上移动
				getCurIndexAndActiveMaxNum(spHistory);
			}
			// 数据处理
			for (int i = 0; i < HISTORY_TAG.length; i++) {
				// Cases fall through in pairs. For tag 0, a null gets the default icon, then case
				// 3's shared put stores it; tags 1 with 2 and 4 with 5 to 7 work the same way. A
				// missing favourite icon follows the HobbyManager when one is set. A missing page
				// becomes 0, and a missing scale or start becomes -1.
				switch (i) {
					case 0:// 历史收藏前图标
						if (objs[i] == null) {
							Log.e("HISTORYMANAGER", "addHistory objs " + i + " is null");
							objs[i] = drawDefault;
						}
					case 3:// 收藏专用图标
						if (objs[i] == null) {
							if (hobbyManager == null) {//当用户还没有启动收藏图标时
								objs[i] = drawFavorOut;
							}else {
								if (hobbyManager.isExcit(objs[1].toString()) >= 0) {//已在收藏中找到该history
									objs[i] = drawFavorIn;
								}else {
									objs[i] = drawFavorOut;
								}
							}
							Log.e("HISTORYMANAGER", "addHistory objs " + i + " is null");
						}
						editor.putInt(HISTORY_TAG[i] + curIndex, (int) objs[i]);
						Log.v("HISTORYMANAGER", "addHistory obj" + i + " = " + (int)objs[i]);
						break;
					case 1:// 历史文件名
						if (objs[i] == null) {
							Log.e("HISTORYMANAGER", "addHistory objs " + i + " is null");
							objs[i] = defaultName;
						}
					case 2:// 历史创建时间
						if (objs[i] == null) {
							Log.e("HISTORYMANAGER", "addHistory objs " + i + " is null");
							objs[i] = CommonStatic.getCurrentTimeString();
						}
						editor.putString(HISTORY_TAG[i] + curIndex, (String) objs[i]);
						Log.v("HISTORYMANAGER", "addHistory obj" + i + " = " + (String)objs[i]);
						break;
					case 4:
						if (objs[i] == null) {
							Log.e("HISTORYMANAGER", "addHistory objs " + i + " is null");
							objs[i] = 0;
						}
					case 5:// 缩放与起始位置
					case 6:
					case 7:
						if (objs[i] == null) {
							Log.e("HISTORYMANAGER", "addHistory objs " + i + " is null");
							objs[i] = -1;
						}
						editor.putInt(HISTORY_TAG[i] + curIndex, (int) objs[i]);
						Log.v("HISTORYMANAGER", "addHistory obj" + i + " = " + (int)objs[i]);
						break;
					default:
						break;
				}
			}
			// Both counters advance together, so the next add uses the following slot. They are
			// saved by the commit at the end.
			activeMaxNum++;
			curIndex++;
		}else {// 已存在则移到末位并更新时间
			// A repeat open moves the entry to the last slot with the current time, page 0, and -1
			// for scale and start, so its saved view position is replaced.
			updateHistory(getFilenameByPosition(post), CommonStatic.getCurrentTimeString() ,0,-1,-1,-1);
		}
		setCurIndexAndActiveMaxNum();
	}
	// 将指定文件的历史移到末位并更新属性
	public void updateHistory(String filename,String updateCreateTime,
							  int pageIndex,int sizeX,int startX,int startY) {
		// A null name changes nothing and commits nothing.
		if (filename == null) {
			return;
		} // 取出参数
			getCurIndexAndActiveMaxNum(spHistory);
			//移动的起始 当前从用户点击位置到矩阵末端
			for (int k = 0; k < activeMaxNum; k++) {
				// 移动哪一个
				CommonStatic.clearStringBuffer(recieveString);
				recieveString.append(spHistory.getString(HISTORY_TAG[1] + k, defaultName));
				// Slots without a stored name read as the default and are never matched.
				if (defaultName.equals(recieveString.toString())) {
					Log.e("HISTORYMANAGER", "updateHistory--recieveString: is null");
				} else if (filename.equals(recieveString.toString())) {
					// The matched slot's two icons are kept and rewritten into the last slot. Its
					// other values are replaced by the arguments.
					beforeImage = spHistory.getInt(HISTORY_TAG[0] + k, -1);
					afterImage =  spHistory.getInt(HISTORY_TAG[3] + k, -1);
					// 矩阵向上移动一个
					for (int i = k; i < activeMaxNum - 1; i++) {
						// Reads come from the stored values, since edits stay pending until the
						// commit at the end. Example with five entries and a match at slot 1:
						// slots 2, 3 and 4 are copied into 1, 2 and 3, then slot 4 is overwritten
						// with the moved entry.
						for (int j = 0; j < HISTORY_TAG.length; j++) {
							switch (j) {
								case 0:// 历史收藏前图标
								case 3:// 历史收藏后图标
								case 4:
								case 5:
								case 6:
								case 7:
									recieveInt = spHistory.getInt(HISTORY_TAG[j]
											+ (i + 1), -1);
									// A missing int copied up becomes -1 for scale and start, and
									// 0 for icons and page.
									if (recieveInt < 0) {
										Log.e("HISTORYMANAGER", "updateHistory recieveInt " + i
												+ " < 0");
										if (j == 5 || j == 6 || j == 7 ) {
											recieveInt = -1;
										}else {
											recieveInt = 0;
										}
									}
									editor.putInt(HISTORY_TAG[j] + i, recieveInt);
									break;
								case 1:
								case 2:
									CommonStatic.clearStringBuffer(recieveString);
									recieveString.append(spHistory.getString(HISTORY_TAG[j]
											+ (i + 1), defaultName));
									if (defaultName.equals(recieveString.toString())) {
										Log.e("HISTORYMANAGER", "updateHistory recieveInt " + i
												+ " < 0");
									}
									Log.v("----recieveString",recieveString.toString());
									editor.putString(HISTORY_TAG[j] + i, recieveString.toString());
									break;
								default:
									break;
							}
						}
					}
					// The moved entry goes into slot activeMaxNum-1. The counts stay as they are,
					// because the number of entries does not change.
					editor.putInt(HISTORY_TAG[0] + (activeMaxNum - 1), beforeImage);
					editor.putInt(HISTORY_TAG[3] + (activeMaxNum - 1), afterImage);
					
					editor.putString(HISTORY_TAG[1] + (activeMaxNum - 1), filename);
					editor.putString(HISTORY_TAG[2] + (activeMaxNum - 1), updateCreateTime);
					
					editor.putInt(HISTORY_TAG[4] + (activeMaxNum - 1), pageIndex);
					editor.putInt(HISTORY_TAG[5] + (activeMaxNum - 1), sizeX);
					editor.putInt(HISTORY_TAG[6] + (activeMaxNum - 1), startX);
					editor.putInt(HISTORY_TAG[7] + (activeMaxNum - 1), startY);
				}
			}
			// Commits even when no slot matched, which also saves any edits left pending on the
			// shared editor.
			editor.commit();
	}
	// 删除操作，从第一个位置依次向上一个位置赋值，清空最后一个位置的Map数据
	public void delHistoryByOne(int position) {
		// 整理数据
		// 取出参数
		getCurIndexAndActiveMaxNum(spHistory);
		Log.v("position", position + "");
		// A position at or beyond activeMaxNum is only logged; nothing changes. In this method
		// a missing icon or page becomes 0, while missing scale and start stay -1.
		if (position < activeMaxNum) {
			// 矩阵向上移动一维
			for (int i = position; i < activeMaxNum - 1; i++) {
				// Set数据
				for (int j = 0; j < HISTORY_TAG.length; j++) {
					switch (j) {
					case 0:// history前图标
					case 3:// history后图标
					case 4:
					case 5:
					case 6:
					case 7:
						recieveInt = spHistory.getInt(HISTORY_TAG[j] + (i + 1), -1);
						if (recieveInt < 0) {
							Log.e("HISTORYMANAGER", "delHistoryByOne recieveInt " + i + " < 0");
							recieveInt = (j == 5 || j == 6 || j == 7) ? -1 : 0;
						}
						editor.putInt(HISTORY_TAG[j] + i, recieveInt);
						break;
					case 1:
					case 2:
						CommonStatic.clearStringBuffer(recieveString);
						recieveString.append(spHistory.getString(HISTORY_TAG[j] + (i + 1),
								defaultName));
						if (defaultName.equals(recieveString.toString())) {
							Log.e("HISTORYMANAGER", "delHistoryByOne recieveInt " + i + " < 0");
						}
						Log.v("----recieveString",recieveString.toString());
						editor.putString(HISTORY_TAG[j] + i, recieveString.toString());
						break;
					default:
						break;
					}
				}
			}
			// 清空最后一个位置的Map数据
			for (int j = 0; j < HISTORY_TAG.length; j++) {
				// After the shift, the last slot's values also sit one slot up, so all eight of
				// its keys are removed. Example: with three entries, deleting slot 0 copies slot 1
				// to 0 and slot 2 to 1, removes slot 2, and the counts become 2.
				editor.remove(HISTORY_TAG[j] + (activeMaxNum - 1));
			}
			// The counts drop together and are saved, with the shifted slots, by one commit.
			curIndex--;
			activeMaxNum--;
			setCurIndexAndActiveMaxNum();
		} else {
			Log.e("HISTORYMANAGER", "delHistory : position >= activeMaxNum");
		}
	}
	// 切换收藏图标状态
	public int chanageAfterImage(int position) {
		// Switches between the filled and hollow icons and saves at once. It returns 1 only when
		// the slot became filled; it returns 0 when the slot became hollow, or held any other
		// value, which it leaves as is.
		recieveInt = spHistory.getInt(HISTORY_TAG[3] + position, drawDefault);
		if (recieveInt == drawDefault) {
			Log.e("HISTORYMANAGER", "chanageAfterImage.mImage is default");
		}
		if (recieveInt == drawFavorIn) {
			editor.putInt(HISTORY_TAG[3] + position, drawFavorOut);
			editor.commit();
		} else if (recieveInt == drawFavorOut) {
			editor.putInt(HISTORY_TAG[3] + position, drawFavorIn);
			editor.commit();
			return 1;//history有收藏内容
		}
		return 0;
	}
	// 根据文件名返回位置
	public int getPositionByFilename(String filename) {
		// Scans from slot 0, so the oldest match wins, and returns -1 when the name is absent.
		// filename must not be null.
		getCurIndexAndActiveMaxNum(spHistory);
		for (int i = 0; i < activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(recieveString);
			recieveString.append(spHistory.getString(HISTORY_TAG[1] + i, defaultName));
			if (defaultName.equals(recieveString.toString())) {
				Log.e("HISTORYMANAGER", "getPositionByFilename.recieveString is null");
			}
			if (filename.equals(recieveString.toString())) {
				return i;
			}
		}
		return -1;
	}
	// 根据历史位置返回文件名
	public String getFilenameByPosition(int position) {
		getCurIndexAndActiveMaxNum(spHistory);
		CommonStatic.clearStringBuffer(recieveString);
		// A missing slot returns the default name, after logging, rather than null.
		recieveString.append(spHistory.getString(HISTORY_TAG[1] + position, defaultName));
		if (defaultName.equals(recieveString.toString())) {
			Log.e("HISTORYMANAGER", "getFilenameByPosition recieveString is null");
		}
		return recieveString.toString();
	}
	// 根据history位置返回该行所有属性值
	public Object[] getObjectByPosition(int position) {
		// 用循环取值集合
		for (int j = 0; j < HISTORY_TAG.length; j++) {
			// 取出数据
			switch (j) {
			// Fills and returns the shared objs array, so each call overwrites what the previous
			// caller received. Only slots 0 to 4 are written here, and a missing int becomes 0.
			case 0:// 图标0
			case 3:// 图标1
			case 4:// 页数
				recieveInt = spHistory.getInt(HISTORY_TAG[j] + position, -1);
				if (recieveInt < 0) {
					Log.e("HISTORYMANAGER", "getObjectByPosition recieveInt " + j + " < 0");
					recieveInt = 0;
				}
				objs[j] = recieveInt;
				break;
			case 1:// FileName
			case 2:// CreateTime
				CommonStatic.clearStringBuffer(recieveString);
				// getString with a null default returns null for a missing key, and
				// StringBuffer.append turns null into the text "null". The check below maps that
				// text to the default name.
				recieveString.append(spHistory.getString(HISTORY_TAG[j] + position, null));
				if ("null".equals(recieveString.toString())) {
					Log.e("HISTORYMANAGER", "delHistory recieveString is null");
					CommonStatic.clearStringBuffer(recieveString);
					recieveString.append(defaultName);
				}
				objs[j] = recieveString.toString();
				break;
			default:
				break;
			}
		}
		return objs;
	}

	// 历史是否存在重复
	public int isExcit(String str) {
		// Returns the first slot holding str, or -1. Slots without a name are skipped, and str
		// must not be null.
		getCurIndexAndActiveMaxNum(spHistory);
		for (int i = 0; i < activeMaxNum; i++) {
			CommonStatic.clearStringBuffer(recieveString);
			recieveString.append(spHistory.getString(HISTORY_TAG[1] + i, defaultName));
			if (defaultName.equals(recieveString.toString())) {
				Log.e("HISTORYMANAGER", "isExcit recieveString is null");
			} else {
				if (str.equals(recieveString.toString())) {
					return i;
				}
			}
		}
		return -1;
	}
	// 根据位置获取文件存在布尔属性值
	public boolean isExistsFile(int position) {
		CommonStatic.clearStringBuffer(recieveString);
		recieveString.append(spHistory.getString(HISTORY_TAG[1] + position, "unknown"));
		if ("unknown".equals(recieveString.toString())) {
			Log.e("HISTORYMANAGER", "HistoryAdapter.getView FileName is null");
		}else{
			// The stored name is used as a file path; the result is true only when that path
			// exists at this moment.
			File file = new File(recieveString.toString());
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	// 获取position改变以后的位置值，为了现有ui显示最新在前
	public int changePositionByPosition(int position) {
		getCurIndexAndActiveMaxNum(spHistory);
		// List rows run newest first: with 5 entries, row 0 maps to slot 4 and row 4 maps to slot
		// 0.
		return activeMaxNum - position - 1;
	}
	/////////////////////////////////////////////////////////////////////
	
	// 刷新ListView并根据条数显示空列表提示
	public void reflashHistoryView(TextView tvHPEmpty) {
		if (lvHistory != null) {
			// Setting the adapter again makes the list redraw from the current stored data. The
			// empty label reads the stored count directly, and a missing or zero count shows it.
			lvHistory.setAdapter(historyAdapter);
			if (tvHPEmpty != null) {
				recieveInt = spHistory.getInt(ACTIVEMAXNUM, -1);
				if (recieveInt <= 0) {
					tvHPEmpty.setVisibility(View.VISIBLE);
				}else{
					tvHPEmpty.setVisibility(View.GONE);
				}
			}
		}
	}
	/////////////////////////////////////////////////////////////////////
	
	// 历史信息承载架构类
	private class History {
		/**
		 * View holder cached in each row's tag, so the child views are looked up only when a row
		 * is first inflated.
		 */
		public ImageView BeforeImage;
		public TextView FileName;
		public TextView CreateTime;
		public ImageView AfterImage;
	}

	// 历史信息适配器
	private class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the stored count rather than the field, so the list reflects the last commit.
			recieveInt = spHistory.getInt(ACTIVEMAXNUM, -1);
			if (recieveInt < 0) {
				Log.e("HISTORYMANAGER", "HistoryManager.HistoryAdapter.getCount recieve <0");
				recieveInt = 0;
			}
			return recieveInt;
		}

		@Override
		public Object getItem(int position) {
			// Items are known by row index only; each row's values are read from storage in
			// getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Kept final so the click handler can recompute the slot from the row when it fires.
			final int tempPosition = position;
			History historyHolder;
			
			// 将当前位置改变
			changePosition = changePositionByPosition(tempPosition);
			ZalteroApplication.vf("HistoryManager position ="+position + ",changePosition=" + changePosition + ",convertView=" + convertView);
			
			// New rows are inflated and their child views cached in a holder; recycled rows take
			// the holder back from their tag.
			if (convertView == null) {
				convertView = inflater.inflate(historyItemLayout, null);
				historyHolder = new History();

				historyHolder.BeforeImage = (ImageView) convertView
						.findViewById(R.id.HistoryItem_ImageBefore);
				historyHolder.FileName = (TextView) convertView
						.findViewById(R.id.HistoryItem_FileName);
				historyHolder.CreateTime = (TextView) convertView
						.findViewById(R.id.HistoryItem_CreateTime);
				historyHolder.AfterImage = (ImageView) convertView
						.findViewById(R.id.HistoryItem_ImageAfter);
				convertView.setTag(historyHolder);
			} else {
				historyHolder = (History) convertView.getTag();
			}

			// 获取文件存在状态
			isExists = isExistsFile(changePosition);
			
			// 多项获取配置信息
			for (int i = 0; i < HISTORY_TAG.length; i++) {
				switch (i) {
				case 0:// BeforeImage
				case 3:// AfterImage
					// A missing icon falls back to the default drawable id, which is then decoded
					// and shown.
					recieveInt = spHistory.getInt(HISTORY_TAG[i] + changePosition, drawDefault);
					if (recieveInt == drawDefault) {
						Log.e("HISTORYMANAGER", "HistoryAdapter.getView case " + i + " = -1");
					}
					
					if (i == 0) {
						// A file that is no longer on disk shows file_no_found in place of its
						// stored leading icon.
						if (isExists) {
							historyHolder.BeforeImage
									.setImageBitmap(BitmapFactory.decodeResource(
											context.getResources(), recieveInt));
						}else {
							historyHolder.BeforeImage.setImageBitmap(BitmapFactory.decodeResource(
									context.getResources(), R.drawable.file_no_found));
						}
					}
					if (i == 3) {
						historyHolder.AfterImage
								.setImageBitmap(
										BitmapFactory.decodeResource(
												context.getResources(), 
												recieveInt));
					}
					// The listener is installed on both icon passes, and the later one replaces
					// the earlier. setHobbyManager must have been called before a click, since the
					// handler uses hobbyManager directly.
					historyHolder.AfterImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								changePosition = changePositionByPosition(tempPosition);
								// If the icon is filled after the toggle, the row's values are
								// added to the hobbies unless the file is already there; if it is
								// hollow, the file is removed from them. The list is then
								// refreshed without touching the empty label.
								if (chanageAfterImage(changePosition) > 0) {//有收藏
									if (hobbyManager.isExcit(getFilenameByPosition(changePosition)) < 0) {
										hobbyManager.addHobby(getObjectByPosition(changePosition));
									}
								}else {
									if (hobbyManager.delHobbyByFilename(getFilenameByPosition(changePosition)) < 0) {
										Log.e("HISTORYMANAGER", "getView.checkBoxsetOnClickListener is error");
									}
								}
								reflashHistoryView(null);
							}
						});
					break;
				case 1:
				case 2:
					CommonStatic.clearStringBuffer(recieveString);
					recieveString.append(spHistory.getString(HISTORY_TAG[i] + changePosition,
							defaultName));
					if (defaultName.equals(recieveString.toString())) {
						Log.e("HISTORYMANAGER", "HistoryAdapter.getView filename or creatTime is null");
					}
					if (i == 1) {
						historyHolder.FileName.setText(CommonStatic.cutFilenameToAdapter(recieveString
								.toString()));
					}
					if (i == 2) {
						historyHolder.CreateTime.setText(recieveString.toString());
					}
					break;
				default:
					break;
				}
			}
			return convertView;
		}
	}

}
