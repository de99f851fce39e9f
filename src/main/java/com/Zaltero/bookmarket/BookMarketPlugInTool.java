/*
 * Launches the matching viewer activity for a downloaded PDF, TXT, MP3, MP4 or EPUB file, and
 * records each reading session afterwards. Every open method builds an Intent against the Context
 * given to the constructor. The PDF, TXT, MP3 and MP4 openers cast that Context to Activity, so it
 * must be one. Where a method takes both a path and a real path, the viewer opens the real path
 * when it is present, and the other path is passed along under SOURCE_FILE_PATH. mSaveReadRecord
 * inserts or updates one Book_INF row per file and account and bumps a per-type open counter in
 * shared preferences, and mDeleteTmpFile removes a temporary file by path.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.Zaltero.Mobile.PDF.DocReaderActivity;
import com.talvatro.main.com.multimedia.main.player.AudioPlayerActivity;
import com.talvatro.main.com.multimedia.main.player.VideoPlayerActivity;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;

public final class BookMarketPlugInTool {
	private Context context;
	public static final String PDF_SONAME = "libPDF.so";
	public static final String EPUB_SONAME = "libEPUB.so";
	public static final String TXT_SONAME = "libTXT.so";
	public static final String MP3_SONAME = "libMP3.so";
	public static final String MP4_SONAME = "libMP4.so";
	/**
	 * Shared-preference keys under which mSaveReadRecord keeps how many times each file type has
	 * been opened.
	 */
	public static final String SHAREPRE_PDFOPENTIMES = "pdfopentimes";
	public static final String SHAREPRE_EPUBOPENTIMES = "epubopentimes";
	public static final String SHAREPRE_TXTOPENTIMES = "txtopentimes";
	public static final String SHAREPRE_MP3OPENTIMES = "mp3opentimes";
	public static final String SHAREPRE_MP4OPENTIMES = "mp4opentimes";

	// 捞取插件库文件的URL
	public static final String PDF_URL = "http://downloads.example/download/Plug/libPDFNative.so";
	public static final String EPUB_URL = "";
	public static final String TXT_URL = "";
	public static final String MP3_URL = "";
	public static final String MP4_URL = "";
	public static String soPath = "";
	/**
	 * Extra key that carries the caller's original path to the viewer; it is empty when the viewer
	 * opens that same path itself.
	 */
	public static final String SOURCE_FILE_PATH = "sourceFilePath";

	public BookMarketPlugInTool(Context mContext) {
		this.context = mContext;
	}

	/**
	 * Opens DocReaderActivity on pageIndex with fileName and realFileName passed through
	 * unchanged, and the size and start extras fixed at 0.
	 */
	public void mOpenPDFFile(String Filepath, String realFilePath, int pageIndex) {

		Intent intent = new Intent(context, DocReaderActivity.class);
		intent.putExtra("fileName", Filepath);

		intent.putExtra("realFileName", realFilePath); // 添加传递真实的pdf文件名称

		intent.putExtra("PageIndex", pageIndex);
		intent.putExtra("SizeX", 0);
		intent.putExtra("StartX", 0);
		intent.putExtra("StartY", 0);
		((Activity) context).startActivity(intent);
	}

	/**
	 * Same DocReaderActivity launch as for PDF, but without the size and start extras.
	 */
	public void mOpenTXTFile(String Filepath, String realFilePath, int pageIndex) {
		Intent intent = new Intent(context, DocReaderActivity.class);
		intent.putExtra("fileName", Filepath);

		intent.putExtra("realFileName", realFilePath); // 添加传递真实的txt文件名称

		intent.putExtra("PageIndex", pageIndex);
		((Activity) context).startActivity(intent);
	}

	/**
	 * Opens AudioPlayerActivity with fixed placeholder title, singer and album text. CoUrl gets
	 * realFilePath when it is non-null, else Filepath; when both are null no activity starts.
	 */
	public void mOpenMP3File(String Filepath, String realFilePath) {
		Intent intent = new Intent(context, AudioPlayerActivity.class);
		intent.putExtra("Type", ".mp3");
		intent.putExtra("Name", "歌曲");
		intent.putExtra("Singer", "歌手");
		intent.putExtra("Album", "专辑");
		intent.putExtra("ImageSource", "");

		if (realFilePath == null && Filepath != null) {
			intent.putExtra("CoUrl", Filepath);
			intent.putExtra(SOURCE_FILE_PATH, "");
			((Activity) context).startActivity(intent);
		} else if (realFilePath != null) {
			intent.putExtra("CoUrl", realFilePath);
			intent.putExtra(SOURCE_FILE_PATH, Filepath);
			((Activity) context).startActivity(intent);
		}
	}

	/**
	 * Picks the played path as mOpenMP3File does: realFilePath first, then Filepath with an empty
	 * source path, and nothing starts when both are null.
	 */
	public void mOpenMP4File(String Filepath, String realFilePath, int pageIndex) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("PageIndex", pageIndex);
		if (realFilePath == null && Filepath != null) {
			intent.putExtra("file", Filepath);
			intent.putExtra(SOURCE_FILE_PATH, "");
			((Activity) context).startActivity(intent);
		} else if (realFilePath != null) {
			intent.putExtra("file", realFilePath);
			intent.putExtra(SOURCE_FILE_PATH, Filepath);
			((Activity) context).startActivity(intent);
		}
	}

	/**
	 * Only realFilePath goes through renameTmp2Epub. A null result, from a null path or a failed
	 * rename, falls back to Filepath, and a toast shows when that is null too. Unlike the other
	 * openers, this calls startActivity on the Context without casting it.
	 */
	public void mOpenEPUBFile(String Filepath, String realFilePath,
			int pageIndex) {
		String epubFilePath = renameTmp2Epub(realFilePath);
		Intent intent = new Intent(context, FBReader.class);
		intent.setAction(Intent.ACTION_VIEW);

		if (epubFilePath != null) {
			intent.putExtra("BookPath", epubFilePath);
			intent.putExtra(SOURCE_FILE_PATH, Filepath);
			context.startActivity(intent);
		} else if (Filepath != null) {
			intent.putExtra("BookPath", Filepath);
			intent.putExtra(SOURCE_FILE_PATH, "");
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "文件格式无法读取", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 
	 * 重命名文件
	 * 
	 * @param tmpFileDir 文件绝对路径，包括 .tmp文件
	 * @return 重命名后的.epub文件绝对路径；非.tmp文件原样返回，重命名失败返回null
	 */
	public String renameTmp2Epub(String tmpFileDir) {
		// new File(null) throws NullPointerException, which is caught here; the null check below
		// then sends that case to the else branch, which returns null.
		File oldFile = null;
		try {
			oldFile = new File(tmpFileDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The suffix test ignores case and cuts exactly four characters, e.g. /sd/book.TMP becomes
		// /sd/book.epub.
		if (tmpFileDir != null && tmpFileDir.toLowerCase().endsWith(".tmp")) {
			String renameFile = tmpFileDir.substring(0,
					tmpFileDir.length() - ".tmp".length())
					+ ".epub";
			File newFile = new File(renameFile);
			// renameTo reports failure by returning false rather than throwing, so false maps to a
			// null result for the caller.
			boolean res = oldFile.renameTo(newFile);
			if (res) {
				return renameFile;
			} else {
				return null;
			}
		} else {
			return tmpFileDir;
		}
	}

	/**
	 * Looks up the row for Filepath and the current account. Exactly one match is updated with the
	 * new position, a fresh read time, the stored open count plus one, and TotalReadTime added to
	 * the stored total; otherwise a new row is inserted with open count 1. The open counter for
	 * FileType is then bumped in the xhrd_sharepre preferences.
	 */
	public void mSaveReadRecord(String Filepath, int readIndex, int totalIndex,
			long TotalReadTime, String FileType) {
		long currentTime = System.currentTimeMillis();
		BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(
				context);

		BookMarketDBHelper mBookMarketDBHelper = new BookMarketDBHelper(context);
		// open() must precede every query or write through the helper; close() runs at the end of
		// the method.
		mBookMarketDBHelper.open();
		int AccountId = mBookMarketCommonTool.mFindAccountId();
		String[] fields1 = new String[] { "Read_Index",
				"Total_Index",
				"Book_ReadTime",
				"Book_OpenTime",
				"Book_TotalReadTime" };

		String[] values1 = new String[] { String.valueOf(readIndex),
				String.valueOf(totalIndex), String.valueOf(currentTime) };

		Cursor mCursor = mBookMarketDBHelper.fetchNiceData(
				"Book_INF", new String[] {
						"Book_id",
						"Book_OpenTime",
						"Book_TotalReadTime" },
				" Book_Address = ? and Account_id = ? ",
				new String[] { Filepath, String.valueOf(AccountId) }, null,
				null, null);// 判断是否已经打开过这本书
		if (mCursor.getCount() == 1) {// 打开过
			mCursor.moveToFirst();
			// getInt(1) and getLong(2) follow the projection order Book_id, Book_OpenTime,
			// Book_TotalReadTime. E.g. a stored 3 opens and 1200 total, plus a TotalReadTime of
			// 300, writes 4 and 1500.
			mBookMarketDBHelper.updateDBData(
					"Book_INF",
					fields1,
					new String[] { String.valueOf(readIndex),
							String.valueOf(totalIndex),
							String.valueOf(currentTime),
							String.valueOf(mCursor.getInt(1) + 1),
							String.valueOf(mCursor.getLong(2) + TotalReadTime) },
					" Book_Address = ? and Account_id = ? ",
					new String[] { Filepath, String.valueOf(AccountId) });
		} else {
			// Name and type come from the path itself: /sdcard/books/a.pdf gives Book_Name a and
			// Book_Type pdf. Book_Size is the file's length in bytes, or 0 if the file does not
			// exist.
			File file = new File(Filepath);
			int index = Filepath.lastIndexOf(".");
			String BookName = Filepath.substring(
					Filepath.lastIndexOf("/") + 1, index);
			String BookType = Filepath.substring(index + 1);
			long BookSize = file.length();

			String[] fields = new String[] { "Read_Index",
					"Total_Index",
					"Book_ReadTime",
					"Account_id",
					"Book_Address",
					"Book_Name",
					"Book_Type",
					"Book_Size",
					"Book_CreateTime",
					"Book_OpenTime",
					"Book_TotalReadTime" };

			// Book_ReadTime and Book_CreateTime share currentTime on a first open.
			String[] values = new String[] { String.valueOf(readIndex),
					String.valueOf(totalIndex), String.valueOf(currentTime),
					String.valueOf(AccountId), Filepath, BookName, BookType,
					String.valueOf(BookSize), String.valueOf(currentTime), "1",
					String.valueOf(TotalReadTime) };
			mBookMarketDBHelper.insertData("Book_INF",
					fields, values);

		}
		// Matching ignores case. A type outside the five leaves every counter unchanged, though
		// commit still runs.
		String mFileType = FileType.toLowerCase();
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		if (mFileType.equals("pdf")) {
			// A missing counter starts from 0, so the first PDF open stores 1.
			int num = mSharedPreferences.getInt(SHAREPRE_PDFOPENTIMES, 0);
			num = num + 1;
			mEditor.putInt(SHAREPRE_PDFOPENTIMES, num);
		} else if (mFileType.equals("mp3")) {
			int num = mSharedPreferences.getInt(SHAREPRE_MP3OPENTIMES, 0);
			num = num + 1;
			mEditor.putInt(SHAREPRE_MP3OPENTIMES, num);
		} else if (mFileType.equals("mp4")) {
			int num = mSharedPreferences.getInt(SHAREPRE_MP4OPENTIMES, 0);
			num = num + 1;
			mEditor.putInt(SHAREPRE_MP4OPENTIMES, num);
		} else if (mFileType.equals("txt")) {
			int num = mSharedPreferences.getInt(SHAREPRE_TXTOPENTIMES, 0);
			num = num + 1;
			mEditor.putInt(SHAREPRE_TXTOPENTIMES, num);
		} else if (mFileType.equals("epub")) {
			int num = mSharedPreferences.getInt(SHAREPRE_EPUBOPENTIMES, 0);
			num = num + 1;
			mEditor.putInt(SHAREPRE_EPUBOPENTIMES, num);
		}
		// commit writes synchronously, so the counter is stored before this method returns.
		mEditor.commit();

		mBookMarketDBHelper.close();
		mCursor.close();
	}

	/**
	 * 删除临时文件
	 * @param realFilePath
	 */
	public void mDeleteTmpFile(String realFilePath) {
		// Null or empty paths and files that do not exist are ignored, and the result of delete is
		// not checked.
		if (realFilePath != null && !"".equals(realFilePath)) {
			File file = new File(realFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

}
