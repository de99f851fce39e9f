/*
 * Gathers account, device, storage and download helpers around the "xhrd_sharepre" preferences
 * file and the tables reached through BookMarketDBHelper. Login state lives in the "islogin"
 * preference. The account-id lookups check that flag, then take the Account_id of the latest
 * Login_Time row in Account_INF. updateLoginDB writes that row after a login and, the first time a
 * user name appears, seeds a help PDF copied from assets into Book_INF. Logout clears preferences,
 * fires a background request through HttpUtil, broadcasts an exit intent and finishes the hosting
 * Activity.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.Zaltero.bookmarket.util.DownloadUtil;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.quatetix.DRMAgent.DRMAgent;
import com.weibo.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instance methods use the constructor's Context. mLoginOut, getDeviceScreen and getDeviceWith
 * cast it to Activity, so for those it must be one. Static methods take their Context or helper
 * with each call.
 */
public class BookMarketCommonTool {
	private Context context;
	/**
	 * Set true by mLoginOut just before it starts LogoutThread. The thread sends its request only
	 * while this is true and clears it when done.
	 */
	private boolean mIsLogoutRunning;
	private BookMarketDBHelper mBookMarketDBHelper;

	public BookMarketCommonTool(Context context) {
		this.context = context;

		mBookMarketDBHelper = new BookMarketDBHelper(context);
	}

	public void mDialogNoDismis(DialogInterface dialog) {
		// mShowing is looked up on the direct superclass of the runtime class, so this works only
		// when the dialog's class directly extends the class declaring that field. Any lookup or
		// access failure is printed and the dialog is left as it was.
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			// 这里支持设置所有访问权限（不太安全）
			field.setAccessible(true);
			// 将mShowing变量设为false，表示对话框已关闭
			field.set(dialog, false);
			// dismiss() runs while mShowing reads false. mDialogDismis is the counterpart that
			// sets the flag back to true.
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void mDialogDismis(DialogInterface dialog) {
		// Only restores the flag. Unlike mDialogNoDismis, it does not call dismiss() itself.
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			// 这里支持设置所有访问权限（不太安全）
			field.setAccessible(true);
			// 将mShowing变量设为true，恢复对话框的正常关闭
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void mDoLoginOut() {
		// Asks for confirmation first. OK runs mLoginOut, which ends by finishing the hosting
		// Activity; Cancel only cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.bm_account_login_yn);

		builder.setPositiveButton(R.string.bm_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mLoginOut();
					}
				})
				.setNegativeButton(R.string.bm_cancle,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();
							}
						});
		AlertDialog alertDialog_back = builder.create();

		Window window_back = alertDialog_back.getWindow();
		WindowManager.LayoutParams lp_back = window_back.getAttributes();
		window_back.setAttributes(lp_back);

		alertDialog_back.show();

	}

	public void mLoginOut() {

		/** 删除sharepre中存储的用户信息 */
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		// Both removals are queued on this one editor and applied together by the single commit
		// below.
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.remove("personscrolly");

		boolean isLogin = mSharedPreferences.getBoolean("islogin", false);

		// The server logout request goes out only when the preference says a user is logged in.
		// Otherwise only the local cleanup happens.
		if (isLogin) {
			try {
				mIsLogoutRunning = true;
				new LogoutThread().start();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// This sits in finally so the login flag is dropped even if starting the thread
				// throws. The request runs on its own thread and may still be in flight when the
				// Activity finishes below.
				mEditor.remove("islogin");
			}
		}

		mEditor.commit();

		// Broadcasts the exit action, then finishes the Activity. The cast throws
		// ClassCastException unless the context is an Activity.
		Intent intent = new Intent("com.Zaltero.PDF.exit");
		context.sendBroadcast(intent);

		((Activity) context).finish();

	}

	/** * 登出thread */
	private class LogoutThread extends Thread {

		@Override
		public void run() {
			// The response is ignored and any exception is printed. The flag is cleared either
			// way, so logout never waits on the network.
			if (mIsLogoutRunning) {
				try {
					BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
							context);
					String requestXml = mBookMarketGetReqXml.mGetLogoutReqXml();
					String requestUrl = HttpUtil.MARKET_ROOT + "/web/uc/operateCenterAction!userLogout.action";
					HttpUtil.getHttpResponse(requestUrl, requestXml, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mIsLogoutRunning = false;
		}
	}

	/**
	 * 登录认证。
	 */
	public boolean userLogin(String Username, String UserPwd) {
		// Sends the login request synchronously on the calling thread. Success is read afterwards
		// from the static HttpUtil.mResponseCode, and only "00000000" counts. Any exception,
		// including a null code, yields false.
		boolean result = false;
		try {
			BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
					context);
			String requestXml = mBookMarketGetReqXml.mGetLoginInReqXml(
					Username, UserPwd);
			String requestUrl = HttpUtil.MARKET_ROOT + "/web/uc/operateCenterAction!userLogin.action";
			HttpUtil.getHttpResponse(requestUrl, requestXml, context);
			if (HttpUtil.mResponseCode.equals("00000000")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int mFindAccountId() {
		/** 判断是否登陆 */
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		boolean islogin = mSharedPreferences.getBoolean("islogin", false);

		Cursor mCursor;
		// -1 is the result for a logged-out user.
		int accountId = -1;
		if (islogin) {
			// Replaces the field's helper with a new one that is opened and closed within this
			// call.
			mBookMarketDBHelper = new BookMarketDBHelper(context);
			mBookMarketDBHelper.open();
			// ORDER BY and LIMIT ride inside the selection string after the always-true 1=1. The
			// query therefore yields only the row with the latest Login_Time, which is the account
			// that logged in most recently.
			mCursor = mBookMarketDBHelper.fetchNiceData(
					"Account_INF",
					new String[] { "Account_id" },
					" 1=1 order by Login_Time desc limit 1 ", null, null, null, null);
			mCursor.moveToNext();

			accountId = mCursor.getInt(0);
			mCursor.close();
			mBookMarketDBHelper.close();
		}

		return accountId;
	}

	public static int getAccountId(Context context, BookMarketDBHelper helper) {
		/** 判断是否登陆 */
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		boolean islogin = mSharedPreferences.getBoolean("islogin", false);

		Cursor mCursor;
		int accountId = -1;
		if (islogin) {
			// The caller's helper is used as given. It must already be open, and closing it stays
			// with the caller; only the cursor is closed here.
			mCursor = helper
					.fetchNiceData(
							"Account_INF",
							new String[] { "Account_id" },
							" 1=1 order by Login_Time desc limit 1 ", null, null, null, null);
			mCursor.moveToNext();

			accountId = mCursor.getInt(0);
			mCursor.close();
		}

		return accountId;
	}

	public static int getAccountId(Context context) {
		/** 判断是否登陆 */
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		boolean islogin = mSharedPreferences.getBoolean("islogin", false);

		Cursor mCursor;
		int accountId = -1;

		if (islogin) {
			// Same lookup as mFindAccountId, but it opens and closes its own helper and so needs
			// nothing but a Context.
			BookMarketDBHelper dbHelper = new BookMarketDBHelper(context);
			dbHelper.open();
			mCursor = dbHelper
					.fetchNiceData(
							"Account_INF",
							new String[] { "Account_id" },
							" 1=1 order by Login_Time desc limit 1 ", null, null, null, null);
			mCursor.moveToNext();

			accountId = mCursor.getInt(0);
			mCursor.close();
			dbHelper.close();
		}

		return accountId;
	}

	public static boolean isAccountFirstLogin(int accountId, Context context) {
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(context);
		dbHelper.open();
		String[] columns = { "Account_id" };
		String where = "Account_id = ?";
		String[] selectArgus = { new StringBuilder(String.valueOf(accountId))
				.toString() };
		Cursor cursor = dbHelper.fetchNiceData(
				"Account_INF", columns, where, selectArgus,
				null, null, null);
		// True means no Account_INF row has this id yet. For -1 it is true unless a row with that
		// id exists. Cursor and helper are closed on both branches.
		if (cursor.getCount() > 0) {
			cursor.close();
			dbHelper.close();

			return false;
		} else {
			cursor.close();
			dbHelper.close();

			return true;
		}
	}

	public static void writeHelpToFile(Context context, String assetFile) {
		try {
			// Copies the asset to an app-private file of the same name. A missing asset is printed
			// and nothing is written.
			InputStream inputStream = context.getAssets().open(assetFile);
			writePrivateFile(context, inputStream, assetFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writePrivateFile(Context context, InputStream inputStream, String filename) {
		FileOutputStream fileOutputStream = null;
		try {

			// MODE_PRIVATE replaces any existing file of that name. The copy runs in 1 KB chunks
			// until read returns -1, so a 2500-byte stream is written as 1024, 1024 and 452 bytes.
			fileOutputStream = context.openFileOutput(
					filename, Context.MODE_PRIVATE);

			byte[] buffer = new byte[1024];
			int readCount = -1;
			while ((readCount = inputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, readCount);
			}

			fileOutputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the caller's input stream as well, so inputStream must not be used after this
			// call.
			try {

				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static void insertHelpToDB(Context context) {
		// help.pdf is copied again on every call, before its path and size are read for the row.
		writeHelpToFile(context, "help.pdf");

		String address = context.getFileStreamPath("help.pdf").getPath();
		File file = new File(address);
		long bookSize = file.length();
		String bookType = convertFileType("pdf");
		String name = "help.pdf";
		int accountId = getAccountId(context);

		BookMarketDBHelper dbHelper = new BookMarketDBHelper(context);
		dbHelper.open();

		String[] columns = { "Account_id",
				"Book_Address", "Book_Name",
				"Book_Type", "Book_Size",
				"Download_Tag",
				"Book_CreateTime" };
		String[] datas = {
				new StringBuilder(String.valueOf(accountId)).toString(), address,
				name, bookType,
				new StringBuilder(String.valueOf(bookSize)).toString(), "-1",
				new StringBuilder(
						String.valueOf(System.currentTimeMillis())).toString() };
		// Inserts only when the account has no Account_INF row and Book_INF has no row with this
		// address for it. datas[0] is reused so the id is compared in the same string form it is
		// stored in.
		if (isAccountFirstLogin(accountId, context) && dbHelper.RowCount("Book_INF", "Book_id",
				"Book_Address = ? and Account_id = ?", new String[] { address, datas[0] }, null) == 0) {
			dbHelper.insertData("Book_INF", columns, datas);
		}

		dbHelper.close();
	}

	public static void insertHelpBookToDB(Context context) {
		writeHelpToFile(context, "help.pdf");

		String address = context.getFileStreamPath("help.pdf").getPath();
		File file = new File(address);
		long bookSize = file.length();
		String bookType = convertFileType("pdf");
		String name = "help.pdf";
		int accountId = getAccountId(context);

		BookMarketDBHelper dbHelper = new BookMarketDBHelper(context);
		dbHelper.open();
		String[] columns = { "Account_id",
				"Book_Address", "Book_Name",
				"Book_Type", "Book_Size",
				"Download_Tag", "Book_CreateTime" };
		String[] datas = {
				new StringBuilder(String.valueOf(accountId)).toString(), address, name,
				bookType, new StringBuilder(String.valueOf(bookSize)).toString(),
				"-1",
				new StringBuilder(String.valueOf(System.currentTimeMillis()))
						.toString() };
		// Unlike insertHelpToDB, this inserts with no duplicate or first-login check.
		// updateLoginDB calls it right after creating a new account row.
		dbHelper.insertData("Book_INF", columns, datas);
		dbHelper.close();
	}

	public static void updateLoginDB(String Username, String url, Context context) {
		String Sina_OtherplatformUid = "";// 第三方平台id,新浪
		String Sina_Accesstoken = "";
		String Sina_Efectivetime = "";// 有效时间
		String QQ_OtherplatformUid = "";// 第三方平台id,QQ
		String QQ_Accesstoken = "";

		Map<String, String> map = new HashMap<String, String>();
		// Reads the static HttpUtil.mWeiBoINFS list. Entries with otherplatformId "1" fill the
		// first set of platform columns and "2" the second; other ids are skipped. A later entry
		// with the same id overwrites an earlier one. Without a list, every platform column stays
		// empty.
		if (HttpUtil.mWeiBoINFS != null && HttpUtil.mWeiBoINFS.size() > 0) {
			for (int i = 0; i < HttpUtil.mWeiBoINFS.size(); i++) {
				map = HttpUtil.mWeiBoINFS.get(i);
				String otherplatformid = map.get("otherplatformId");
				if (otherplatformid.equals("1")) {
					Sina_OtherplatformUid = map.get("otherplatformUid");
					Sina_Accesstoken = map.get("accessToken");
					Sina_Efectivetime = map.get("effectiveTime");
				} else if (otherplatformid.equals("2")) {
					QQ_OtherplatformUid = map.get("otherplatformUid");
					QQ_Accesstoken = map.get("accessToken");
				}
			}
		}

		// yyyy-MM-dd HH:mm:ss text sorts in time order, which the "order by Login_Time desc"
		// lookups depend on.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);

		String[] columns = null;
		String[] data = null;
		// url picks the icon column. Any other non-empty value is itself stored as v8Ico.
		// "isAlreadyLogin" leaves v8Ico out, so an update keeps the stored icon. An empty url
		// stores HttpUtil.mV8Ico.
		if (!url.equals("") && !url.equals("isAlreadyLogin")) {
			columns = new String[] { "User_Name",
					"v8Name", "v8Ico",
					"Login_Time", "v8Id",
					"Sina_OtherplatformUid",
					"Sina_Accesstoken",
					"Sina_Efectivetime",
					"QQ_OtherplatformUid",
					"QQ_Accesstoken", };
			data = new String[] { Username, HttpUtil.mV8Name, url,
					str,
					HttpUtil.mV8Id,
					Sina_OtherplatformUid, Sina_Accesstoken,
					Sina_Efectivetime, QQ_OtherplatformUid, QQ_Accesstoken, };
		} else if (url.equals("isAlreadyLogin")) {
			columns = new String[] { "User_Name",
					"v8Name", "Login_Time",
					"v8Id",
					"Sina_OtherplatformUid",
					"Sina_Accesstoken",
					"Sina_Efectivetime",
					"QQ_OtherplatformUid",
					"QQ_Accesstoken", };
			data = new String[] { Username, HttpUtil.mV8Name, str,
					HttpUtil.mV8Id,
					Sina_OtherplatformUid, Sina_Accesstoken,
					Sina_Efectivetime, QQ_OtherplatformUid, QQ_Accesstoken, };
		} else {
			columns = new String[] { "User_Name",
					"v8Name", "v8Ico",
					"Login_Time", "v8Id",
					"Sina_OtherplatformUid",
					"Sina_Accesstoken",
					"Sina_Efectivetime",
					"QQ_OtherplatformUid",
					"QQ_Accesstoken", };
			data = new String[] { Username, HttpUtil.mV8Name,
					HttpUtil.mV8Ico, str, HttpUtil.mV8Id,
					Sina_OtherplatformUid, Sina_Accesstoken,
					Sina_Efectivetime, QQ_OtherplatformUid, QQ_Accesstoken, };
		}

		BookMarketDBHelper dbHelper = new BookMarketDBHelper(context);
		dbHelper.open();

		Cursor mCursor = dbHelper.fetchNiceData(
				"Account_INF",
				new String[] { "Login_Time" },
				" User_Name = ? ", new String[] { Username },
				null, null, null);

		// Rows are keyed by User_Name. A new name gets an insert plus the help book in Book_INF; a
		// known name has every chosen column overwritten.
		if (mCursor.getCount() == 0) {
			dbHelper.insertData("Account_INF", columns, data);


			// 首次登陆，准备帮助文件
			insertHelpBookToDB(context);
		} else {
			mCursor.moveToFirst();
			dbHelper.updateDBData("Account_INF", columns, data,
					" User_Name = ? ", new String[] { Username });
		}
		dbHelper.close();
		mCursor.close();
	}

	public static String getSizeStr(String floatSize) {
		// Cuts the text to at most five characters and drops a trailing dot. "1234.56" becomes
		// "1234", "12.345" becomes "12.34", and "3.5" is returned unchanged.
		if (floatSize.length() > 5) {
			String s = floatSize.substring(0, 5);
			if (s.substring(s.length() - 1, s.length()).equals(".")) {
				floatSize = floatSize.substring(0, 4);
			} else {
				floatSize = floatSize.substring(0, 5);
			}

		}
		return floatSize;
	}

	public static String GetFileSizeString(long sizeFile) {
		String sizeStr = "";
		// Picks 1024, 1048576 or 1073741824 by range, rounds to two decimals and trims with
		// getSizeStr. Only bytes get a space before the unit. For example, 500 gives "500 B" and
		// 1500000 gives 1.4305, then "1.43MB". 1048575 rounds up to 1024.0 and ends as "1024KB".
		if (sizeFile < 1024L) {

			sizeStr = Long.toString(sizeFile);
			sizeStr = sizeStr + " B";
		} else if (sizeFile < 1048576L) {
			float sizeFloat = ((float) sizeFile) / ((float) 1024L);
			float bfFloat = (float) Math.round(sizeFloat * 100) / 100;
			String floatSize = Float.toString(bfFloat);
			floatSize = getSizeStr(floatSize);
			sizeStr = floatSize + "KB";
		} else if (sizeFile < 1073741824L) {
			float sizeFloat = ((float) sizeFile) / ((float) 1048576L);
			float bfFloat = (float) Math.round(sizeFloat * 100) / 100;
			String floatSize = Float.toString(bfFloat);
			floatSize = getSizeStr(floatSize);
			sizeStr = floatSize + "MB";
		} else {
			float sizeFloat = ((float) sizeFile) / ((float) 1073741824L);
			float bfFloat = (float) Math.round(sizeFloat * 100) / 100;
			String floatSize = Float.toString(bfFloat);
			floatSize = getSizeStr(floatSize);
			sizeStr = floatSize + "GB";
		}
		return sizeStr;
	}

	public static long GetFileSize(String fileFullPath) {
		File f = new File(fileFullPath);
		// A missing file and an empty file both give 0.
		if (f.exists()) {
			return f.length();
		} else {
			return 0;
		}
	}

	public String getIMEICode() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getMACCode() {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return (wifi.getConnectionInfo().getMacAddress());

	}
	
	public String getDeviceScreen() {		
		// Width, the letter X, then height, e.g. "480X800".
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		return (new StringBuilder(String.valueOf(display.getWidth()))).append("X")
	       .append(display.getHeight()).toString();		

	}
	
	public String getDeviceWith(){
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		return new StringBuilder(String.valueOf(display.getWidth())).toString();
	}
	
	public String getDeviceSpecID() {
		new Build();
		// Removes all whitespace, so "Model A 1" becomes "ModelA1".
		return Build.MODEL.replaceAll("\\s", "");
	}
	
	public String getFactoryCode(){
		new Build();
		return Build.MANUFACTURER;
	}
	

	/**
	 * 获取终端标识：MAC地址为空时使用IMEI，否则使用MAC地址
	 * 
	 * @return
	 */
	public String getTerminalIDfrom2(String sIMEI, String sMAC) {
		String terminalId = null;
		// The "".equals test is null-safe. When sMAC is null or empty, the IMEI is returned as is,
		// even if it is null too.
		if ("".equals(sMAC) || sMAC == null) {
			terminalId = sIMEI;
		} else {
			terminalId = sMAC;
		}

		return terminalId;
	}

	public String getReloadTerminalIDfrom2(String sIMEI, String sMAC) {
		String terminalId = null;
		if ("".equals(sMAC) || sMAC == null) {
			// Unlike getTerminalIDfrom2, the IMEI fallback is prefixed, so an IMEI of "123" gives
			// "IMEI123" and stays distinguishable from a MAC value.
			terminalId = "IMEI" + sIMEI;
		} else {
			terminalId = sMAC;
		}
		return terminalId;
	}

	public String getTokenId() {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		String mTokenId = mSharedPreferences.getString("tokenId", null);
		return mTokenId;
	}

	public boolean setUserInfo(String username, String userpwd) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		// Stores the login flag together with the credentials. The method returns true whatever
		// commit reports.
		mEditor.putBoolean("islogin", true);
		mEditor.putString("username", username);
		mEditor.putString("userpwd", userpwd);
		mEditor.commit();
		return true;
	}

	public String[] getUserInfo() {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		String usename = mSharedPreferences.getString(
				"username", null);
		String usepwd = mSharedPreferences.getString(
				"userpwd", null);
		// Always two entries, username then password; each is null if not stored.
		String useInfo[] = { usename, usepwd };
		return useInfo;
	}

	public byte[] readPlatformCert(String mFile) {
		byte[] buffer = null;
		try {
			File fPlatformCert = new File(mFile);
			FileInputStream fin = new FileInputStream(fPlatformCert);
			// The buffer is sized from available() and filled by a single read. Any exception
			// yields null rather than a partial buffer.
			buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
			buffer = null;
		}
		return buffer;
	}

	public String mGetDeviceId() {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"xhrd_sharepre", 0);
		String DeviceId = mSharedPreferences.getString("deviceid", null);
		// Computed once and cached under "deviceid". The agent is built from the app-private
		// DeviceCert and DeviceKey files, and the PIN is verified before DRM_GetCertID is read. If
		// either call throws, DeviceId stays null. putString with null removes the key, so the
		// next call tries again.
		if (DeviceId == null) {
			DRMAgent drmagent = new DRMAgent(context.getFileStreamPath(
					"DeviceCert").getAbsolutePath(),
					context.getFileStreamPath("DeviceKey")
							.getAbsolutePath());
			try {
				drmagent.DRM_VerifyPIN("DRM_PIN_PLACEHOLDER"
						.getBytes());
				DeviceId = drmagent.DRM_GetCertID();
			} catch (Exception e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString("deviceid", DeviceId);
			mEditor.commit();
		}
		return DeviceId;
	}

	public static double getReadPercentData(double composeNeed,
			double onepageNeed) {
		double result = 0.0;
		BigDecimal bigData1 = new BigDecimal(composeNeed * 100);
		BigDecimal bigData2 = new BigDecimal(onepageNeed);
		// Gives composeNeed as a percentage of onepageNeed to one decimal, using rounding mode 4,
		// ROUND_HALF_UP. For 1 and 3: 100 / 3 = 33.33, giving 33.3. A zero divisor returns 0.0
		// instead of dividing.
		if (onepageNeed != 0.0) {
			result = bigData1.divide(bigData2, 1, 4).doubleValue();
		}
		return result;
	}

	public static boolean isSDCardCanUse() {
		// True only in the MEDIA_MOUNTED state, which means mounted with read and write access.
		boolean flag = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		return flag;
	}

	/** 初始化SD卡信息 */
	public static void initSaveDir() {
		if (isSDCardCanUse()) {
			File DestRoDir = new File("/mnt/sdcard/xhrd_reader/content/ro/");
			// The ro folder is the only marker checked. If it is missing, all four folders are
			// created; if it exists, nothing is created even when the others are absent.
			if (!DestRoDir.exists()) {
				File DestCoDir = new File("/mnt/sdcard/xhrd_reader/content/co/");
				File DestIconsDir = new File("/mnt/sdcard/xhrd_reader/content/icons/");
				File DestTmpDir = new File("/mnt/sdcard/xhrd_reader/content/tmp/");
				DestRoDir.mkdirs();
				DestCoDir.mkdirs();
				DestIconsDir.mkdirs();
				DestTmpDir.mkdirs();
			}
		}

	}

	public static String getFileName(String address) {
		String result = "";

		if (address != null && !"".equals(address)) {
			// With no slash, lastIndexOf gives -1 and the whole string is returned. "a/b/c.pdf"
			// gives "c.pdf", and a trailing slash gives "".
			int last = address.lastIndexOf("/");
			result = address.substring(last + 1);

		}
		return result;
	}

	public static String convertFileType(String type) {
		return type.toLowerCase();
	}

	public static Bitmap prepare(Activity activity, int mainViewRId,
			Bitmap src) {
		// The passed-in bitmap is recycled, so the caller must drop its reference to src and use
		// the returned one.
		if (src != null) {
			src.recycle();
		}

		// create new bitmap, width: activity width, height: activity height
		int w = activity.findViewById(mainViewRId).getWidth(), h = activity
				.findViewById(mainViewRId).getHeight();
		// The view must be laid out, since a width or height of 0 makes createBitmap throw. The
		// bitmap receives the view's current drawing.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);

		activity.findViewById(mainViewRId).draw(cv);

		return bmp;
	}
	
	public static ContentInfo insertDBfromMap(Map<String, String> task, Context mcontext)
	{
		ContentInfo cInfo = null;
		// Returns null for a null or empty map. It also returns null below when categoryId is
		// missing or not an integer.
		if (null == task ||task.isEmpty())
		{
			return cInfo;
		}
		cInfo = new ContentInfo();

		// A new task starts in progress, with zero progress, speed, size and break point, stamped
		// with the current time.
		cInfo.setBreakPoint(0);
		cInfo.setProgress(0);
		cInfo.setSpeed(0);
		cInfo.setStatus(ContentInfo.DOWN_ING);
		cInfo.setContentSize(0);
		cInfo.setDownloadTime(System.currentTimeMillis());

		cInfo.setContentSource(task.get("src"));
		// Sources "7" and "9" are marked done at 100% at once.
		if ("7".equals(task.get("src")) || "9".equals(task.get("src")))
		{
			cInfo.setStatus(ContentInfo.DOWN_DONE);
			cInfo.setProgress(100);
		}
		try
		{
			cInfo.setCategoryId(Integer.valueOf(task.get("categoryId")));
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("the categoryid in the taskmap is null..");
			Log.e("JsClient", "++++add downloadtask error-----categoryId is error "+task.get("categoryId"));
			return null;
		}
		cInfo.setProductGuid(task.get("productGuid"));
		System.out.println("the json productGuid  " + task.get("productGuid"));
		// An empty productPath is stored as null.
		if (task.get("productPath") != null
				&& !task.get("productPath").equals(""))
		{
			cInfo.setProductPath(task.get("productPath"));
		} else
		{
			cInfo.setProductPath(null);
		}

		cInfo.setRoUrl(task.get("roUrl"));
		cInfo.setProductName(task.get("productName"));

		cInfo.setContentName(task.get("contentName"));
		cInfo.setAuthor(task.get("author"));
		cInfo.setPressId(task.get("pressId"));
		cInfo.setPressName(task.get("pressName"));
		cInfo.setCoUrl(task.get("coUrl"));
		cInfo.setThumbUrl(task.get("thumbUrl"));
		// The same thumbUrl fills both the thumbnail and the web thumbnail.
		cInfo.setWebThumbUrl(task.get("thumbUrl"));
		System.out.println("the json thumbUrl  " + task.get("thumbUrl"));

		// Prefixes a dot, so "pdf" is stored as ".pdf".
		cInfo.setOriginFileType("." + task.get("originFileType"));
		cInfo.setOnShelvesDate(task.get("onShelvesDate"));
		cInfo.setDeliveryCreateDate(task.get("deliveryCreateDate"));
		cInfo.setPublishDate(task.get("publishDate"));

		// 有声书详情字段，如有则一并写入
		String contSumm = task.get("contSumm");// 本书内容
		// The detail fields below are set only when present, so absent keys leave ContentInfo's
		// own values in place.
		if (contSumm != null)
		{
			cInfo.setContSumm(contSumm);
		}
		String audioAuthors = task.get("audioAuthors");// 有声书作者
		if (audioAuthors != null)
		{
			cInfo.setAudioAuthors(audioAuthors);
		}
		String composer = task.get("composer");// 编曲
		if (composer != null)
		{
			cInfo.setComposer(composer);
		}
		String singer = task.get("singer");// 演唱
		if (singer != null)
		{
			cInfo.setSinger(singer);
		}
		String totalTime = task.get("totalTimeA");// 时长
		// totalTimeA takes precedence; totalTimeV is used only when totalTimeA is absent.
		if (totalTime != null)
		{
			cInfo.setTotalTime(totalTime);
		} else
		{
			String totalTime1 = task.get("totalTimeV");// 时长
			if (totalTime1 != null)
			{
				cInfo.setTotalTime(totalTime1);
			}
		}
		String videoScript = task.get("videoScript");// 编剧
		if (videoScript != null)
		{
			cInfo.setVideoScript(videoScript);
		}
		String director = task.get("director");// 导演
		if (director != null)
		{
			cInfo.setDirector(director);
		}
		String actors = task.get("actors");// 演员
		if (actors != null)
		{
			cInfo.setActors(actors);
		}
		String language = task.get("language");// 语言
		if (language != null)
		{
			cInfo.setLanguage(language);
		}
		String countryDistrict = task.get("countryDistrict");// 国家地区
		if (countryDistrict != null)
		{
			cInfo.setCountryDistrict(countryDistrict);
		}

		System.out.println("the json publishDate  " + task.get("publishDate"));
		cInfo.setDownloadItemId(task.get("downloadItemId"));
		cInfo.setMemberAccount(task.get("memberAccount"));
		if (task.get("memberAccount") != null
				&& !task.get("memberAccount").equals(""))
		{

		}
		System.out.println("the json userid is " + task.get("memberAccount"));
		cInfo.setProductName(task.get("productName"));
		cInfo.setCategoryName(task.get("categoryName"));
		try
		{
			// Unlike a bad categoryId, a bad value here is printed but not fatal. Because
			// downloadStatus is parsed first, a bad one also leaves productId unset.
			cInfo.setDownloadStatus(Integer.valueOf(task.get("downloadStatus")));
			cInfo.setProductId(Integer.valueOf(task.get("productId")));
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out
					.println("the downloadstatus,productid,in the taskmap is exception..");
		}
		DownloadUtil dUtil = new DownloadUtil(mcontext);
		// The record is handed to DownloadUtil.updateDownloadStatus before it is returned.
		dUtil.updateDownloadStatus(cInfo);
		
		return cInfo;
	}

}
