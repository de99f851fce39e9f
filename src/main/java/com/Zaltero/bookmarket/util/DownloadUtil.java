/*
 * Prepares market book downloads on external storage. It builds the content folders under
 * contentDir(), records each book as a Book_INF row through BookMarketDBHelper, and then either
 * starts DownLoadService or fetches the cover image and the .oro file. updateDownloadStatus
 * chooses between these by looking up the book's save path. All file names combine the static
 * accountId, set when an instance is constructed, with the last segment of a URL. DownloadRoFile
 * posts an XML request, takes the text of the roFile element and writes it to disk, fetching the
 * cover first.
 */
package com.Zaltero.bookmarket.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.Zaltero.bookmarket.BookMarketCommonTool;
import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.bookmarket.BookMarketGetReqXml;
import com.Zaltero.bookmarket.ContentInfo;
import com.Zaltero.bookmarket.download.DownLoadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DownloadUtil {

	/**
	 * Separator placed between the product GUID and the device id in the .oro path that
	 * updateDownloadStatus checks.
	 */
	public static final String split = "_";
	/**
	 * 闲置状态
	 */
	public static final int IDLE = -1;
	/**
	 * 下载中
	 */
	public static final int DOWNLOADING = 1;
	/**
	 * 暂停下载
	 */
	public static final int DOWNLOAD_PAUSE = 2;
	/**
	 * 下载完成
	 */
	public static final int DOWNLOAD_DONE = 3;
	/**
	 * 下载失败
	 */
	public static final int DOWNLOAD_FAIL = 4;
	public static final int DOWNLOAD_ERROR_RES = 5;
	/**
	 * 等待
	 */
	public static final int WAIT = 6;
	/**
	 * Shared by every instance and static caller; it stays -1 until a constructor runs, and each
	 * new instance overwrites it with the current account. It prefixes cover, content and .oro
	 * file names.
	 */
	public static int accountId = -1;
	public static int downloadsize = 0;
	private BookMarketDBHelper mBookMarketDBHelper;
	private BookMarketCommonTool mBookMarketCommonTool;
	private Context context;
	/**
	 * Set only by updateDownloadStatus from the storage state; downloadBannerBook uses its own
	 * parameter of the same name instead.
	 */
	private boolean mIsHasSdcard;

	/**
	 * The market's content folder on the storage card, with ro/, co/, icons/ and tmp/ under it.
	 */
	public static String contentDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/xhrd_reader/content/";
	}

	/**
	 * Looks up the account id once here, so the file names built later use whichever account was
	 * current when the last instance was created.
	 */
	public DownloadUtil(Context context) {
		this.context = context;
		mBookMarketDBHelper = new BookMarketDBHelper(context);
		mBookMarketCommonTool = new BookMarketCommonTool(context);
		accountId = mBookMarketCommonTool.mFindAccountId();
		Log.e("accountId", "accountId: " + accountId);
	}

	/**
	 * A book whose save path has no Book_INF row gets a new row and a DownLoadService start. A row
	 * whose file is missing is replaced and the service is started. A row whose file exists gets a
	 * new row only if it belongs to another account, and the .oro file is fetched if absent.
	 * Nothing at all happens when external storage is not mounted.
	 */
	public void updateDownloadStatus(ContentInfo cInfo) {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			mIsHasSdcard = true;
		} else {
			mIsHasSdcard = false;
		}
		// Creates all four folders up front so that later file writes into ro/, co/, icons/ and
		// tmp/ have a parent directory.
		if (mIsHasSdcard) {
			File DestRoDir = new File(contentDir() + "ro/");
			File DestCoDir = new File(contentDir() + "co/");
			File DestIconsDir = new File(contentDir() + "icons/");
			File DestTmpDir = new File(contentDir() + "tmp/");
			if (!DestRoDir.exists()) {
				DestRoDir.mkdirs();
			}
			if (!DestCoDir.exists()) {
				DestCoDir.mkdirs();
			}
			if (!DestIconsDir.exists()) {
				DestIconsDir.mkdirs();
			}
			if (!DestTmpDir.exists()) {
				DestTmpDir.mkdirs();
			}

			String iconUrl = cInfo.getThumbUrl();
			String iconName = getFileName(iconUrl);
			String productGuid = cInfo.getProductGuid();
			String coUrl = cInfo.getCoUrl();
			String bookname = cInfo.getProductName();
			String booktype = cInfo.getOriginFileType();
			// Drops the first character of the type before converting it, whereas
			// downloadBannerBook passes the type whole.
			booktype = BookMarketCommonTool.convertFileType(booktype
					.substring(1));
			String bookAuthor = cInfo.getAuthor();
			String booksize = "";
			int bookproductid = cInfo.getProductId();
			HttpURLConnection conn = null;
			// Opening the connection and reading Content-Length only sizes the book. Any failure
			// is swallowed and leaves booksize as "", and an unknown length gives "-1".
			try {
				conn = (HttpURLConnection) new URL(coUrl)
						.openConnection();
				booksize = conn.getContentLength() + "";
			} catch (Exception e) {
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			String Download_Progress = "0";
			String bookaddress = cInfo.getmSavePath();
			// A save path already on the ContentInfo wins; otherwise it becomes
			// co/<accountId>_<last URL segment>. It is stored back so DownLoadService receives the
			// same path.
			if (bookaddress == null) {
				bookaddress = contentDir() + "co/" + accountId + "_"
						+ getFileName(coUrl);
				cInfo.setmSavePath(bookaddress);
			}
			String bookimage = contentDir() + "icons/" + accountId
					+ "_" + iconName;

			// The helper is opened here and closed only after the cursor at the end of this
			// branch.
			mBookMarketDBHelper.open();
			String selection = " Book_Address = ? ";
			String[] selectionArgs = { bookaddress };
			String[] colums = { "Book_id",
					"Book_Address",
					"Product_Guid",
					"Account_id" };
			// Matches on Book_Address alone, so one row is found for the file whatever the
			// account; columns come back as 0 id, 1 address, 2 GUID, 3 account.
			Cursor mBuyCursor = mBookMarketDBHelper.fetchNiceData(
					"Book_INF", colums, selection,
					selectionArgs, null, null, null);
			if (mBuyCursor.getCount() == 0) {
				String[] fields = { "Account_id", // 用户注册流见Id
						"Book_Name", // 书名
						"Book_Type", // 文件打开类型
						"Book_Author", // 作者
						"Book_Size", // 书大小
						"Book_Address", // 文件存放地址
						"Book_Image", // 封面地址
						"Download_Url", // 下载路径
						"Download_Progress", // 下载进度
						"Download_State", // 下载状态（正在下载，等待下载，下载暂停，下载结束）
						"Product_Guid", // 产品的全网唯一识别GUID,用来定位产品信息
						"Content_Source",
						"Download_Tag", // 下载标签
						"Book_ProductId", // 产品Id
						"Book_Web_Image" };
				// Download_State and Download_Tag are written as "1", the same value as
				// DOWNLOADING.
				String[] data = { mBookMarketCommonTool.mFindAccountId() + "",
						bookname, booktype, bookAuthor, booksize, bookaddress,
						bookimage, coUrl, Download_Progress, "1", productGuid,
						cInfo.getContentSource(), "1", bookproductid + "",
						cInfo.getWebThumbUrl() };
				mBookMarketDBHelper.insertData("Book_INF",
						fields, data);
				startDownLoadService(cInfo);
			} else {
				int book_id = mBuyCursor.getInt(0);
				String book_address = mBuyCursor.getString(1);
				File mBookFile = new File(book_address);
				int accountid = mBuyCursor.getInt(3);
				// A row whose file has gone from storage is deleted and inserted again, without
				// Book_Web_Image, before the download restarts.
				if (!mBookFile.exists()) {
					String whereClause1 = " Book_id = ? ";
					String[] whereArgs1 = { book_id + "" };
					mBookMarketDBHelper.deleteEachData(
							"Book_INF", whereClause1,
							whereArgs1);
					String[] fields = { "Account_id",
							"Book_Name",
							"Book_Type",
							"Book_Author",
							"Book_Size",
							"Book_Address",
							"Book_Image",
							"Download_Url",
							"Download_Progress",
							"Download_State",
							"Product_Guid",
							"Content_Source",
							"Download_Tag",
							"Book_ProductId", };
					String[] data = { mBookMarketCommonTool.mFindAccountId()
							+ "", bookname, booktype, bookAuthor, booksize,
							bookaddress, bookimage, coUrl, Download_Progress,
							"1", productGuid, cInfo.getContentSource(), "1",
							bookproductid + "", };
					mBookMarketDBHelper.insertData("Book_INF",
							fields, data);
					startDownLoadService(cInfo);
				} else {
					// The file exists but was recorded for another account, so a second row is
					// added for the current account; no download is started because the file is
					// already there.
					if (accountid != mBookMarketCommonTool.mFindAccountId()) {
						String[] fields = { "Account_id", // 用户注册流见Id
								"Book_Name", // 书名
								"Book_Type", // 文件打开类型
								"Book_Author", // 作者
								"Book_Size", // 书大小
								"Book_Address", // 文件存放地址
								"Book_Image", // 封面地址
								"Download_Url", // 下载路径
								"Download_Progress", // 下载进度
								"Download_State", // 下载状态（正在下载，等待下载，下载暂停，下载结束）
								"Product_Guid", // 产品的全网唯一识别GUID,用来定位产品信息
								"Content_Source",
								"Download_Tag", // 下载标签
								"Book_ProductId", };
						String[] data = {
								mBookMarketCommonTool.mFindAccountId() + "",
								bookname, booktype, bookAuthor, booksize,
								bookaddress, bookimage, coUrl,
								Download_Progress, "1", productGuid,
								cInfo.getContentSource(), "1",
								bookproductid + "", };
						mBookMarketDBHelper.insertData(
								"Book_INF", fields, data);
					}
					// Checks ro/<GUID from the row>_<device id>.oro and calls DownloadRoFile only
					// when that file is absent.
					String Book_RoAddress = contentDir() + "ro/"
							+ mBuyCursor.getString(2)
							+ DownloadUtil.split
							+ mBookMarketCommonTool.mGetDeviceId()
							+ ".oro";
					if (!new File(Book_RoAddress).exists()) {
						DownloadRoFile(cInfo);
					}
				}
			}
			// Runs on all three branches, releasing the cursor and the helper opened above.
			mBuyCursor.close();
			mBookMarketDBHelper.close();
		}
	}

	/**
	 * 下载内容
	 * 
	 * @param context
	 * @param bannerBook
	 * @param mBookMarketDBHelper
	 * @param mIsHasSdcard
	 */
	public void downloadBannerBook(Context context, ContentInfo bannerBook,
			BookMarketDBHelper mBookMarketDBHelper, boolean mIsHasSdcard) {
		// Uses the passed helper and storage flag, not the fields; this method never calls open()
		// or close() on the helper.
		if (mIsHasSdcard) {
			File DestRoDir = new File(contentDir() + "ro/");
			File DestCoDir = new File(contentDir() + "co/");
			File DestIconsDir = new File(contentDir() + "icons/");

			File DestTmpDir = new File(contentDir() + "tmp/");
			if (!DestRoDir.exists()) {
				DestRoDir.mkdirs();
			}
			if (!DestCoDir.exists()) {
				DestCoDir.mkdirs();
			}
			if (!DestIconsDir.exists()) {
				DestIconsDir.mkdirs();
			}
			if (!DestTmpDir.exists()) {
				DestTmpDir.mkdirs();
			}

			String iconUrl = bannerBook.getThumbUrl();
			String iconName = getFileName(iconUrl);
			String productGuid = bannerBook.getProductGuid();
			String coUrl = bannerBook.getCoUrl();
			String bookname = bannerBook.getProductName();
			String booktype = bannerBook.getOriginFileType();
			booktype = BookMarketCommonTool.convertFileType(booktype);
			String bookAuthor = bannerBook.getAuthor();
			String booksize = "";
			int bookproductid = bannerBook.getProductId();
			// A full GET is issued only to read the entity length; the connection manager is shut
			// down in finally whether or not it succeeds.
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet();
				httpGet.setURI(new URI(coUrl));
				HttpResponse httpResponse = client.execute(httpGet);
				HttpEntity entity = httpResponse.getEntity();
				// HttpEntity reports a negative length when the server sends none, so Book_Size
				// may be "-1"; on an exception it stays "".
				booksize = entity.getContentLength() + "";
				System.out.println("HttpClient size" + booksize);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("size exception", "" + e);
			} finally {
				client.getConnectionManager().shutdown();
			}
			String Download_Progress = "0";
			// Always rebuilds the path from the current accountId and the URL and overwrites any
			// save path on bannerBook.
			String bookaddress = contentDir() + "co/" + accountId + "_"
					+ getFileName(coUrl);
			String bookimage = contentDir() + "icons/" + accountId
					+ "_" + iconName;
			bannerBook.setmSavePath(bookaddress);
			String[] fields = { "Account_id", // 用户注册流见Id
					"Book_Name", // 书名
					"Book_Type", // 文件打开类型
					"Book_Author", // 作者
					"Book_Size", // 书大小
					"Book_Address", // 文件存放地址
					"Book_Image", // 封面地址
					"Download_Url", // 下载路径
					"Download_Progress", // 下载进度
					"Download_State", // 下载状态（正在下载，等待下载，下载暂停，下载结束）
					"Product_Guid", // 产品的全网唯一识别GUID,用来定位产品信息
					"Content_Source",
					"Download_Tag", // 下载标签
					"Book_ProductId",
					"Book_CreateTime",
					"Book_Web_Image",
					"Book_SizeFromXml", };
			// Unlike updateDownloadStatus, the row starts in state IDLE and also records a
			// creation time in milliseconds and the size taken from XML.
			String[] data = { accountId + "", bookname, booktype, bookAuthor,
					booksize, bookaddress, bookimage, coUrl, Download_Progress,
					IDLE + "", productGuid, bannerBook.getContentSource(), "1",
					bookproductid + "", System.currentTimeMillis() + "",
					bannerBook.getWebThumbUrl(),
					bannerBook.getContentSizeFromXml() + "" };
			// A row is inserted only if none exists for this account and address, so repeated
			// calls with the same book add nothing.
			Cursor mShelvesCursor = mBookMarketDBHelper.fetchNiceData(
					"Book_INF", new String[] {
							"Account_id, Book_Address" },
					"Account_id=? AND Book_Address=?",
					new String[] { accountId + "", bookaddress }, null, null,
					null);
			if (!mShelvesCursor.moveToNext()) {
				mBookMarketDBHelper.insertDataShelf("Book_INF",
						fields, data);
			}
			mShelvesCursor.close();
		}
	}

	/**
	 * 下载内容封面
	 * 
	 * @param iconUrl
	 */
	public void DownloadImage(String iconUrl) {
		// Does nothing for a null or empty URL, or one ending in "/", since getFileName then
		// returns "".
		String mIconName = getFileName(iconUrl);
		String tmpSuffix = ".tmp";
		if (!"".equals(mIconName)) {
			File DestIconsDir = new File(contentDir() + "icons/");
			if (!DestIconsDir.exists()) {
				DestIconsDir.mkdirs();
			}
			File file = new File(contentDir() + "icons/" + accountId
					+ "_" + mIconName);
			Log.e("pizi2", "mIconName " + mIconName + " iconUrl " + iconUrl);
			// An existing cover is never fetched again. The image goes first to a .tmp file beside
			// it, and an empty or failed download never takes the final name.
			if (!file.exists()) {
				File tmpFile = new File(contentDir() + "icons/"
						+ accountId + "_" + mIconName + tmpSuffix);
				try {
					if (!tmpFile.exists()) {
						tmpFile.createNewFile();
					}
					// A null bitmap means the fetch or decode failed, so the placeholder .tmp file
					// is removed before returning.
					Bitmap tmp = DownloadImg(iconUrl);
					if (tmp == null) {
						tmpFile.delete();
						return;
					}
					// The cover is re-encoded as JPEG at quality 100 whatever format the server
					// sent, keeping the original file name.
					OutputStream out = new FileOutputStream(tmpFile);
					tmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					if (tmpFile.length() > 0) {
						tmpFile.renameTo(file);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 下载RO
	 * 
	 * @param contentInfo
	 */
	public boolean DownloadRoFile(ContentInfo contentInfo) {
		String productGuid = contentInfo.getProductGuid();
		String iconUrl = contentInfo.getThumbUrl();
		DownloadImage(iconUrl);
		boolean downLoadRoSuccess = false;
		// The file is named ro/<accountId>_<GUID>_<device id>.oro, and true is returned without
		// any request when it already exists.
		String roFile = contentDir() + "ro/" + accountId + "_"
				+ productGuid + "_" + mBookMarketCommonTool.mGetDeviceId()
				+ ".oro";
		File roUrlFile = new File(roFile);
		HttpURLConnection roDownLoadConnection = null;
		// Returns true only when the file already existed or a roFile element was written in this
		// call. A non-200 reply, an exception or a reply without roFile gives false.
		if (!roUrlFile.exists()) {
			BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
					context);
			String roUrlReqXml = mBookMarketGetReqXml.getRoUrlXml(productGuid,
					mBookMarketCommonTool.mGetDeviceId());
			// The request body is the XML from BookMarketGetReqXml, sent by POST with a 5-second
			// read timeout.
			String mRoUrl = HttpUtil.MARKET_ROOT_2 + "/web/product/DownloadSVR!qryRo.action";
			try {
				URL url = new URL(mRoUrl);
				byte[] data = roUrlReqXml.getBytes();
				roDownLoadConnection = (HttpURLConnection) url.openConnection();
				roDownLoadConnection.setDoInput(true);
				roDownLoadConnection.setDoOutput(true);
				roDownLoadConnection.setRequestMethod("POST");
				roDownLoadConnection.setReadTimeout(5000);
				roDownLoadConnection.setRequestProperty("Content-Type",
						"text/xml;charset=utf-8");
				roDownLoadConnection.setRequestProperty("Content-Length",
						String.valueOf(data.length));
				OutputStream outStream = roDownLoadConnection.getOutputStream();
				outStream.write(data);
				outStream.flush();
				outStream.close();
				if (roDownLoadConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String roXmlString = HttpUtil.responseFromInputStream(roDownLoadConnection
							.getInputStream());
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					XmlPullParser parser = factory.newPullParser();
					ByteArrayInputStream bais = new ByteArrayInputStream(
							roXmlString.getBytes());
					InputStreamReader isr = new InputStreamReader(bais);
					parser.setInput(isr);
					// Walks every event until the end of the document, reacting only to start
					// tags; when several roFile elements appear, the first one written wins,
					// because of the exists() check below.
					for (int command = parser.getEventType(); command != XmlPullParser.END_DOCUMENT; command = parser
							.next()) {
						String tag = parser.getName();
						switch (command) {
						case XmlPullParser.START_TAG:
							if ("roUrl".equals(tag)) {

							} else if ("roFile".equals(tag)) {
								// nextText reads the element's text content, which is written to
								// the .oro file as it is.
								String roFileString = parser.nextText();
								File DestRoDir = new File(
										contentDir() + "ro/");
								if (!DestRoDir.exists()) {
									DestRoDir.mkdirs();
								}
								if (!roUrlFile.exists()) {
									roUrlFile.createNewFile();
									FileWriter rofw = new FileWriter(roUrlFile);
									rofw.write(roFileString);
									rofw.flush();
									rofw.close();
									downLoadRoSuccess = true;

								}
							}
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				downLoadRoSuccess = false;
			} finally {
				if (roDownLoadConnection != null) {
					roDownLoadConnection.disconnect();
				}
			}
			return downLoadRoSuccess;
		} else {
			downLoadRoSuccess = true;
		}
		return downLoadRoSuccess;
	}

	/**
	 * 返回文件名
	 * 
	 * @param url
	 * @return 文件名
	 */
	private String getFileName(String url) {
		String filename = "";
		if (url != null && !"".equals(url)) {
			int start = url.lastIndexOf("/");
			int end = url.length();
			filename = url.substring(start + 1, end);
		}
		return filename;
	}

	/**
	 * 网络请求，获取封面图片
	 * 
	 * @param imgPath
	 * @return 封面图片
	 */
	private static Bitmap DownloadImg(String imgPath) {
		Bitmap bmp = null;
		try {
			// Returns null on a malformed URL, an I/O error, or data that BitmapFactory cannot
			// decode; DownloadImage relies on that null to discard its .tmp file.
			URL imgUrl = new URL(imgPath);
			URLConnection con = imgUrl.openConnection();
			InputStream inStream = con.getInputStream();
			bmp = BitmapFactory.decodeStream(inStream);
			inStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * 跳转到后台下载服务类
	 * 
	 * @param contentInfo
	 */
	public void startDownLoadService(ContentInfo contentInfo) {
		// Passes the ContentInfo under "CONTENTINFO" and the integer 5 under "tag"; putExtra only
		// accepts the object because ContentInfo is Parcelable or Serializable.
		Intent downLoadIntent = new Intent(context, DownLoadService.class);
		downLoadIntent.putExtra("CONTENTINFO", contentInfo);
		downLoadIntent.putExtra("tag", 5);
		context.startService(downLoadIntent);
	}
}
