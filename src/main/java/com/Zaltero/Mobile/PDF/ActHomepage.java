/*
 * Runs the app's home screen: a tab host with three lists (reading history, a file browser rooted
 * at external storage, and the hobby list), each driven by its manager singleton. onCreate and
 * onConfigurationChanged both build the screen in the same order: layout, storage check, init,
 * tabs, first history fill, then listeners. displayType records the tab in view and steers the
 * options menu, Back handling and refreshes. Long-click listeners capture the chosen row
 * (itemSelectPosition or filename) before the context menu opens, and onContextItemSelected reads
 * that capture. A copy only stores the path, and the paste option later writes it into the
 * browser's current folder.
 */
package com.Zaltero.Mobile.PDF;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.Zaltero.Native.BaseDocument;
import com.Zaltero.common.CommonStatic;
import com.Zaltero.manager.FileScanManager;
import com.Zaltero.manager.HistoryManager;
import com.Zaltero.manager.HobbyManager;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActHomepage extends TabActivity {
	private TabHost tabHost;
	/**
	 * tabNames, drawables and lvIds are parallel arrays indexed by tab: 0 history, 1 file scan, 2
	 * hobby, matching the DISPLAY_TYPE_* values.
	 */
	private String[] tabNames;
	private int[] drawables;
	private int[] lvIds;
	private Context context = ActHomepage.this;

	// history
	private HistoryManager historyManager;
	private ListView lvHistory;
	final private int DISPLAY_TYPE_HISTORY = 0;
	/**
	 * Static row index set by the history and hobby long-click listeners and read by
	 * onContextItemSelected; -1 until a row is long-clicked.
	 */
	private static int itemSelectPosition = -1;
	private int drawFavor_out;
	private int drawFavor_in;
	private int drawDefault;

	// FileScan
	private FileScanManager fileScanManager;
	private ListView lvFileScan;
	final private int DISPLAY_TYPE_FILESCAN = 1;

	/**
	 * Holds one of the DISPLAY_TYPE_* values; because those equal the tab indexes,
	 * onConfigurationChanged can pass it straight to setCurrentTab. Starts at 0, the history tab.
	 */
	private int displayType;

	// file operate
	final private int FILESCAN_COPY = 0;
	/**
	 * FILESCAN_* are the item ids inside the file-scan context menu group.
	 */
	final private int FILESCAN_DELETE = 1;
	final private int FILESCAN_SEND = 2;
	final private int FILESCAN_PREFERECNES = 3;
	final private String AttachFileHead = "file://";

	// sourceFileName & ToFileName
	private StringBuffer sourceFilename;
	private StringBuffer destFilename;
	// store filenName
	private StringBuffer filename;
	private StringBuffer activeCurFolder;
	/**
	 * 1 once a copy has been chosen, which adds the paste option; only init(false) sets it back to
	 * 0, so a path can be pasted repeatedly.
	 */
	private int isCopy;

	// message toasted on resume when set
	static protected boolean ToastShow = false;
	static protected String ToastShowMsg = null;

	// copy result state
	private int copyState = 0;

	/**
	 * Runs the delayed re-checks of checkUpdateWhenLoaded on the UI thread.
	 */
	private Handler updateHandler = new Handler();

	// hobby
	private HobbyManager hobbyManager;
	private ListView lvHobby;
	final private int DISPLAY_TYPE_HOBBY = 2;
	private ArrayList<String> hobbyFilenames;
	/**
	 * Row fetched for a preferences dialog; index 1 is shown as the file name and index 2 as the
	 * creation time.
	 */
	private Object [] objs;
	
	// hobby delete from history
	private String delFilenameByOne;
	private int delFilenameByOneId;  
	
	/**
	 * Shared empty-list label; history and hobby refreshes receive it, while the file-scan tab
	 * hides it.
	 */
	protected static TextView tvHPEmpty;

	/**
	 * Views are looked up again on every call because setContentView replaces them, and each
	 * manager is handed its new list view. With isConfigChange true the copy buffers and isCopy
	 * are kept, so a pending copy survives a rotation.
	 */
	private void init(boolean isConfigChange) {
		tabHost = getTabHost();
		lvIds = new int[] { R.id.lvHistory, R.id.lvFileScan, R.id.lvHobby };

		lvHistory = (ListView) findViewById(R.id.lvHistory);
		lvFileScan = (ListView) findViewById(R.id.lvFileScan);
		lvHobby = (ListView) findViewById(R.id.lvHobby);

		tvHPEmpty = (TextView) findViewById(R.id.tvhp_empty);
		tvHPEmpty.setVisibility(View.GONE);

		drawFavor_out = R.drawable.favor_out;
		drawFavor_in = R.drawable.favor_in;
		drawDefault = R.drawable.default_pdf_draw;

		// The file browser starts at the external storage directory.
		fileScanManager = FileScanManager.getFileScanManager(context,new StringBuffer(Environment.getExternalStorageDirectory().toString()));
		historyManager = HistoryManager.getHistoryManager(context);
		HistoryManager.setLvHistory(lvHistory);
		hobbyManager = HobbyManager.getHobbyManager(context);
		HobbyManager.setLvhobby(lvHobby);

		// let the history manager know the hobby manager
		historyManager.setHobbyManager(hobbyManager);

		tabNames = new String[] { getString(R.string.tab_name_history),
				getString(R.string.tab_name_filescan),
				getString(R.string.tab_name_hobby) };
		
		// Only a first start resets the copy state; a configuration change keeps the buffers and
		// isCopy.
		if(!isConfigChange)
		{
			//init the copy function vars
			isCopy = 0;
			destFilename = new StringBuffer();
			sourceFilename = new StringBuffer();
			filename = new StringBuffer();
		}

		drawables = new int[] { R.drawable.hp_history_tag,
				R.drawable.hp_filemanager_tag,
				R.drawable.hp_favorite_tag };

	}

	private void GotoWelcome(int parameter) {

	}
	
	/**
	 * If external storage is not mounted, the user is told and the activity is finished; finish()
	 * only schedules the close, so the caller's remaining setup still runs.
	 */
	private void CheckStorageStateUsable()
	{
		String state = Environment.getExternalStorageState();
   
	    if (!Environment.MEDIA_MOUNTED.equals(state)) {
	    	ZalteroApplication.ToastToUser(context,this.getString(R.string.act_docreader_storage_not_avaiable));
	    	this.finish();
	    }
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hp_main);

		Log.v("HOMEPAGE", "onCreate");
		
		CheckStorageStateUsable();
		
		// init must come first: it fills tabHost, tabNames, lvIds and drawables, which createTab
		// needs.
		init(false);

		CommonStatic.createTab(tabHost, tabNames, lvIds, this,drawables);

		// start set history view
		tvHPEmpty.setText(getString(R.string.hp_history_empty));
		// History is the first tab shown, so its list is filled here with the history empty text.
		historyManager.reflashHistoryView(tvHPEmpty);
		// start set tabChange listener
		onTabChanageListener();

		setHistoryListener();
		setFilescanListener();
		setHobbyListener();

		checkUpdateWhenLoaded();
	}

	/**
	 * Reads the update document that WelcomeActivity downloads, once its download has ended, and
	 * offers the update where it says this version can or must update.
	 */
	private void checkUpdateWhenLoaded() {
		// While the update download is still running, this re-posts itself every 500 ms; a
		// download ending at 1.2 s is read on the fourth call, at about 1.5 s. Any end state other
		// than success returns without a dialog.
		if (NetLoaderHelper.mUpdatetFileState == NetLoaderHelper.UpdatetFileState_Started) {
			updateHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkUpdateWhenLoaded();
				}
			}, 500);
			return;
		}
		if (NetLoaderHelper.mUpdatetFileState != NetLoaderHelper.UpdatetFileState_Successed) {
			return;
		}
		// The cache path comes from the update URL converted to a cache file name, the same path
		// onDestroy deletes.
		NetLoaderHelper helper = NetLoaderHelper.CreateHelperHandler(this);
		try {
			UpdateInfoBean info = UpdateXmlParseHelper.parseUpdateBeanFromXML(this, helper
					.getCacheFileFullPathByRelativePath(NetLoaderHelper
							.WebFileName2CacheFileName(NetLoaderHelper.getUpdateUrl())));
			// The installed versionName decides whether an update must or can be offered; any
			// exception in reading or parsing is logged and no dialog appears.
			showUpdateDialog(info, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			ZalteroApplication.ef("ActHomepage update file not read: " + e);
		}
	}

	/**
	 * A required update wins over an optional one. A required update shows the newest must-update
	 * version in a dialog that Back cannot dismiss. If neither applies, or no version is found,
	 * nothing is shown.
	 */
	private void showUpdateDialog(UpdateInfoBean info, String currentVersion) {
		final UpdateVersionBean version;
		final boolean must = info.currentReaderMustUpdate(currentVersion);
		if (must) {
			version = info.getTheNewestMustUpdateVersionInfo();
		} else if (info.currentReaderCanUpdate(currentVersion)) {
			version = info.getNewestVersionInfo();
		} else {
			return;
		}
		if (version == null) {
			return;
		}
		// Pushes of type Type_NeverShow are dropped before the rows are built; each remaining push
		// becomes one row with its title and description.
		info.pushInfoList.removeAssgnTypeInfoBeans(PushInfoBean.Type_NeverShow);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (PushInfoBean push : info.pushInfoList.pushInfoList) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", push.title);
			row.put("describe", push.describe);
			rows.add(row);
		}
		ListView list = new ListView(this);
		TextView describe = new TextView(this);
		describe.setPadding(16, 16, 16, 16);
		describe.setText(version.updateDescripte);
		// The version description sits above the push rows as a header that cannot be selected.
		list.addHeaderView(describe, null, false);
		// The "title" and "describe" keys map to text1 and text2 of the row layout.
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.update_push_list_item_layout,
				new String[] { "title", "describe" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		new AlertDialog.Builder(this)
				.setTitle(must ? R.string.update_must_dialog_title : R.string.update_can_dialog_title)
				.setView(list)
				.setCancelable(!must)
				.setPositiveButton(R.string.update_dialog_update_bt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Update opens version.path and More opens version.moreDetail, both
						// through GotoShowHtml.
						NetLoaderHelper.GotoShowHtml(context, version.path);
					}
				})
				.setNeutralButton(R.string.update_dialog_more_bt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetLoaderHelper.GotoShowHtml(context, version.moreDetail);
					}
				}).create().show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * The activity handles this change itself, so the layout is rebuilt and every listener wired
	 * again; init(true) keeps the copy state. The last step re-selects the tab recorded in
	 * displayType.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//when scene has been change
		//we should reinit the gui
		setContentView(R.layout.hp_main);
		Log.v("HOMEPAGE", "onCreate");
		
		CheckStorageStateUsable();
		
		init(true);	//in config mode

		CommonStatic.createTab(tabHost, tabNames, lvIds, this,drawables);
		// start set history view

		tvHPEmpty.setText(getString(R.string.hp_history_empty));
		historyManager.reflashHistoryView(tvHPEmpty);
		// start set tabChange listener
		onTabChanageListener();

		setHistoryListener();
		setFilescanListener();
		setHobbyListener();
		
		tabHost.setCurrentTab(displayType);
	}

	/**
	 * Frees the application's cached objects and, when a document exists, its native library. It
	 * then deletes the cached update file.
	 */
	@Override
	protected void onDestroy() {
		ZalteroApplication fapp = (ZalteroApplication)this.getApplication();
		BaseDocument doc = fapp.getZalteroDocument();
		
		fapp.DestoryAllCacheObjects();
		if(doc != null)
		{
			doc.DestoryLibrary();
		}
		
		//when quit the application it will clean the temp update file
		NetLoaderHelper helper = NetLoaderHelper.CreateHelperHandler(this);
		String filename = helper.getCacheFileFullPathByRelativePath(NetLoaderHelper.WebFileName2CacheFileName(NetLoaderHelper.getUpdateUrl()));
		File f = new File(filename);
		f.delete();
		
		// Ends the whole process, so all static state, such as ToastShow and itemSelectPosition,
		// starts fresh on the next launch.
		System.exit(0);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Refreshes all three lists whatever tab is showing, so changes made while away appear on
	 * return.
	 */
	private void onShowRefreshView() {
		if (displayType == DISPLAY_TYPE_FILESCAN) {
			tvHPEmpty.setVisibility(View.GONE);
		}
		fileScanManager.reFlashFileScanViewByPart();
		
		historyManager.reflashHistoryView(null);
		hobbyManager.reflashhobbyView(null);
	}

	@Override
	protected void onResume() {
		ZalteroApplication.ef("calling ActHomepage onResume");

		//if recovery function has been call
		if(ToastShow && ToastShowMsg != null)
		{
			Toast.makeText(context, ToastShowMsg, Toast.LENGTH_LONG).show();
		}
		
		onShowRefreshView();
		
		super.onResume();
	}

	public void onTabChanageListener() {
		// history & favorites & folders
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				Log.v("HOMEPAGE", "ActHomepage.onTabChanageListener : start tabChangeListener");

				// Tabs are matched with == against the tabNames entries. This matches only if
				// createTab tagged the tabs with these same String objects. Each branch records
				// displayType and refreshes that tab's list.
				if (tabId == tabNames[0]) {
					displayType = DISPLAY_TYPE_HISTORY;
					tvHPEmpty.setText(getString(R.string.hp_history_empty));
					historyManager.reflashHistoryView(tvHPEmpty);
				}

				if (tabId == tabNames[1]) {
					displayType = DISPLAY_TYPE_FILESCAN;
					tvHPEmpty.setVisibility(View.GONE);
					// The file-scan tab resets its adapter instead of reusing the history or hobby
					// empty label.
					fileScanManager.reFlashFileAdapterByReset(lvFileScan);
				}

				if (tabId == tabNames[2]) {
					displayType = DISPLAY_TYPE_HOBBY;
					tvHPEmpty.setText(getString(R.string.hp_hobby_empty));
					hobbyManager.reflashhobbyView(tvHPEmpty);

				}
			}

		});
	}

	/**
	 * Opens DocReaderActivity with the file and a view position. History passes its stored page,
	 * SizeX, StartX and StartY, while the other lists pass page 0 and -1 for the rest.
	 */
	private void StartReader(String filename, int pageIndex, int sizeX,
			int startX, int startY) {

		Intent intent = new Intent();
		intent.setClass(this, DocReaderActivity.class);

		intent.putExtra("fileName", filename);

		intent.putExtra("PageIndex", pageIndex);
		intent.putExtra("SizeX", sizeX);
		intent.putExtra("StartX", startX);
		intent.putExtra("StartY", startY);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void checkStartReader(String temp,int pageIndex,int sizeX,int startX,int startY)
	{
		// The reader is started only when the file still exists; otherwise a not-found alert is
		// shown.
		if(CommonStatic.isExistsByFilename(temp))
		{
			StartReader(temp,pageIndex,sizeX,startX,startY);
		}
		else
		{
			CommonStatic.alertDialogByFileNoFound(context);
		}
	}
	private void setHistoryListener() {
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				Log.v("HOMEPAGE", "start History onItemClickListener");

				// The list position is converted to the record index, and every stored value for
				// the reader is read with that index.
				int changeposition = historyManager
						.changePositionByPosition(position);
				String temp = historyManager
						.getFilenameByPosition(changeposition);

				checkStartReader(temp,historyManager.getPageByPosition(changeposition),historyManager.getSizeXByPosition(changeposition),
						historyManager.getStartXByPosition(changeposition),historyManager.getStartYByPosition(changeposition));
			}

		});

		lvHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Saves the record index for the context menu; returning false lets the long click
				// go on to open that menu.
				itemSelectPosition = historyManager
						.changePositionByPosition(position);
				return false;
			}
		});

		lvHistory
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {

						menu.setHeaderTitle(getString(R.string.com_history_tag));
						// Context items use group DISPLAY_TYPE_HISTORY with ids 0 for delete and 1
						// for preferences, as onContextItemSelected expects.
						menu.add(DISPLAY_TYPE_HISTORY, 0, 0,
								R.string.com_delete);
						menu.add(DISPLAY_TYPE_HISTORY, 1, 0,
								R.string.com_preferences);
					}
				});
	}

	public void setFilescanListener() {
		lvFileScan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// When isDirOnItemClickCheck returns true, nothing more is done here; otherwise
				// the row's path goes into filename and opens from page 0.
				if (fileScanManager.isDirOnItemClickCheck(arg0, arg1, arg2, arg3)) {

				} else {
					CommonStatic.clearStringBuffer(filename);
					filename.append(fileScanManager.getFilenameByPosition(arg2));

					checkStartReader(filename.toString(),0, -1, -1, -1);
				}
			}
		});

		lvFileScan.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// a folder consumes the long click, so no context menu is shown
				if (fileScanManager.isDirOnItemClickCheck(arg0, arg1, arg2,
						arg3)) {
					return true;
				} else {
					CommonStatic.clearStringBuffer(filename);
					filename.append(fileScanManager.getFilenameByPosition(arg2));

				}

				return false;
			}
		});

		lvFileScan
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {

						menu.setHeaderTitle(getString(R.string.com_filescan_tag));
						menu.add(DISPLAY_TYPE_FILESCAN, FILESCAN_COPY, 0,
								R.string.com_copy);
						menu.add(DISPLAY_TYPE_FILESCAN, FILESCAN_DELETE, 0,
								R.string.com_delete);
						menu.add(DISPLAY_TYPE_FILESCAN, FILESCAN_SEND, 0,
								R.string.com_send);
						menu.add(DISPLAY_TYPE_FILESCAN, FILESCAN_PREFERECNES,
								0, R.string.com_preferences);
					}
				});
	}

	private void setHobbyListener() {
		lvHobby.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				Log.v("HOMEPAGE", "start Hobby onItemClickListener");

				// The hobby row's position is converted to a record index first; the file opens at
				// page 0 with no stored position.
				String temp = hobbyManager.getFilenameByPosition(hobbyManager.changePositionByPosition(position));

				checkStartReader(temp,0, -1, -1, -1);
			}

		});

		lvHobby.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				itemSelectPosition = hobbyManager
						.changePositionByPosition(position);

				return false;
			}
		});

		lvHobby.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getString(R.string.com_hobby_tag));
				menu.add(DISPLAY_TYPE_HOBBY, 0, 0, R.string.com_delete);
				menu.add(DISPLAY_TYPE_HOBBY, 1, 0, R.string.com_preferences);

			}
		});
	}

	// option menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens: history and hobby get clear-all (id 0), and file
		// scan gets paste (id 2) only after a copy.
		menu.clear();

		switch (displayType) {
		case DISPLAY_TYPE_HISTORY:
			menu.add(-1, 0, 0, R.string.com_menu_clear_all);
			break;
		case DISPLAY_TYPE_FILESCAN:
			if (isCopy == 1) {
				menu.add(-1, 2, 0, R.string.com_paste);
			}
			break;
		case DISPLAY_TYPE_HOBBY:
			menu.add(-1, 0, 0, R.string.com_menu_clear_all);
			break;
		default:
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			if (displayType == DISPLAY_TYPE_HISTORY) {
				historyManager.clearAllHistory();
				historyManager.reflashHistoryView(tvHPEmpty);

			} else if (displayType == DISPLAY_TYPE_HOBBY) {
				/**
				 * clear all hobby and after clear all change haobby by false.
				 */
				hobbyManager.clearAllhobby();
				hobbyManager.reflashhobbyView(tvHPEmpty);
				// After the hobby list is emptied, the history manager's defaultAfterImage is
				// called so history stays in step with the hobby list.
				historyManager.defaultAfterImage();
			}
		} else if (item.getItemId() == 2) {
			// The destination is the current folder plus the source's last "/" segment, slash
			// included: source "/sdcard/a/b.pdf" in folder "/sdcard/c" gives "/sdcard/c/b.pdf".
			activeCurFolder = fileScanManager.getCurFolder();
			Log.v("----sourceFilename", sourceFilename.toString());
			CommonStatic.clearStringBuffer(destFilename);
			destFilename.append(activeCurFolder);
			destFilename.append(sourceFilename.substring(sourceFilename
					.lastIndexOf("/")));
			Log.v("----destFilename", destFilename.toString());
			
			// If canSdcardSaveDocument reports too little room for the source file, the user is
			// told and nothing is copied.
			if( !CommonStatic.canSdcardSaveDocument(sourceFilename.toString(), 1.1f) )
			{
				ZalteroApplication.ToastToUser(ActHomepage.this,this.getString(R.string.docreader_sdcard_size_not_enough));
				return super.onOptionsItemSelected(item);
			}
			else
			{
				//copy a file 
				copyState = CommonStatic.CopyFile(sourceFilename.toString(),
						destFilename.toString());
				// destFile is being exist, covering or not operate
				if (copyState > 0) {
					// A result above zero means the destination already exists. Cover deletes it
					// and copies again, and Cancel leaves both files as they are.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.com_warning)
							.setMessage(R.string.com_file_existence)
							.setPositiveButton(R.string.com_cover,
									new DialogInterface.OnClickListener() {
	
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// delete the same file
											File file = new File(destFilename.toString());
	
											boolean tf = file.delete();
											if (!tf) {
												Log.e("HOMEPAGE","onOptionsItemSelected.file delete is failrue");
											}
											CommonStatic.CopyFile(
													sourceFilename.toString(),
													destFilename.toString());
	
										}
									})
							.setNegativeButton(R.string.com_cancel,
									new DialogInterface.OnClickListener() {
	
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
	
											dialog.cancel();
										}
									}).create().show();
	
				}
	
				// Runs right after the first copy attempt, before any answer to the overwrite
				// dialog.
				fileScanManager.reFlashFileScanViewByPart();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The group id tells which list's menu was used. History and hobby items act on
		// itemSelectPosition, and file-scan items act on filename; both are captured by the
		// long-click listeners.
		if (item.getGroupId() == DISPLAY_TYPE_HISTORY) {

			if (item.getItemId() == 0) {
				if (itemSelectPosition < 0)
					Log.e("HOMEPAGE","onContextItemSelected.itemSelectPosition : < 0");

				historyManager.delHistoryByOne(itemSelectPosition);
				historyManager.reflashHistoryView(tvHPEmpty);
				
			} else if (item.getItemId() == 1) {
				objs = historyManager.getObjectByPosition(itemSelectPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.com_preferences))
						.setMessage(
								getString(R.string.com_filename)
										+ objs[1].toString()
										+ "\n"
										+ getString(R.string.com_createtime)
										+ objs[2].toString())
						.setCancelable(true)
						.setPositiveButton(R.string.com_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.cancel();
									}
								}).create().show();
			}

		} else if (1 == item.getGroupId()) {
			// The file-scan items all act on the path captured in filename.
			final File file = new File(filename.toString());
			final String fileName = file.getName();
			final String filePath = file.getPath();
			if (item.getItemId() == FILESCAN_COPY) {
				// Copy only records the source path and enables paste; the file is written when
				// paste is chosen.
				CommonStatic.clearStringBuffer(sourceFilename);
				sourceFilename.append(filename);
				Log.v("--sourceFilename", sourceFilename.toString());
				isCopy = 1;
			} else if (FILESCAN_DELETE == item.getItemId()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.com_warning))
						.setMessage(R.string.com_confirm_delete)
						.setCancelable(true)
						.setPositiveButton(R.string.com_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The delete result is not checked; the list is refreshed
										// either way.
										file.delete();
										fileScanManager
												.reFlashFileScanViewByPart();
									}
								})
						.setNegativeButton(R.string.com_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.cancel();
									}
								}).create().show();

			} else if (FILESCAN_SEND == item.getItemId()) {
				// Shares the file through a chooser with ACTION_SEND, type application/pdf, and
				// the file name as the subject.
				Intent mail_intent = new Intent(android.content.Intent.ACTION_SEND);
				mail_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
				mail_intent.setType("application/pdf");
				mail_intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
				mail_intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_by_zaltero));
				startActivity(Intent.createChooser(mail_intent,getString(R.string.choose_title)));
			} else if (FILESCAN_PREFERECNES == item.getItemId()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The time shown is file.lastModified(), formatted on a 12-hour clock with AM/PM.
				builder.setTitle(file.getPath())
						.setMessage(
								getString(R.string.com_filename)
										+ file.getName()
										+ "\n"
										+ getString(R.string.com_size)
										+ CommonStatic.GetFileSizeString(file
												.getPath())
										+ "\n"
										+ getString(R.string.com_createtime)
										+ DateFormat.format(
												"yyyy/MM/dd hh:mm:ss aa",
												file.lastModified()).toString())
						.setCancelable(true)
						.setPositiveButton(R.string.com_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).create().show();

			}
		} else if (2 == item.getGroupId()) {
			if (item.getItemId() == 0) {

				if (itemSelectPosition < 0)
					Log.e("HOMEPAGE","onContextItemSelected.itemSelectPosition : < 0");
				// The file name is read before the hobby row is deleted, because after deletion
				// the position no longer points at that record.
				delFilenameByOne = hobbyManager.getFilenameByPosition(itemSelectPosition);
				Log.v("delFilenameByOne", delFilenameByOne);
				
				// Only when history holds the same file (index 0 or more) is that history entry's
				// image changed.
				delFilenameByOneId = historyManager.getPositionByFilename(delFilenameByOne);
				Log.v("delFilenameByOneId", String.valueOf(delFilenameByOneId));
				
				// only update the history image when the history has a record of the file
				if(delFilenameByOneId >= 0)
				{
					historyManager.chanageAfterImage(delFilenameByOneId);
				}
				hobbyManager.delhobbyByOne(itemSelectPosition);
				hobbyManager.reflashhobbyView(tvHPEmpty);

				
			} else if (item.getItemId() == 1) {
				objs = hobbyManager.getObjectByPosition(itemSelectPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.com_preferences))
						.setMessage(
								getString(R.string.com_filename)
										+ objs[1].toString()
										+ "\n"
										+ getString(R.string.com_createtime)
										+ objs[2].toString())
						.setCancelable(true)
						.setPositiveButton(R.string.com_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.cancel();
									}
								}).create().show();
			}

		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flage = false;

		int isTop = 0;

		// Only a first, non-repeated Back press in the file-scan tab asks the browser to go up a
		// folder, and the list is refreshed either way.
		if (displayType == DISPLAY_TYPE_FILESCAN) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {

				isTop = fileScanManager.getParents();
				fileScanManager.reFlashFileScanViewByPart();
			}
		}

		// A positive result from getParents consumes the key; otherwise super handles it, and its
		// default Back handling closes the activity.
		if (isTop > 0)
			flage = true;

		if (!flage) {
			// not moved up a folder, so let the system handle the key
			flage = super.onKeyDown(keyCode, event);

		}

		return flage;
	}

}
