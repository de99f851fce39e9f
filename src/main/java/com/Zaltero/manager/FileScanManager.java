/*
 * Lists a folder's subfolders and PDF files for a ListView and lets the user move through the
 * folder tree. getNewFileList copies the target path into the shared curFolder buffer and rebuilds
 * fileNameList as an optional ".." entry, then directories, then PDFs. It sorts each group with
 * compareString and notifies the adapter. Item clicks and getParents change curFolder and call
 * getNewFileList again, and getView draws rows from fileNameList by position. One instance is
 * shared through getFileScanManager, and curFolder is the very buffer the first caller passed in,
 * so navigation also changes that caller's buffer.
 */
package com.Zaltero.manager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.common.CommonStatic;
import com.weibo.android.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class FileScanManager {
	private final static String UPFOLDER = "..";
	private final static String FILE_TYPE = ".pdf";
	private static StringBuffer curFolder = new StringBuffer();
	private static FileScanManager fileScanManager;
	private Context context;
	/**
	 * Scratch buffer shared by getView, the click handler and getFilenameByPosition.
	 */
	private StringBuffer filename;
	private LayoutInflater inflater;
	private int itemLayoutId;
	private int[] itemLayouts;
	private int drawPDF;
	private int drawDirectory;
	private int drawUpDirectory;
	// 标记目录与文件的分界点
	private int split;
	private ArrayList<String> fileNameList;
	private File curFile;

	private StringBuffer temp = new StringBuffer();
	/**
	 * Orders names with Chinese-locale collation rules.
	 */
	private Comparator cmp = Collator.getInstance(Locale.CHINA);
	private final static String ETC = "...";
	/**
	 * Longer names are cut in getView.
	 */
	private static final int MAX_FILENAME_LEN = 15;
    
	/**
	 * fileScanAdapter is a field initializer, so it already exists when getNewFileList notifies it
	 * from this constructor.
	 */
	private FileScanManager(Context mContext,StringBuffer mCurFolder) {
		context = mContext;
		// 初始化当前所在的目录
		curFolder = mCurFolder;
		fileNameList = new ArrayList<String>();
		// 初始化填充器
		inflater = LayoutInflater.from(mContext);
		filename = new StringBuffer();
		// 刷新数据
		getNewFileList(curFolder);
		itemLayoutId = R.layout.hp_item_filescan;
		itemLayouts = new int[] { R.id.FileScanItem_ImageBefore, R.id.FileScanItem_FileName, R.id.FileScanItem_FileSize };
		drawPDF = R.drawable.default_pdf_draw;
		drawDirectory = R.drawable.folder_image;
		drawUpDirectory = R.drawable.upfolder_image;
	}

	/**
	 * Later calls return the first instance and ignore both arguments.
	 */
	public static FileScanManager getFileScanManager(Context mContext, StringBuffer mCurFolder) {
		if (fileScanManager == null) {
			fileScanManager = new FileScanManager(mContext, mCurFolder);
		}
		return fileScanManager;
	}

	/**
	 * 
	 * 功能： 获取当前目录
	 * 
	 * 参数：无
	 * 
	 * 返回值：StringBuffer
	 */
	public StringBuffer getCurFolder() {
		return curFolder;
	}

	/**
	 * 
	 * 功能： 获取当前目录文件
	 * 
	 * 参数：mSplit 目录插入的起始位置
	 * 
	 * 返回值：无
	 */
	private void getFileListByCurFolder(int mSplit) {
		File file = new File(curFolder.toString());
		if (fileNameList == null) {
			Log.e("FILESCANMANAGER", "getFileListByCurFolder--fileNameList: is null");
			return;
		}
		// listFiles gives null when the path isn't a readable directory; the list then keeps only
		// what was added before this call.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.canRead()) {
					// "report.PDF" gives start 6 and ".PDF" matches ignoring case; a name like
					// ".pdf" gives 0 and is skipped.
					int start = f.getName().lastIndexOf(".");
					if (start > 0 && f.getName().substring(start).equalsIgnoreCase(FILE_TYPE)) {
						fileNameList.add(f.toString());
					}
				} else if (f.isDirectory() && f.canRead()) {
					// Each directory goes in at mSplit, which then rises, so directories keep
					// their listing order ahead of every PDF, which is appended at the end.
					fileNameList.add(mSplit, f.toString());
					mSplit++;
				}
			}
			this.split = mSplit;
		}
	}

	public void getNewFileList(StringBuffer newFolder) {
		if (newFolder == null && "".equalsIgnoreCase(newFolder+"")) {
			Log.e("FILESCANMANAGER", "getNewFileList--newFolder: is null");
			return;
		}
		if (curFolder == null && "".equalsIgnoreCase(curFolder.toString())) {
			Log.e("FILESCANMANAGER", "getNewFileList--curFolder: is null");
			return;
		}
		// StringBuffer.equals compares objects, not text. When both are the same buffer the copy
		// is skipped, since clearing curFolder would also empty newFolder before it is appended.
		if (!curFolder.equals(newFolder)) {
			CommonStatic.clearStringBuffer(curFolder);
			curFolder.append(newFolder);
		}
		Log.v("FILESCANMANAGER", "getNewFileList--curFolder:"+curFolder.toString());
		// 清空内存中的文件名
		fileNameList.clear();
		// 初始化当前文件对象
		curFile = new File(curFolder.toString());
		// The root has no parent, so it gets no ".." entry.
		if ((curFile.getParent() != null)) {
			fileNameList.add(UPFOLDER);
		}
		// Directories are inserted after ".." when it is present.
		getFileListByCurFolder(fileNameList.size());
		quickSort(fileNameList);
		fileScanAdapter.notifyDataSetChanged();

	}
	/**
	 * arg2 is the clicked position. Returns true when the folder changed and false when the entry
	 * isn't a readable directory, leaving the caller to handle it.
	 */
	public boolean isDirOnItemClickCheck(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if ((curFolder == null)) {
			Toast.makeText(context, "It's TOP", Toast.LENGTH_SHORT).show();
		} else {
			CommonStatic.clearStringBuffer(filename);
			filename.append(fileNameList.get(arg2));
			File file = new File(filename.toString());
			// ".." is tested by text first, because new File("..") resolves against the working
			// directory. It strips from the last "/", so "/sdcard/Download" becomes "/sdcard".
			if (UPFOLDER.equalsIgnoreCase(filename.toString())) {
				int start = curFolder.lastIndexOf("/");
				curFolder.replace(start, curFolder.length(), "");
				// Stripping "/sdcard" leaves nothing, so curFolder becomes the root "/".
				if ("".equals(curFolder.toString())) {
					curFolder.append("/");
				}
				getNewFileList(curFolder);
				reFlashFileAdapterByNotify();
			} else if (file.isDirectory() && file.canRead()) {
				CommonStatic.clearStringBuffer(curFolder);
				curFolder.append(filename.toString());
				getNewFileList(curFolder);
				reFlashFileAdapterByNotify();
			} else {
				return false;
			}
		}
		return true;

	}

	/**
	 * Returns -1 at "/" or a dot path; otherwise it loads the parent folder and returns 1, so
	 * "/sdcard/Download" moves to "/sdcard".
	 */
	public int getParents() {
		ZalteroApplication.vf("FileScanManager getParents curFolder ="+curFolder);
		if ("/".equals(curFolder.toString()) || "../".equals(curFolder.toString()) || ".".equals(curFolder.toString()) || "./".equals(curFolder.toString()) || UPFOLDER.equals(curFolder.toString())) {
			return -1;
		}
		else {
			File file = new File(curFolder.toString());
			String path = file.getParent();
			// A new buffer, so getNewFileList copies the path into curFolder.
			getNewFileList(new StringBuffer(path));
			return 1;
		}
	}

	/**
	 * Returns the shared filename buffer, which the next getView or click overwrites; callers that
	 * keep the name must copy it.
	 */
	public StringBuffer getFilenameByPosition(int position) {
		CommonStatic.clearStringBuffer(filename);
		filename.append(fileNameList.get(position));
		return filename;//不应该是curFolder

	}

	FileScanAdapter fileScanAdapter = new FileScanAdapter();
	private class FileManager {
		ImageView imageView;
		TextView FileName;
		TextView FileSize;
	}

	/**
	 * 内部类fileScanAdapter
	 */
	public class FileScanAdapter extends BaseAdapter {
		/**
		 * Index of the extension dot, reused for each row's truncation.
		 */
		private int end = 0;
		@Override
		public int getCount() {
			return fileNameList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileNameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileManager fileManagerHolder = null;
			if (convertView == null) {
				fileManagerHolder = new FileManager();
				convertView = inflater.inflate(itemLayoutId, null);
				fileManagerHolder.imageView = (ImageView) convertView.findViewById(itemLayouts[0]);
				fileManagerHolder.FileName = (TextView) convertView.findViewById(itemLayouts[1]);
				fileManagerHolder.FileSize = (TextView) convertView.findViewById(itemLayouts[2]);
				convertView.setTag(fileManagerHolder);
			} else {
				fileManagerHolder = (FileManager) convertView.getTag();
			}
			// Overwrites the shared curFile field for each row drawn.
			curFile = new File(fileNameList.get(position));
			String m_filepath = curFile.getPath();
			//进行文件名的截取操作
			CommonStatic.clearStringBuffer(filename);
			filename.append(curFile.getName());
			// "AVeryLongDocumentName.pdf" has its dot at 21, so characters 15 to 21 become "...",
			// giving "AVeryLongDocume....pdf". A name without a dot, or with one only in front, is
			// cut at 15 the same way.
			if (MAX_FILENAME_LEN < filename.length()) {
				end = filename.lastIndexOf(".");
				if (end <= 0) {
					end = filename.length();
				}
				if (MAX_FILENAME_LEN < end) {//后缀前的部分过长
					filename.replace(MAX_FILENAME_LEN, end, ETC);
				}
			}
			// 设置TextView和ImageView
			if (curFile.isFile()) {
				// PDF rows show the size from CommonStatic.GetFileSizeString.
				fileManagerHolder.imageView.setImageResource(drawPDF);
				fileManagerHolder.FileName.setText(filename);
				fileManagerHolder.FileSize.setText(CommonStatic.GetFileSizeString(m_filepath));
			} else if (curFile.isDirectory() && UPFOLDER.equalsIgnoreCase(filename.toString())) {
				fileManagerHolder.imageView.setImageResource(drawUpDirectory);
				fileManagerHolder.FileName.setText(filename);
				fileManagerHolder.FileSize.setText(null);
			} else {
				fileManagerHolder.imageView.setImageResource(drawDirectory);
				fileManagerHolder.FileName.setText(filename);
				fileManagerHolder.FileSize.setText(null);
			}
			return convertView;
		}
		
	}

	public void reFlashFileAdapterByNotify() {
		fileScanAdapter.notifyDataSetChanged();
	}

	/**
	 * Attaching the adapter makes the ListView redraw every row.
	 */
	public void reFlashFileAdapterByReset(ListView lvFileScan) {
		lvFileScan.setAdapter(fileScanAdapter);
		
	}

	/**
	 * Rescans the current folder; it passes the same buffer, so nothing is copied.
	 */
	public void reFlashFileScanViewByPart() {
		getNewFileList(curFolder);
	}

	/**
	 * fileList takes the entries from first up to split, which are the directories, and dirList
	 * the entries from split on, which are the PDFs. Each is sorted and written back after any
	 * "..".
	 */
	private void quickSort(ArrayList<String> fileNameList) {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> dirList = new ArrayList<String>();
		int N = fileNameList.size();
		// When split exceeds the list size, the order is left as scanned.
		if (split > N) {
			return;
		}
		// 根目录没有“..”项，目录从下标0开始
		int first = (N > 0 && UPFOLDER.equals(fileNameList.get(0))) ? 1 : 0;
		for (int i = first; i < split; i++) {
			fileList.add(fileNameList.get(i));
		}
		for (int i = split; i < fileNameList.size(); i++) {
			dirList.add(fileNameList.get(i));
		}
		// An empty group gives an end of -1, so compareString returns at once.
		compareString(fileList, 0, fileList.size() - 1);
		compareString(dirList, 0, dirList.size() - 1);
		if (first == 1){
			fileNameList.clear();
			fileNameList.add(UPFOLDER);
		}else {
			fileNameList.clear();
		}
		fileNameList.addAll(fileList);
		fileNameList.addAll(dirList);
	}

	/**
	 * Sorts files in place between mStart and mEnd inclusive, using the first entry as pivot. r
	 * moves down past entries greater than the pivot and fills the hole at l; l moves up past
	 * smaller ones and fills the hole at r. The pivot lands at r and each side is sorted
	 * recursively. ["c","a","b"] becomes ["b","a","c"], then ["a","b","c"].
	 */
	private void compareString(ArrayList<String> files, int mStart, int mEnd) {
		if (files == null) {
			return;
		}
		int l, r;
		if (mStart < mEnd) {
			l = mStart;
			r = mEnd;
			// The pivot is copied out because files[l] is overwritten by the first move.
			temp.delete(0, temp.length());
			temp.append(files.get(l));
			while (l < r) {
				while ((l < r) && (cmp.compare(files.get(r), temp.toString()) > 0))
					r--;
				files.set(l, files.get(r).toString());
				while ((l < r) && (cmp.compare(files.get(l), temp.toString()) < 0))
					l++;
				files.set(r, files.get(l).toString());
			}
			files.set(r, temp.toString());
			compareString(files, mStart, r - 1);
			compareString(files, r + 1, mEnd);
		}
	}
}
