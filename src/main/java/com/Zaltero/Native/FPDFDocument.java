/*
 * Wraps a native PDF engine handle (PDFNativeClass) as a document object: native calls return a
 * library address and a document address through a Reciever, and later calls pass those addresses
 * back. Most public methods first check PDFNativeClass.getEMBState() and, when it is nonzero,
 * return a fixed value (-100, 0, null or nothing) without calling native code. Calls are expected
 * in this order: InitLibrary, then StartLoadDocument or StartLoadDocumentWithFd, then
 * ContinueLoadDocument while loading is paused, then queries, saves and annotation work, then
 * CloseDocument and DestoryLibrary. Document methods return -1, 0, Integer.MIN_VALUE or null while
 * mDocumentAddress is 0, and failures are logged through ef.
 */
package com.Zaltero.Native;

import com.Zaltero.Mobile.PDF.ZalteroApplication;

import java.io.FileDescriptor;

public class FPDFDocument extends BaseDocument
{
	/**
	 * Hold the last StartLoadDocument arguments so that _StartLoadDocument can read them; a failed
	 * load clears them.
	 */
	private String mPassword = null;
	private String mFontFile = null;
	/**
	 * Created once in the constructor and never replaced, so every wrapper below can dereference
	 * it without a null check.
	 */
	private PDFNativeClass mNativeClass = null;

	public FPDFDocument()
	{
		super();
		// Must run here because SetEMBListener and every other wrapper use mNativeClass directly.
		InitAndrJFPDF();
	};

	public void SetEMBListener(PDFNativeClass.FEMBListener l)
	{
		mNativeClass.setEMBListener(l);
	}

	private void InitAndrJFPDF()
	{
		mNativeClass = PDFNativeClass.CreateNativeHandle();
	}

	public int InitLibrary(int size)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		// Re-initialising releases the library already held first, so only one library address is
		// kept at a time.
		if (mLibraryAddress != 0)
			DestoryLibrary();
		int err;
		Reciever re = new Reciever();
		err = mNativeClass.InitLibrary(size, re, false);

		if (err == 0)
		{
			// The CJK CMaps load only after a successful init, and the address is published only
			// after they are loaded.
			mNativeClass.LoadCMap_GB();
			mNativeClass.LoadCMap_GB_Ext();
			mNativeClass.LoadCMap_CNS();
			mNativeClass.LoadCMap_Korea();
			mNativeClass.LoadCMap_Japan();
			mNativeClass.LoadCMap_Japan_Ext();
			mLibraryAddress = re.mRecieveValue;
		}
		if (err != 0)
			ef(err, "FPDFDocument: InitLibrary return " + err + ";size=" + size);
		return err;

	}

	/**
	 * Returns 0 when no library is held; the address is cleared only on success, so a failed
	 * destroy leaves it in place and the call can be retried.
	 */
	public int DestoryLibrary()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		int err = 0;
		if (mLibraryAddress != 0)
			err = mNativeClass.DestoryLibrary(mLibraryAddress);
		if (err == 0)
			mLibraryAddress = 0;
		if (err != 0)
			ef(err, "FPDFDocument: DestoryLibrary return " + err);
		return err;
	}

	/**
	 * A null fd gives -1 without any native call; unlike StartLoadDocument this path has no
	 * EMB-state check and does not log failures through ef.
	 */
	public int StartLoadDocumentWithFd(FileDescriptor fd, String password,
			String FontFile)
	{
		int err ;
		if(fd == null )
		{
			err = -1;
		}
		else
		{
			Reciever re = new Reciever(); 
			ZalteroApplication.ef("FPDFDocument StartLoadDocumentWithFd");
			err = mNativeClass.StartLoadDocumentWithFd(fd, password, FontFile, re,mLoadDocumentNeedPause);
			// 0 means fully opened; 8 means loading paused, so the address is kept but
			// mDocumentOpened stays false until ContinueLoadDocument returns 0.
			if (err == 0 || err == 8)
			{
				if (err == 0)
					mDocumentOpened = true;
				mDocumentAddress = re.mRecieveValue;
			}
			else
			{
				// Any other code drops the stored file name, font file and password so no stale
				// load arguments remain.
				mFileName = null;
	
				mFontFile = null;
	
				mPassword = null;
			}
		}
		return err;
	}
	
	/**
	 * Reads mFileName, mPassword and mFontFile, so callers must set them first; a null file name
	 * gives -1.
	 */
	private int _StartLoadDocument()
	{
		int err ;
		if(mFileName == null )
		{
			err = -1;
		}
		else
		{
			Reciever re = new Reciever(); 
			err = mNativeClass.StartLoadDocument(mFileName, mPassword, mFontFile, re,mLoadDocumentNeedPause);
			if (err == 0 || err == 8)
			{
				if (err == 0)
					mDocumentOpened = true;
				mDocumentAddress = re.mRecieveValue;
			}
			else
			{
				mFileName = null;
	
				mFontFile = null;
	
				mPassword = null;
			}
		}
		return err;
	}

	public int StartLoadDocument(String fileName, String password, String fontFile)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		// Stored before the call because _StartLoadDocument takes its inputs from these fields.
		mFileName = fileName;
		mFontFile = fontFile;
		mPassword = password;
		int err;
		err = _StartLoadDocument();
		if (err != 0)
			ef(err, "FPDFDocument: StartLoadDocument return " + err + ";fileName=" + fileName + ",fontFile="
					+ fontFile);
		return err;
	}

	/**
	 * Resumes a load that returned 8, using the address saved then; a return of 0 marks the
	 * document as opened.
	 */
	public int ContinueLoadDocument()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.ContinueLoadDocument(mDocumentAddress,
				mLoadDocumentNeedPause);
		if (err != 0)
			ef(err, "FPDFDocument: ContinueLoadDocument return " + err);
		else
			mDocumentOpened = true;
		return err;
	}

	public int CloseDocument()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		// The temporary file is closed before the document itself.
		mNativeClass.CloseTemporaryFile();

		int err;
		err = mNativeClass.CloseDocument(mDocumentAddress);
		// On failure the address is kept, but caches are still freed and mDocumentOpened is still
		// cleared.
		if (err == 0)
			mDocumentAddress = 0;
		if (err != 0)
			ef(err, "FPDFDocument: CloseDocument return " + err);
		mNativeClass.FreeCaches();
		mDocumentOpened = false;
		return err;
	}

	public boolean DocumentHaveOpened()
	{
		return mDocumentOpened;
	}

	/**
	 * Returns 0 under a nonzero EMB state but -1 with no document, so the two cases stay
	 * distinguishable.
	 */
	public int GetPageCount()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return 0;

		if (mDocumentAddress == 0)
			return -1;

		return mNativeClass.GetPageCount(mDocumentAddress);
	}

	public String GetDocInfoString(String infoType)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return null;

		if (mDocumentAddress == 0)
			return null;
		String s = null;
		byte[] infoByte = null;

		infoByte = mNativeClass.GetDocInfoString(mDocumentAddress, infoType);
		if (infoByte != null)
			s = GetUTF16LECharCodeFromByte(infoByte);
		return s;
	}

	public Point ActionGetTypeAndSize(int actionAddress)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return null;

		if (mDocumentAddress == 0)
			return null;

		Point point = null;
		// Two Reciever out-parameters collect the action type and size, which are returned as a
		// Point with the type first; the result is null on failure.
		Reciever actiontype = new Reciever();
		Reciever size = new Reciever();
		int err;
		err = mNativeClass.ActionGetType(mDocumentAddress, actionAddress,
				actiontype, size);
		if (err != 0)
			ef(err, "FPDFDocument: ActionGetTypeAndSize return " + err);
		else
			point = new Point(actiontype.mRecieveValue, size.mRecieveValue);
		return point;
	}

	public int ActionGetIntData(int actionAddress, int actiontype,
			int datatype, int datasize)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return 0;

		// Integer.MIN_VALUE marks "no document", while a nonzero EMB state returns 0.
		if (mDocumentAddress == 0)
			return Integer.MIN_VALUE;

		return mNativeClass.ActionGetIntData(mDocumentAddress, actionAddress,
				actiontype, datatype, datasize);
	}

	public String ActionGetStringData(int actionAddress, int actiontype,
			int datatype, int datasize)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return null;

		if (mDocumentAddress == 0)
			return null;
		String s;
		s = mNativeClass.ActionGetStringData(mDocumentAddress, actionAddress,
				actiontype, datatype, datasize);
		if (s == null)
			return null;
		// Leading and trailing whitespace is trimmed from the native string before it is returned.
		s = s.trim();
		return s;
	}

	/**
	 * The child bookmark address comes back in recieve; a tree walk calls this and then
	 * BookMarkGetNextSibling on each result until an error code is returned.
	 */
	public int BookMarkGetFirstChild(int parentBookmarkAddress, Reciever recieve)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.BookMarkGetFirstChild(mDocumentAddress,
				parentBookmarkAddress, recieve);
		if (err != 0)
			ef(err, "FPDFDocument: BookMarkGetFirstChild return " + err);
		return err;
	}

	public int BookMarkGetNextSibling(int bookmarkAddress, Reciever recieve)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.BookMarkGetNextSibling(mDocumentAddress,
				bookmarkAddress, recieve);
		if (err != 0)
			ef(err, "FPDFDocument: BookMarkGetNextSibling return " + err);
		return err;
	}
	
	public String BookMarkGetTitle(int bookmarkAddress)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return null;

		if (mDocumentAddress == 0)
			return null;
		// Only the bookmark address is passed to native code; the document address is checked but
		// not used.
		return mNativeClass.BookMarkGetTitle(bookmarkAddress);
	}

	public int BookMarkGetPage(int bookmarkAddress, Reciever recieve)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		// Unlike the other bookmark calls, errors from this call are returned without being
		// logged.
		return mNativeClass
				.BookMarkGetPage(mDocumentAddress, bookmarkAddress, recieve);
	}

	public int BookMarkGetAction(int bookmarkAddress, Reciever recieve)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.BookMarkGetAction(mDocumentAddress, bookmarkAddress,
				recieve);
		if (err != 0)
			ef(err, "FPDFDocument: BookMarkGetAction return " + err);
		return err;
	}

	public int QuickSearch(int pageIndex, String pattern, boolean casesensitive)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.QuickSearch(mDocumentAddress, pageIndex, pattern,
				casesensitive);
		if (err != 0)
			ef(err, "FPDFDocument: QuickSearch return " + err);
		return err;
	}

	/**
	 * The annotation history calls check only the EMB state, not whether a document is open.
	 */
	public void AnnotSetRTModeOn(int maxRecordCount, int annotType)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return;

		mNativeClass.AnnotSetRTModeOn(maxRecordCount, annotType);
	}

	public void AnnotCleanHistroy()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return;

		mNativeClass.AnnotCleanHistroy();
	}

	public int AnnotGetHistoryCount()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return 0;

		return mNativeClass.AnnotGetHistoryCount();
	}

	/**
	 * With needPause true, the save can be resumed later through ContinueSaveDocument using the
	 * same document address.
	 */
	public int SaveDocument(String fileName, int saveFlag, boolean needPause)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.SaveDocument(mDocumentAddress, fileName, saveFlag,
				needPause);
		if (err != 0)
			ef(err, "FPDFDocument: SaveDocument return " + err + ";filename="
					+ fileName + ",flag=" + saveFlag + ",needPause="
					+ needPause);
		return err;
	}

	public int ContinueSaveDocument(boolean needPause)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.ContinueSaveDocument(mDocumentAddress, needPause);
		if (err != 0)
			ef(err, "FPDFDocument: ContinueSaveDocument return " + err
					+ ";needPause=" + needPause);
		return err;
	}

	/**
	 * Needs no open document; CloseDocument and CloseTemporaryFile close this temporary file
	 * again.
	 */
	public int StartTemporaryFile(String AnnotFile, String JournalFile)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		int err;
		err = mNativeClass.StartTemporaryFile(AnnotFile, JournalFile);
		if (err != 0)
			ef(err, "FPDFDocument: StartTemporaryFile return " + err + ";annotFile="
					+ AnnotFile + ",historyFile=" + JournalFile);
		return err;
	}

	public void TemporaryFileFlush()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return;

		mNativeClass.TemporaryFileFlush();
	}

	public int OOMDataRecovery(String AnnotFile, String JournalFile)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		if (mDocumentAddress == 0)
			return -1;

		int err;
		err = mNativeClass.OOMDataRecovery(mDocumentAddress, AnnotFile,
				JournalFile);
		if (err != 0)
			ef(err, "FPDFDocument: OOMDataRecovery return " + err + ";annotFile="
					+ AnnotFile + ",historyFile=" + JournalFile);
		return err;
	}

	public int GetDocumentPermissions()
	{

		if (PDFNativeClass.getEMBState() != 0)
			return -100;

		// With no document this returns 0, while a nonzero EMB state returns -100.
		if (mDocumentAddress == 0)
			return 0;
		return mNativeClass.GetDocumentPermissions(mDocumentAddress);
	}

	public void FreeCaches()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return;

		mNativeClass.FreeCaches();
	}

	public void SetHalftoneLimit(int value)
	{
		if (PDFNativeClass.getEMBState() != 0)
			return;

		mNativeClass.SetHalftoneLimit(value);
	}

	public int CloseTemporaryFile()
	{
		if (PDFNativeClass.getEMBState() != 0)
			return -100;
		mNativeClass.CloseTemporaryFile();
		// Returns 0 whenever the EMB state allows the call, because the native close gives no
		// result to pass on.
		return 0;
	}

	/**
	 * Every logged failure in this class goes through here to PDFNativeClass.ErrorHanlde along
	 * with a message built by the caller.
	 */
	public void ef(int err, String msg)
	{
		PDFNativeClass.ErrorHanlde(err, msg);
	}
}
