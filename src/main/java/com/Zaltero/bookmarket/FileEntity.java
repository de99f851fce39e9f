package com.Zaltero.bookmarket;

/**
 * One row of the local file list (LocalBookTransActivity): a book file or a directory.
 * For a directory the type is "" and mFileNum holds its number of entries.
 */
public class FileEntity {
	private String mFileName;
	private String mFileType;	// extension in lower case without the dot, "" for a directory
	private long mFileSize;
	private String mFilePath;	// absolute path
	private boolean mIsFile;
	private int mFileNum;

	public FileEntity() {
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public String getmFileType() {
		return mFileType;
	}

	public void setmFileType(String mFileType) {
		this.mFileType = mFileType;
	}

	public long getmFileSize() {
		return mFileSize;
	}

	public void setmFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}

	public String getmFilePath() {
		return mFilePath;
	}

	public void setmFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public boolean ismIsFile() {
		return mIsFile;
	}

	public void setmIsFile(boolean mIsFile) {
		this.mIsFile = mIsFile;
	}

	public int getmFileNum() {
		return mFileNum;
	}

	public void setmFileNum(int mFileNum) {
		this.mFileNum = mFileNum;
	}
}
