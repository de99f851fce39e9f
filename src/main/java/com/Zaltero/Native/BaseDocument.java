/*
 * Abstract contract for a native document handle. It covers library setup, loading and saving in
 * start-then-continue steps, temporary files, permissions, page count, bookmark and action
 * queries, search and document info. Native objects are addressed by ints, and mLibraryAddress and
 * mDocumentAddress hold 0 until a subclass sets them. Bookmark getters return an error code and
 * hand the wanted address or page back through a Reciever out-parameter, which BookMarkNode relies
 * on.
 */
package com.Zaltero.Native;

import java.io.FileDescriptor;

public abstract class BaseDocument
{
	protected String mFileName = null;
	/**
	 * Only stored here; SetLoadDocumentNeedPause is the sole setter shown, and subclasses read it.
	 */
	protected boolean mLoadDocumentNeedPause = false;
	protected int mLibraryAddress = 0;
	protected int mDocumentAddress = 0;
	protected boolean mDocumentOpened = false;
	protected int mLibMaxSize;

	public void SetLoadDocumentNeedPause(boolean value)
	{
		this.mLoadDocumentNeedPause = value;
	}

	public abstract void SetEMBListener(PDFNativeClass.FEMBListener listener);

	public abstract int InitLibrary(int size);

	public abstract int DestoryLibrary();

	public abstract int StartLoadDocument(String fileName, String password, String option);
	
	public abstract int StartLoadDocumentWithFd(FileDescriptor fd, String password, String option);

	public abstract int ContinueLoadDocument();

	public abstract int OOMDataRecovery(String source, String target);

	public abstract int GetDocumentPermissions();

	public abstract int CloseDocument();

	public abstract int StartTemporaryFile(String path, String name);

	public abstract void TemporaryFileFlush();

	public abstract int CloseTemporaryFile();

	public abstract int SaveDocument(String fileName, int flags, boolean needPause);

	public abstract int ContinueSaveDocument(boolean needPause);

	public abstract int GetPageCount();

	public abstract void FreeCaches();

	public abstract boolean DocumentHaveOpened();

	public abstract void SetHalftoneLimit(int limit);

	public abstract int BookMarkGetFirstChild(int bookmarkAddress, Reciever reciever);

	public abstract int BookMarkGetNextSibling(int bookmarkAddress, Reciever reciever);

	public abstract String BookMarkGetTitle(int bookmarkAddress);

	public abstract int BookMarkGetPage(int bookmarkAddress, Reciever reciever);

	public abstract int BookMarkGetAction(int bookmarkAddress, Reciever reciever);

	public abstract int ActionGetIntData(int action, int type, int index, int param);

	public abstract String ActionGetStringData(int action, int type, int index, int param);

	public abstract Point ActionGetTypeAndSize(int action);

	public abstract String GetDocInfoString(String key);

	public abstract int QuickSearch(int pageIndex, String pattern, boolean matchCase);

	/**
	 * Decodes the bytes as UTF-16LE and trims leading and trailing characters up to U+0020. For
	 * example, the bytes 41 00 42 00 20 00 give "AB". A null array, or any exception while
	 * decoding, yields null instead of throwing.
	 */
	public static String GetUTF16LECharCodeFromByte(byte[] byteArray)
	{
		String str = null;
		if (byteArray != null)
		{
			try
			{
				str = new String(byteArray, "UTF-16LE");
				str = str.trim();
			}
			catch (Exception e)
			{
			}
		}
		return str;
	}
}
