/*
 * Shows a browsable list of files under external storage and keeps a per-account bookshelf of
 * chosen files in the Book_INF table. Tapping a folder row reloads the list for that path. Tapping
 * a file adds it to the shelf if it is missing and opens it through the plug-in tool, and each row
 * checkbox adds or removes one shelf record. The scan button switches between the folder listing
 * and a background scan of the shown folder, whose result reaches the main thread through
 * myHandler. The shown path label, mWifiSharePath, mFileScanEntities and mIsDirMode are read and
 * written by all these paths.
 */
package com.Zaltero.bookmarket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zaltero.bookmarket.WIFI.WIFITransFileActivity;
import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate fills in the mInflater, mScrollView, mChildren and mActivityState fields, which are
 * used here but not declared in this class, so that the screen sits beside a slide-out menu.
 */
public class LocalBookTransActivity extends ScrollDemoActivity {
	private View mLocalTransView;
	private Button mPersonCenter;
	private Button mBookMarketSquare;
	private Button mFileScan;
	private Button mBookWifi;
	private TextView mFileDirPath;
	private ListView mFileScanList;
	/**
	 * Holds the current rows. Each reload replaces the list rather than editing it. It may be null
	 * when the scan manager returns null, and the adapter then shows no rows.
	 */
	private List<FileEntity> mFileScanEntities;
	
	private FileScanAdapter mFileScanAdapter;
	
	private LoadingProgressDialog mScanProgress;
	
	/**
	 * True while the list shows one folder's contents. It becomes false when the scan button
	 * starts a scan, and stays false until the button is pressed again or NO_FILE arrives. getView
	 * and the row click listener read it to decide whether position 0 is the go-back row.
	 */
	private boolean mIsDirMode = true;
	private BookMarketPlugInTool mBookMarketPlugInTool;
	private ToastUtil toastUtill;
	
	/**
	 * Public static, so it can be read without an instance: the folder shown, which the Wi-Fi
	 * transfer shares.
	 */
	public static String mWifiSharePath;
	/**
	 * Message codes from ScanThread: LOADING_DONE when the scan found at least one entry, NO_FILE
	 * otherwise.
	 */
	private static final int LOADING_DONE = 1;
	private static final int NO_FILE = 2;
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// After onDestroy the toast helper is gone and the window is no longer usable.
			if(toastUtill == null){
				return;
			}
			// ScanThread stores a non-empty result in mFileScanEntities before it sends this
			// message, so the new adapter shows the scan rows. The button label changes so that
			// the next press returns to the folder listing.
			if(msg.what == LOADING_DONE){
				if(mFileScanEntities == null){
					toastUtill.showToast(R.string.bm_wifi_nosdcard);
				}
				mScanProgress.dismiss();
				mFileScan.setText(R.string.bm_localbook_dir);
				mFileScanAdapter = new FileScanAdapter(mFileScanEntities, LocalBookTransActivity.this);
				mFileScanList.setAdapter(mFileScanAdapter);
			}else{
				// NO_FILE leaves the current list and button label as they were, so directory mode
				// stays; only the progress dialog and a toast change.
				mIsDirMode = true;
				mScanProgress.dismiss();
				toastUtill.showToast(R.string.bm_nofile_found);
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivityState  = 16;
		mLocalTransView = mInflater.inflate(R.layout.localbook_trans, null);
		
		initViews();
		bindViewClickListener();
		// The scroll view gets two children, a transparent placeholder on the left and this
		// screen, with mPersonCenter as the button that slides the menu open.
		View leftView = new View(this); 
    	leftView.setBackgroundColor(Color.TRANSPARENT);
    	mChildren = new View[] {leftView, mLocalTransView};
    	mScrollView.initViews(mChildren, new SizeCallBackForMenu(mPersonCenter), mFileScanList);
		mScrollView.setMenuBtn(mPersonCenter);
		
		// The listing starts at the external storage root. initViews must already have run,
		// because getFileEntities shows a toast through toastUtill when the listing comes back
		// null.
		mFileScanEntities = new ArrayList<FileEntity>();
		String rootDir = Environment.getExternalStorageDirectory().getPath();
		getFileEntities(rootDir);
		mWifiSharePath = rootDir;
	    mFileDirPath.setText(rootDir);
	    mFileScanAdapter = new FileScanAdapter(mFileScanEntities, LocalBookTransActivity.this);
		mFileScanList.setAdapter(mFileScanAdapter);
	}
	
	private void initViews(){
		mPersonCenter = (Button)mLocalTransView.findViewById(R.id.bm_local_person);
		mBookMarketSquare = (Button)mLocalTransView.findViewById(R.id.bm_local_booksquare);
		mFileScan = (Button)mLocalTransView.findViewById(R.id.localFileScan);
		mBookWifi = (Button)mLocalTransView.findViewById(R.id.localWIFI);
		mFileDirPath = (TextView)mLocalTransView.findViewById(R.id.localFileDir);
		mFileScanList = (ListView)mLocalTransView.findViewById(R.id.localScanList);
		mFileScanList.setDivider(null);
		mScanProgress = new LoadingProgressDialog(this);
		toastUtill = new ToastUtil(this);
		mBookMarketPlugInTool = new BookMarketPlugInTool(this);
	}
	
	private void bindViewClickListener(){
		// A single listener class serves all four buttons and branches on the view id.
		mPersonCenter.setOnClickListener(new LocalBookOnClickListener());
		mBookMarketSquare.setOnClickListener(new LocalBookOnClickListener());
		mFileScan.setOnClickListener(new LocalBookOnClickListener());
		mBookWifi.setOnClickListener(new LocalBookOnClickListener());
	}
	
	private class LocalBookOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int viewID = v.getId();
			Intent intent = new Intent();
			switch (viewID) {
			case R.id.bm_local_person:
				mScrollView.clickMenuBtn();
				break;
			case R.id.bm_local_booksquare:
				bookMarketClickListener(LocalBookTransActivity.this);
				break;
			case R.id.localFileScan:
				// The displayed path is the folder to scan or to reload. A scan does not change
				// it, so leaving scan mode reloads the same folder.
				String scanDirPath = mFileDirPath.getText().toString();		
				// From folder mode, the flag flips to scan mode first, the progress dialog shows,
				// and the scan runs off the main thread. The handler then dismisses the dialog and
				// either shows the results or resets mIsDirMode.
				if(mIsDirMode){
					mIsDirMode = false;
					mScanProgress.setTitle(null);
					mScanProgress.setMessage(getResources().getString(R.string.bm_please_wait));
					mScanProgress.show();
					new ScanThread(scanDirPath).start();
				}else{
					// From scan mode, the folder listing reloads on the main thread and the button
					// is relabelled for the next scan. A null listing here shows no toast, because
					// this path does not go through getFileEntities.
					mIsDirMode = true;
					
					mFileScanEntities = BookFileScanManager.getScanFiles(scanDirPath);
					mFileScan.setText(R.string.bm_localbook_scan);
					mFileScanAdapter = new FileScanAdapter(mFileScanEntities, LocalBookTransActivity.this);
					mFileScanList.setAdapter(mFileScanAdapter);
				}
				break;
			case R.id.localWIFI:
				intent.setClass(LocalBookTransActivity.this, WIFITransFileActivity.class);
				startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * Renders the list reference it was given. Every reload builds a new adapter rather than
	 * changing this one, and the row layout follows the outer mIsDirMode and the scan manager's
	 * root flag at draw time.
	 */
	private class FileScanAdapter extends BaseAdapter{
		private List<FileEntity> mScanBooks;
		private Context mContext;
		public FileScanAdapter(List<FileEntity> fileScanEntities, Context context) {
			mScanBooks = fileScanEntities;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mScanBooks == null ? 0 : mScanBooks.size();
		}

		@Override
		public Object getItem(int position) {
			return mScanBooks == null ? null : mScanBooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated rows cache their child views in a ViewHolder tag, and recycled rows reuse
			// it. Every visibility and text below has to be set on each call, because a recycled
			// row still carries the previous row's state.
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.localbook_trans_listitem, null);
				holder = new ViewHolder();
				holder.mFileName = (TextView)convertView.findViewById(R.id.fileName);
				holder.mFileType = (TextView)convertView.findViewById(R.id.fileType);
				holder.mFileSize = (TextView)convertView.findViewById(R.id.fileSize);
				holder.mFileChecked = (CheckBox)convertView.findViewById(R.id.localbook_Check);
				holder.mFileDirBtn = (Button)convertView.findViewById(R.id.localDirBtn);
				holder.mLocalTransItemLayout = (RelativeLayout)convertView.findViewById(R.id.localTransItem);
				holder.mLocalGoBack = (TextView)convertView.findViewById(R.id.localGoBack);
				holder.mImageView = (ImageView) convertView.findViewById(R.id.local_bookIcon);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			FileEntity fileInfo = mScanBooks.get(position);
			
			String bookType = fileInfo.getmFileType();
			
			// A null or empty type marks a folder. Types are matched case-insensitively, and any
			// other type sets no background, so the view keeps the one it had.
			if(bookType==null || "".equals(bookType)){
				holder.mImageView.setBackgroundResource(R.drawable.folder_image);
			}else{
				if("pdf".equalsIgnoreCase(bookType) || "txt".equalsIgnoreCase(bookType)){
					holder.mImageView.setBackgroundResource(R.drawable.bm_book);
				}else if ("epub".equalsIgnoreCase(bookType)){
					holder.mImageView.setBackgroundResource(R.drawable.bm_periodicals);
				}else if ("mp3".equalsIgnoreCase(bookType)){
					holder.mImageView.setBackgroundResource(R.drawable.bm_music);
				}else if ("mp4".equalsIgnoreCase(bookType)){
					holder.mImageView.setBackgroundResource(R.drawable.bm_video);
				}
			}
			
			// In folder mode below the root, position 0 is the go-back entry: the normal row
			// content is hidden and only the go-back text shows. At the root, and in scan mode,
			// position 0 is an ordinary row.
			if(mIsDirMode){
				if(position == 0){
					if(BookFileScanManager.mIsRoot){
						holder.mLocalTransItemLayout.setVisibility(View.VISIBLE);
						holder.mLocalGoBack.setVisibility(View.GONE);
						holder.mFileDirBtn.setVisibility(View.VISIBLE);
					}else{
						holder.mLocalTransItemLayout.setVisibility(View.GONE);
						holder.mLocalGoBack.setVisibility(View.VISIBLE);
						holder.mFileDirBtn.setVisibility(View.GONE);
					}
				}else{
					holder.mLocalTransItemLayout.setVisibility(View.VISIBLE);
					holder.mLocalGoBack.setVisibility(View.GONE);
					holder.mFileDirBtn.setVisibility(View.VISIBLE);
				}
			}else{
				holder.mLocalTransItemLayout.setVisibility(View.VISIBLE);
				holder.mLocalGoBack.setVisibility(View.GONE);
			}
			// Names longer than 13 characters are cut to the first 13 plus "...", so a
			// 20-character name is shown as 16 characters. A null name passes through unchanged.
			String FileName = fileInfo.getmFileName();
			
			if(FileName != null)
			{
				if(FileName.length() > 13)
				{
					FileName = fileInfo.getmFileName().substring(0, 13) + "...";
				}
			}
			
			holder.mFileName.setText(FileName);
			if(fileInfo.ismIsFile()){
				long fileSize = fileInfo.getmFileSize();
				String fileSizeStr = BookMarketCommonTool.GetFileSizeString(fileSize);
				holder.mFileSize.setText(fileSizeStr);
				holder.mFileType.setText(fileInfo.getmFileType());
				holder.mFileChecked.setVisibility(View.VISIBLE);
				holder.mFileDirBtn.setVisibility(View.GONE);
				// The listener for this row's entity is attached before setChecked, so a state
				// change made while rebinding a recycled row runs it with this entity. The checked
				// state comes from the database, so a change to checked finds the record already
				// present and inserts nothing.
				holder.mFileChecked.setOnCheckedChangeListener(new ListItemCheckClickListener(fileInfo));
				
				if(getFileFromBookShelf(fileInfo)){
					holder.mFileChecked.setChecked(true);
				}else{
					holder.mFileChecked.setChecked(false);
				}
			}else{
				// Folder rows show the entity's file count in the size field and hide the
				// checkbox.
				holder.mFileSize.setText(fileInfo.getmFileNum()+"");
				holder.mFileType.setText(R.string.bm_localbook_dir);
				holder.mFileChecked.setVisibility(View.GONE);
				// Position 0 is skipped so that the go-back row keeps its folder button hidden.
				if(position != 0){
					holder.mFileDirBtn.setVisibility(View.VISIBLE);
				}
			}
			// Each bind creates a new click listener holding this row's entity and position, so a
			// recycled view acts on the row it now shows.
			convertView.setOnClickListener(new ConvertViewClickListener(fileInfo, position));
			// Backgrounds alternate by position: rows 0, 2 and 4 are white, rows 1, 3 and 5 are
			// black.
			if(position%2==0){
				convertView.setBackgroundResource(R.drawable.listitem_white);
			}else{
				convertView.setBackgroundResource(R.drawable.listitem_black);
			}
			return convertView;
		}
	}
	
	/**
	 * Checking adds a shelf record for the current account only if none exists, and unchecking
	 * deletes the record for this path and account. A toast appears only when the database call
	 * reports success.
	 */
	private class ListItemCheckClickListener implements CompoundButton.OnCheckedChangeListener{
		private FileEntity checkedEntity;
		public ListItemCheckClickListener(FileEntity checkedEntity) {
			this.checkedEntity = checkedEntity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked){
				boolean isInserted = getFileFromBookShelf(checkedEntity);
				if(!isInserted){
					boolean success = insertFileToBookShelf(checkedEntity);
					if(success){
						toastUtill.showToast(R.string.bm_addtobookshelf);
					}
				}
			}else{
				boolean success = deleteFileFromBookShelf(checkedEntity);
				if(success){
					toastUtill.showToast(R.string.bm_deletefrombookshelf);
				}
			}
			
		}
	}
	
	private class ViewHolder{
		private TextView mFileName;
		private TextView mFileType;
		private TextView mFileSize;
		private CheckBox mFileChecked;
		private Button   mFileDirBtn;
		private TextView mLocalGoBack;
		private RelativeLayout mLocalTransItemLayout;
		private ImageView mImageView;
	}
	
	private class ConvertViewClickListener implements View.OnClickListener{
		private FileEntity clickedEntity;
		private int  position;
		public ConvertViewClickListener(FileEntity clickedEntity, int position) {
			this.clickedEntity = clickedEntity;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// The parent is the text before the last '/' of this entry's path, so
			// "/sdcard/Books/Novel" gives "/sdcard/Books". The shown path and mWifiSharePath both
			// move to the parent before the list is reloaded.
			if(mIsDirMode && position == 0 && !BookFileScanManager.mIsRoot){//返回上一层
				String filePath = clickedEntity.getmFilePath();
				int parentEnd = filePath.lastIndexOf('/');
				String parentDir = filePath.substring(0, parentEnd);
				mWifiSharePath = parentDir;
				mFileDirPath.setText(parentDir);
				getFileEntities(parentDir);
				mFileScanAdapter = new FileScanAdapter(mFileScanEntities, LocalBookTransActivity.this);
				mFileScanList.setAdapter(mFileScanAdapter);
			}else{
				FileEntity fileInfo = clickedEntity;
				if(fileInfo.ismIsFile()){//点击文件：加入书架并打开
					boolean isInserted = getFileFromBookShelf(fileInfo);
					if(isInserted){
						openSelectedFile(fileInfo);
					}else{
						// After the insert, notifyDataSetChanged redraws the rows so that this
						// file's checkbox shows the new record before the file opens.
						insertFileToBookShelf(fileInfo);
						if(mFileScanAdapter != null){
							mFileScanAdapter.notifyDataSetChanged();
						}
						openSelectedFile(fileInfo);
					}
				}else{
					String fileName = fileInfo.getmFileName();
					// Opening a folder appends its name to the shown path: "/sdcard" + "/" +
					// "Books" gives "/sdcard/Books". That result becomes the new shown path, share
					// path and listing.
					String scanPath = mFileDirPath.getText() + File.separator + fileName;
					mWifiSharePath = scanPath;
					mFileDirPath.setText(scanPath);
					getFileEntities(scanPath);
					mFileScanAdapter = new FileScanAdapter(mFileScanEntities, LocalBookTransActivity.this);
					mFileScanList.setAdapter(mFileScanAdapter);
				}
			}
			
		}
	} 
	
	/**
	 * Replaces mFileScanEntities with the listing for the path. A null result stays null, so the
	 * adapter shows no rows, and a toast is shown. Callers build the new adapter themselves.
	 */
	private void getFileEntities(String parentDirPath){
		mFileScanEntities = BookFileScanManager.getScanFiles(parentDirPath);
		if(mFileScanEntities == null){
			toastUtill.showToast(R.string.bm_wifi_nosdcard);
		}
	}
	
	/**
	 * 插入文件选择记录
	 * @param selectFile
	 */
	private boolean insertFileToBookShelf(FileEntity selectFile){
		// Opens a helper for this single insert and closes it afterwards. Every value is stored as
		// text: the current account id, name, type, size, full path (the key that lookups and
		// deletes match on) and the current time in milliseconds.
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
		dbHelper.open();
		BookMarketCommonTool commonTool = new BookMarketCommonTool(this);
		int accountId = commonTool.mFindAccountId();
		String fileName = selectFile.getmFileName();
		String fileType = selectFile.getmFileType();
		long fileSize = selectFile.getmFileSize();
		String filePath = selectFile.getmFilePath();
		String[] fields = new String[]{"Account_id", "Book_Name", 
				"Book_Type", "Book_Size", "Book_Address", "Book_CreateTime"};
		String[] data = new String[]{accountId+"", fileName, fileType, fileSize+"", filePath, System.currentTimeMillis()+""};
		boolean success = dbHelper.insertData("Book_INF", fields, data);
		dbHelper.close();
		return success;
	}
	
	/**
	 * 删除文件选择记录
	 * @param selectFile
	 */
	private boolean deleteFileFromBookShelf(FileEntity selectFile){
		// Removes only the current account's record for this path, using the same keys as
		// getFileFromBookShelf.
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
		dbHelper.open();
		BookMarketCommonTool commonTool = new BookMarketCommonTool(this);
		int accountId = commonTool.mFindAccountId();
		String filePath = selectFile.getmFilePath();
		String[] whereArgs = new String[]{filePath, accountId+""};
		boolean success = dbHelper.deleteEachData("Book_INF", 
				"Book_Address = ? and Account_id = ?", whereArgs);
		dbHelper.close();
		return success;
	}
	
	/**
	 * Runs after a missing file's record is deleted and takes that file's parent folder, so
	 * "/sdcard/Books/a.txt" gives "/sdcard/Books". It toggles mode like the scan button. In folder
	 * mode it starts a background scan of that folder. Otherwise it returns to folder mode and
	 * lists the folder, updating the shown path and share path.
	 */
	private void refreshView(String filePath){
		//记录的文件不存在的情况下，去掉记录，并刷新整个界面
		int parentDirEnd = filePath.lastIndexOf('/');
		String scanDirPath = filePath.substring(0, parentDirEnd);
		if(mIsDirMode){
			mIsDirMode = false;
			mScanProgress.setTitle(null);
			mScanProgress.setMessage(getResources().getString(R.string.bm_please_wait));
			mScanProgress.show();
			new ScanThread(scanDirPath).start();
		}else{
			mIsDirMode = true;
			mWifiSharePath = scanDirPath;
			mFileDirPath.setText(scanDirPath);
			
			mFileScanEntities = BookFileScanManager.getScanFiles(scanDirPath);
			mFileScan.setText(R.string.bm_localbook_scan);
			mFileScanAdapter = new FileScanAdapter(mFileScanEntities, LocalBookTransActivity.this);
			mFileScanList.setAdapter(mFileScanAdapter);
		}
	}
	
	private class ScanThread extends Thread{
		private String mScanDirPath;
		public ScanThread(String scanDirPath){
			mScanDirPath = scanDirPath;
		}
		@Override
		public void run() {
			// Runs off the main thread. A non-empty result is written to mFileScanEntities before
			// the message is sent. A null or empty result leaves the field untouched and sends
			// NO_FILE. The handler does all UI work.
			List<FileEntity> scanFiles = BookFileScanManager.getDirFiles(this.mScanDirPath);
			Message msg = new Message();
			if(scanFiles != null && scanFiles.size() > 0){
				mFileScanEntities = scanFiles;
				msg.what = LOADING_DONE;
			}else{
				msg.what = NO_FILE;
			}
			myHandler.sendMessage(msg);
		}
	}
	
	private void openSelectedFile(FileEntity selectFile) {
	   // One helper serves the Read_Index lookup and is closed at the end of this method.
	   final BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
	   dbHelper.open();
	   final String filePath = selectFile.getmFilePath();
	   File bookFile = new File(filePath);
       // A missing file gets a dialog. OK deletes every Book_INF row with this path for any
       // account, then rebuilds the list through refreshView. Cancel only dismisses the dialog.
       if(!bookFile.exists()) {
    	//即刻打开不存在的异常处理
		   AlertDialog alertDialog_NoBook = new AlertDialog.Builder(this)
	  	  .setTitle(R.string.bm_openbookerror).setMessage(R.string.bm_deletebookdbdata)
		  .setPositiveButton(R.string.bm_ok, new android.content.DialogInterface.OnClickListener(){
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			   //点击确认按钮，删除数据记录
		    	String whereClause = " Book_Address = ? ";
		    	String[] whereArgs = new String[]{filePath+""};
				dbHelper.deleteEachData("Book_INF", whereClause, whereArgs);
				//调用刷新整个UI的Mehtod
				refreshView(filePath);
			   
		    }
		  }).setNegativeButton(R.string.bm_cancle,  new android.content.DialogInterface.OnClickListener(){
		    //点击取消按钮，关闭窗口
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
	        }}).create();
	       //Dialog窗口实现
	       Window window_NoBook= alertDialog_NoBook.getWindow();
	       WindowManager.LayoutParams lp_NoBook = window_NoBook.getAttributes();
	       window_NoBook.setAttributes(lp_NoBook);
	       alertDialog_NoBook.show();
		}
		else
		{
		    String[] columns = new String[] {"Read_Index"};
			// The Read_Index of the first row matching the path, or 0 when there is none, is the
			// saved position passed to the mp4, txt, epub and pdf openers. The mp3 opener does not
			// receive it.
			Cursor cursor = dbHelper.fetchNiceData("Book_INF", columns, "Book_Address = ?", new String[]{filePath}, null, null, null);
			int readPageIndex = 0;
			
			if(cursor.moveToNext()) {
				readPageIndex = cursor.getInt(0);
			}
			cursor.close();
			
			//搜索sharepreference
	        SharedPreferences mSharedPreferences = this.getSharedPreferences("xhrd_sharepre", MODE_PRIVATE); 
			// The type comes from a case-sensitive suffix of the path, with no dot required. Each
			// check is independent, and a path matching none opens nothing. Support flags in
			// xhrd_sharepre default to false, and a false flag opens the plug-in detail screen for
			// that type instead.
			if(filePath.endsWith("mp3")) {
				
				//搜索MP3 文件的支持情况
				 boolean mIsMP3Support = mSharedPreferences.getBoolean("isMP3supported", false); 	
				 if(mIsMP3Support) {
					 mBookMarketPlugInTool.mOpenMP3File(filePath, null);
				 }
				 else {
				    //跳转到插件详情Activity					 
					mGotoPlugInActivity("mp3"); 	 
				}
			}
			if(filePath.endsWith("mp4")) {
					 
				 //搜索文件中的MP4的支持情况
				 boolean mIsMP4Support = mSharedPreferences.getBoolean("isMP4supported", false); 	
				 if(mIsMP4Support) {
					 mBookMarketPlugInTool.mOpenMP4File(filePath, null, readPageIndex);
				 }
				 else {
					 mGotoPlugInActivity("mp4");
				}	  
			}
			if(filePath.endsWith("txt")) {
				 
				 //搜索文件中的TXT的支持情况
				 boolean mIsTXTSupport = mSharedPreferences.getBoolean("isTXTsupported", false); 	
				 if(mIsTXTSupport) {
					 mBookMarketPlugInTool.mOpenTXTFile(filePath, null, readPageIndex);
				 }
				 else {
				    //跳转到插件详情Activity
					 mGotoPlugInActivity("txt");  
				}
		    }
			if(filePath.endsWith("epub")) {
				 
				 //搜索文件中的EPUB的支持情况
				 boolean mIsEpubSupport = mSharedPreferences.getBoolean("isEPUBsupported", false); 	
				 if(mIsEpubSupport) {
					 mBookMarketPlugInTool.mOpenEPUBFile(filePath, null, readPageIndex);
				 }
				 else {
				    //跳转到插件详情Activity
					 mGotoPlugInActivity("epub");  
				}
			}
			if(filePath.endsWith("pdf")) {
				 
				 //搜索文件中的PDF的支持情况
				 boolean mIsPDFSupport = mSharedPreferences.getBoolean("isPDFsupported", false); 	
				 if(mIsPDFSupport) {
					 mBookMarketPlugInTool.mOpenPDFFile(filePath, null, readPageIndex);
				 }
				 else {
				    //跳转到插件详情Activity
					 mGotoPlugInActivity("pdf");  
				}
			}	
		}
	   dbHelper.close();
	}

	private void mGotoPlugInActivity(String whichUnSupported) {
		// Passes the unsupported type, for example "pdf", as the typename extra.
		Intent intent = new Intent(LocalBookTransActivity.this, BookMarketPlugInDetailActivity.class);
		intent.putExtra("typename", whichUnSupported);
		startActivity(intent);
	}
	
	/**
	 * 判断是否已有该记录，存在则返回true，否则false
	 * @param selectFile
	 * @return
	 */
	private boolean getFileFromBookShelf(FileEntity selectFile){
		// A null entity counts as not on the shelf. Otherwise a record exists when at least one
		// row matches both the path and the current account id. The cursor and helper are closed
		// on both branches.
		if(selectFile == null){
			return false;
		}
		String filePath = selectFile.getmFilePath();
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
		dbHelper.open();
		BookMarketCommonTool commonTool = new BookMarketCommonTool(this);
		int accountId = commonTool.mFindAccountId();
		String[] columns = new String[]{"Book_Name"};
		Cursor reCursor = dbHelper.fetchNiceData("Book_INF", columns, 
				"Book_Address = ? and Account_id = ?", 
				new String[]{filePath, accountId+""}, null, null, null);
		int recordCount = reCursor.getCount();
		if(recordCount > 0){
			reCursor.close();
			dbHelper.close();
			return true;
		}else{
			reCursor.close();
			dbHelper.close();
			return false;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any toast and clears toastUtill. myHandler checks that field, so a scan that
		// finishes after destroy changes nothing.
		if(toastUtill != null){
			toastUtill.cancelToast();
			toastUtill = null;
		}
	}
	
}
