/*
 * Downloads update files from a configured web root into the app cache and maps between
 * web-relative names and cache file names. A web path has its slashes turned into tildes and its
 * extension replaced by a common suffix, which gives a flat file under the cache directory. Each
 * instance remembers which URLs it has already downloaded and skips them. One instance is shared,
 * created with the first context passed in. It also opens http and https URLs in a viewer and
 * checks whether any network is connected.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NetLoaderHelper
{
	private final Context mContext;
	private static NetLoaderHelper mHandler;
	private static final String updateRelativeUrl_en = "fa_money_update.xml";
	private static final String updateRelativeUrl_zh = "fa_money_update_zh.xml";

	/**
	 * Tell the update file url;
	 */
	public static String getUpdateUrl()
	{
		String local = Locale.getDefault().getLanguage();
		// Returns a relative name, not a full URL; any language code containing "zh" selects the
		// Chinese file.
		String PrfPath = (local != null  && (local.contains("zh") || local.contains("ZH")))?updateRelativeUrl_zh:updateRelativeUrl_en;
		return PrfPath;
	}
	private NetLoaderHelper(Context context)
	{
		this.mContext = context;
	}

	/**
	 * Later calls return the first instance and ignore their context, so an application context
	 * avoids holding an activity.
	 */
	public static NetLoaderHelper CreateHelperHandler(Context context)
	{
		if (NetLoaderHelper.mHandler == null)
		{
			NetLoaderHelper.mHandler = new NetLoaderHelper(context);
		}
		return NetLoaderHelper.mHandler;
	}

	public static String WebFileName2CacheFileName(String webname)
	{
		if (webname == null)
			return null;

		String tmp = new String(webname);
		if (tmp.contains("~"))
			;
		// Makes a web path flat: "update/list.xml" becomes "update~list.xml".
		return tmp.replaceAll("/", "~");
	}
	public static String CacheFileName2WebFileName(String cachename)
	{
		if (cachename == null)
			return null;

		String tmp = new String(cachename);
		if (tmp.contains("/")){
			// Drops the directory part of a full cache path before turning tildes back into
			// slashes, so "/c/update~list.xml" gives "update/list.xml".
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
		}

		return tmp.replaceAll("~", "/");
	}

	// The update host, read through a setting whose default is the device's address.
	public static final String WebRootPath = System.getProperty("zaltero.update.root",
			"https://cdn01.updates.example/pub/reader/android/update/");
	
	public static final int UpdatetFileState_Failed = -1;
	public static final int UpdatetFileState_Started = 0;
	public static final int UpdatetFileState_Successed = 1;
	public static int mUpdatetFileState = NetLoaderHelper.UpdatetFileState_Successed;
	private static final boolean Debug_Application_By_Local = false;
	public static final String SdcardCacheRelativePath = "/.zalteroReader/cache/";
	public static final boolean mDisableUseSdcard = true;
	
	public static final boolean Use_System_Browser_Open_Url = true;
	public static final String SelfDataCachePath = "/";
	public static final String FileCommonSuffix = "zaltero";
	
	public String getCacheFileFullPathByRelativePath(String filename)
	{
		if(filename == null || mContext == null)
			return null;
		// Returns null without a context or a filename; LoadFileByRelativePath then gets an
		// ErrorException from the download.
		return this.getCacheFileFullPathByRelativePath(filename, mContext.getCacheDir().getAbsolutePath(), false);
	}
	public String getCacheFileFullPathByRelativePath(String filename,String cachePath,boolean inSdcard)
	{
		String result = null;
		if(filename == null)
			result = null;
		else{
			
			StringBuilder sb = new StringBuilder(cachePath);
			if(inSdcard)
				sb.append(NetLoaderHelper.SdcardCacheRelativePath);
			else
				sb.append(SelfDataCachePath);
			// Only the part after the last dot is replaced. With cachePath "/c", "update~list.xml"
			// becomes "/c/update~list.zaltero", and a name with no dot just gets ".zaltero" added.
			int lastindex = filename.lastIndexOf('.');
			if(lastindex < 0)
				sb.append(filename);
			else sb.append(filename.substring(0, lastindex));
			sb.append('.');
			sb.append(NetLoaderHelper.FileCommonSuffix);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Per-instance record of URLs already saved; an entry is added only after a download completes
	 * without an exception, so failed ones are retried.
	 */
	private Map<String,Boolean> cacheFileMap = new HashMap<String,Boolean>();
	private void downloadUTF8File(String urlStr,String localfullpath) throws IOException,ErrorException
	{
		if(urlStr == null || localfullpath == null)
			throw new ErrorException("url path or local path is null");
		
		Boolean cached = this.cacheFileMap.get(urlStr);
		// A URL that is already recorded returns at once without checking that the cached file
		// still exists.
		if(cached != null)
		{
			if(this.cacheFileMap.get(urlStr))
				return;
		}
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream in = null;
		FileWriter fw = null;
		try {
		urlConn.setDoInput(true);
		urlConn.setConnectTimeout(5 * 1000);
		urlConn.setRequestProperty("Charsert", "UTF-8");
		urlConn.connect();
		in = urlConn.getInputStream();
		// The body is decoded as UTF-8, and FileWriter writes it back using the platform's default
		// charset.
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		File f = new File(localfullpath);
		fw = new FileWriter(f);
		String str = null;
        char[] buffer =new char[8192];
        int count = 0;
        // read returns -1 at the end of the stream, which ends the loop.
        while((count = reader.read(buffer))>0){
        	str = new String(buffer,0,count);
            fw.write(str);
        }
        fw.flush();
        int responseCode = urlConn.getResponseCode();
		} finally {
			// Runs on success and on failure; when an exception is thrown, the URL is not
			// recorded.
			close(fw, in, urlConn);
		}
		this.cacheFileMap.put(urlStr, true);
	}
	private void downloadRawFile(String urlStr,String localfullpath) throws IOException,ErrorException
	{
		if(urlStr == null || localfullpath == null)
			throw new ErrorException("url path or local path is null");
		
		Boolean cached = this.cacheFileMap.get(urlStr);
		if(cached != null)
		{
			if(this.cacheFileMap.get(urlStr))
				return;
		}
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream in = null;
		FileOutputStream fs = null;
		try {
		urlConn.setDoInput(true);
		urlConn.setConnectTimeout(5 * 1000);
		urlConn.connect();
		in = urlConn.getInputStream();
		File f = new File(localfullpath);
		fs = new FileOutputStream(f);
        byte[] buffer =new byte[8192];
        int count = 0;
        // Bytes are copied unchanged, in chunks of up to 8192.
        while((count = in.read(buffer))>0){
            fs.write(buffer, 0, count);
        }
        fs.flush();
        int responseCode = urlConn.getResponseCode();
		} finally {
			close(fs, in, urlConn);
		}
		this.cacheFileMap.put(urlStr, true);
	}

	/** Closes the file and the download's stream, each even if the other fails, then the connection. */
	private static void close(Closeable file, InputStream in, HttpURLConnection urlConn) throws IOException
	{
		try {
			// Each later close still runs when an earlier one throws, so the connection is always
			// disconnected.
			if (file != null) file.close();
		} finally {
			try {
				if (in != null) in.close();
			} finally {
				urlConn.disconnect();
			}
		}
	}
	
	public void LoadFileByRelativePath(String path,boolean rawfile) throws IOException,ErrorException
	{
		// The full URL uses the original path with its slashes; only the local file name is
		// flattened.
		String fullUrl = WebRootPath + path;
		path = WebFileName2CacheFileName(path);
		String localfilepath = this.getCacheFileFullPathByRelativePath(path);
		if(rawfile)
			this.downloadRawFile(fullUrl, localfilepath);
		else this.downloadUTF8File(fullUrl, localfilepath);
	}

	public static void GotoShowHtml(Context context, String url)
	{
		// Any other scheme, or null, is ignored without any message.
		if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
		{
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(it);
		}
	}
	
	public static boolean isNetworkAvailable(Activity mActivity)
	{
    	// Uses the application context, so the check does not depend on the activity's own
    	// context.
    	Context context = mActivity.getApplicationContext();
    	ConnectivityManager connectivity = (ConnectivityManager)
    	context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity != null)
    	{
    		NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null)
    		{
    			int N = info.length;
    			for (int i = 0; i < N; i++)
    			{
    				// Returns true as soon as any network reports CONNECTED; with no manager or no
    				// networks the result is false.
    				if (info[i].getState() == NetworkInfo.State.CONNECTED)
    				{
    					return true;
    				}
    			}
    		}
    	}        
    	return false;
    }
}
