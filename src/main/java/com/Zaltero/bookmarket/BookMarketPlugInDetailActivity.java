/*
 * Shows one plug-in's details and downloads, cancels or removes its native library file. onCreate
 * reads the "typename" extra, then initData picks the address, file name, preference key and
 * images for that type, initViews fills the page and starts a background size query, and
 * mDecideFuckUI sets which controls show from mIsSupported and mIsDownload. A StartDownload thread
 * streams the file into app-private storage and reports through mPlugInHandler, which updates
 * progress, deletes the file on failure, and on success stores true under the type's preference
 * key for initData to read on later visits. Only the PDF type has a download address.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BookMarketPlugInDetailActivity extends Activity{
	private ImageView mImageView;
	private ImageView mImageviewDetail;
	private int mImageViewId;
	private int mImageViewDetailId;
	private TextView PlugNameTop;
	private TextView PlugNamedown;
	private TextView PlugNotice;
	private Button PlugInUninstall;
	private TextView PlugInSize;
	private TextView PlugDownloaded;
	private TextView PlugDownloadedValue;
	private Button PlugInOPE;
	private Button PlugInBack;
	private String SharedPreKey;
	private String SoFilePath;
	private String SoName;
	private String TypeName;
	private boolean mIsSupported = false;
	private int SoFileSize;
	private int SoDownloadedSize = 0;
	private String Type;
	/**
	 * True while a download is wanted; the UI thread clears it to cancel, and the reading loop
	 * checks it before every write.
	 */
	private volatile boolean mIsDownload = false;
	/** The download the page shows; a cancelled one still reading leaves the file and flag to it. */
	private volatile StartDownload mDownload;
	private ProgressBar PlugInPrg;
	private ToastUtil toastUtil;
	private String DownloadUrl;
	private String TAG = "BookMarketPlugInDetail";
	private static final int DOWNLOAD_START = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int DOWNLOAD_SUCCESS = 2;
	private static final int DOWNLOAD_DOING = 3;
	private static final int PLUGIN_NET_ERROR = 4;
	private static final int PLUGIN_NO_URL = 5;
	
	/**
	 * Messages come from the download thread and the click listener; handling them here keeps view
	 * and preference changes on the thread that created the activity.
	 */
	private Handler mPlugInHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case DOWNLOAD_START:
				// SoFileSize comes from the size query started in initViews, so it is 0 if that
				// query failed or has not returned yet.
				PlugInPrg.setMax(SoFileSize);
				break;
			case DOWNLOAD_FAIL:
				// A failed or cancelled download deletes the partial file so no half-written
				// library stays at SoFilePath.
				File file = new File(SoFilePath);
				if (file.exists()) {
					file.delete();
				}
				mIsSupported = false;
				mDecideFuckUI();
				break;
			case DOWNLOAD_SUCCESS:
				mIsSupported = true;
				mDecideFuckUI();
				
				SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mSharedPreferences.edit();
				mEditor.putBoolean(SharedPreKey, true);
				mEditor.commit();
				break;
			case DOWNLOAD_DOING:
				PlugInPrg.setProgress(SoDownloadedSize);
				int x = 0;
				try {
					// Example: 51200 of 204800 bytes gives 25%; when SoFileSize is 0 the division
					// throws, the catch keeps x at 0 and the label reads 0%.
					x = SoDownloadedSize*100/SoFileSize;
				} catch (Exception e) {
					e.printStackTrace();
				}
				PlugDownloadedValue.setText(new StringBuilder(String.valueOf(x)).append("%").toString());
				break;
			case PLUGIN_NET_ERROR:
				toastUtil.showToast(R.string.bm_net_error);
				break;
			case PLUGIN_NO_URL:
				toastUtil.showToast(R.string.bm_no_url);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bm_plugin_detail);
		
		Type = getIntent().getStringExtra("typename");
		
		initData();
		initViews();
		bindOnClickListeners();
	}
	
	private void initViews() {
		PlugNameTop = (TextView) findViewById(R.id.bm_plugindetail_name);
		PlugNamedown = (TextView) findViewById(R.id.bm_plugin_name);
		PlugNotice = (TextView) findViewById(R.id.bm_plugin_notice);
		PlugInSize = (TextView) findViewById(R.id.bm_plugin_size);
		PlugDownloaded = (TextView) findViewById(R.id.bm_plugin_downloaded);
		PlugDownloadedValue = (TextView) findViewById(R.id.bm_plugin_downloadedvalue);
		mImageviewDetail = (ImageView) findViewById(R.id.image_plugin_detail);
		
		PlugInBack = (Button) findViewById(R.id.bm_plugin_back);
		PlugInOPE = (Button) findViewById(R.id.bm_plugin_ope);
		PlugInUninstall = (Button) findViewById(R.id.bm_plugin_uninstall);
		PlugInPrg = (ProgressBar) findViewById(R.id.plugin_prg);
		
		mImageView = (ImageView)findViewById(R.id.bm_plugin_Icon);
		mImageView.setBackgroundResource(mImageViewId);
		
		mImageviewDetail.setBackgroundResource(mImageViewDetailId);
		
		PlugNameTop.setText(TypeName);
		PlugNamedown.setText(TypeName);
		// the notice text uses "T" as a placeholder for the plug-in type
		PlugNotice.setText(getResources().getString(R.string.bm_book_plugin_notice).replace("T", TypeName));
		
		if (NetWorkUtil.checkNet(this)) {
			// the size is asked of the host off the UI thread, which may not use the network
			new Thread() {
				public void run() {
					SoFileSize = getPlugInSize(DownloadUrl);
					runOnUiThread(new Runnable() {
						public void run() {
							// An unreachable host, or the empty address every type but PDF has,
							// makes getPlugInSize return 0, which shows as a blank size.
							if (SoFileSize == 0) {
								PlugInSize.setText("");
							} else {
								PlugInSize.setText(BookMarketCommonTool.GetFileSizeString(SoFileSize));
							}
						}
					});
				}
			}.start();
		} else {
			PlugInSize.setText("");
		}
		
		mDecideFuckUI();
	}
	
	/**
	 * An installed PDF shows the downloaded label and uninstall button; otherwise a running
	 * download turns the action button into cancel with progress, MP3, MP4 and EPUB hide the
	 * action button and clear the notice, and anything else, TXT included, offers the download
	 * button. The installed state only counts for names ending in PDF.
	 */
	private void mDecideFuckUI() {
		if (mIsSupported && TypeName.endsWith("PDF")) {
			PlugInOPE.setVisibility(View.GONE); 
			PlugInPrg.setVisibility(View.GONE); 
			PlugDownloadedValue.setVisibility(View.GONE); 
			
			PlugDownloaded.setVisibility(View.VISIBLE); 
			PlugInUninstall.setVisibility(View.VISIBLE);
		} else {
			PlugDownloaded.setVisibility(View.GONE); 
			PlugInUninstall.setVisibility(View.GONE);
			
			if (mIsDownload) {
				PlugInOPE.setText(getResources().getString(R.string.bm_cancle));
				PlugInPrg.setVisibility(View.VISIBLE); 
				PlugDownloadedValue.setVisibility(View.VISIBLE); 
			} else if (TypeName.endsWith("MP3") || TypeName.endsWith("MP4") || TypeName.endsWith("EPUB")) {
				PlugInOPE.setVisibility(View.GONE); 
				PlugNotice.setText("");
			} else {
				PlugInOPE.setVisibility(View.VISIBLE); 
				PlugInOPE.setText(getResources().getString(R.string.bm_book_plugin_download));
				PlugInPrg.setVisibility(View.GONE); 
				PlugDownloadedValue.setVisibility(View.GONE); 
			}
		}
	}

	/**
	 * Type must be one of the five strings the list page sends; each branch sets the preference
	 * key, address, file name, display name and both images for that type.
	 */
	private void initData() {
		SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
		if (Type.equals("pdf")) {
			SharedPreKey = "isPDFsupported";
			DownloadUrl = System.getProperty("zaltero.plugin.root", "https://img.bookmarket.example") + "/download/Plug/libPDFNative.so";
			SoName = "libPDF.so";
			TypeName = "PDF";
			mImageViewId = R.drawable.pdf_plugin;
			mImageViewDetailId = R.drawable.pdf_plugin_detail;
		} else if (Type.equals("mp3")) {
			SharedPreKey = "isMP3supported";
			DownloadUrl = "";
			SoName = "libMP3.so";
			TypeName = "MP3";
			mImageViewId = R.drawable.mp3_plugin;
			mImageViewDetailId = R.drawable.mp3_plugin_detail;
		} else if (Type.equals("mp4")) {
			SharedPreKey = "isMP4supported";
			DownloadUrl = "";
			SoName = "libMP4.so";
			TypeName = "MP4";
			mImageViewId = R.drawable.mp4_plugin;
			mImageViewDetailId = R.drawable.mp4_plugin_detail;
		} else if (Type.equals("txt")) {
			SharedPreKey = "isTXTsupported";
			DownloadUrl = "";
			SoName = "libTXT.so";
			TypeName = "TXT";
			mImageViewId = R.drawable.txt_plugin;
			mImageViewDetailId = R.drawable.txt_plugin_detail;
		} else if (Type.equals("epub")) {
			SharedPreKey = "isEPUBsupported";
			DownloadUrl = "";
			SoName = "libEPUB.so";
			TypeName = "EPUB";
			mImageViewId = R.drawable.epub_plugin;
			mImageViewDetailId = R.drawable.epub_plugin_detail;
		}
		// Set true by the DOWNLOAD_SUCCESS handler and back to false by the uninstall button.
		mIsSupported = mSharedPreferences.getBoolean(SharedPreKey, false);

		// Resolves to the same private file that openFileOutput(SoName, 0) writes in
		// StartDownload, so delete and download act on one path.
		SoFilePath = getFileStreamPath(SoName).getAbsolutePath();
		
		toastUtil = new ToastUtil(this);
	}
	
	private void bindOnClickListeners() {
		PlugInBack.setOnClickListener(new BookMarketPlugInDetailOnClickListener());
		PlugInOPE.setOnClickListener(new BookMarketPlugInDetailOnClickListener());
		PlugInUninstall.setOnClickListener(new BookMarketPlugInDetailOnClickListener());
	}
	
	private class BookMarketPlugInDetailOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Message msg_net;
			Message msg_nourl;
			switch (id) {
			case R.id.bm_plugin_back:
				finish();
				break;
			case R.id.bm_plugin_ope:
				// A second press during a download only clears the flag; the running thread sees
				// it, leaves its loop and sends DOWNLOAD_FAIL, which deletes the partial file.
				if (mIsDownload) {
					mIsDownload = false;
					mDecideFuckUI();
				} else {
					// The flag is set before the checks and cleared again when there is no network
					// or no address; for TXT the empty address leads to the no-URL toast.
					mIsDownload = true;
					if (!NetWorkUtil.checkNet(BookMarketPlugInDetailActivity.this)) {
						mIsDownload = false;
						msg_net = new Message();
						msg_net.what = PLUGIN_NET_ERROR;
						mPlugInHandler.sendMessage(msg_net);
					} else if ("".equals(DownloadUrl)) {
						mIsDownload = false;
						msg_nourl = new Message();
						msg_nourl.what = PLUGIN_NO_URL;
						mPlugInHandler.sendMessage(msg_nourl);
					} else {
						// The UI switches to cancel-and-progress before the thread starts, and the
						// new thread becomes mDownload so any older one still reading stops at its
						// next check.
						mDecideFuckUI();
						mDownload = new StartDownload();
						mDownload.start();
					}
				}
				
				break;
			case R.id.bm_plugin_uninstall:
				// The file is deleted first, then the preference is cleared and the UI redrawn as
				// not installed.
				Uninstall();
				SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mSharedPreferences.edit();
				mEditor.putBoolean(SharedPreKey, false);
				mEditor.commit();
				mIsSupported = false;
				mDecideFuckUI();
				break;
			}
		}
	}
	private class StartDownload extends Thread {
		@Override
		public void run() {
			// A cancel that lands before the thread runs makes it exit without opening a
			// connection.
			if (mIsDownload) {
				Message msgerr;
				Message msgover;
				Message msgstart;
				Message msgdoing;
				InputStream in = null;
				FileOutputStream fos = null;
				HttpURLConnection urlcon = null;
				try {
					// The count restarts at 0 for each attempt; the handler reads this field for
					// the progress bar and percentage.
					SoDownloadedSize = 0;
					URL url = new URL(DownloadUrl);
					urlcon = (HttpURLConnection) url.openConnection();
					urlcon.setConnectTimeout(30 * 1000);
					urlcon.setReadTimeout(30 * 1000);
					
					msgstart = new Message();
					msgstart.what = DOWNLOAD_START;
					mPlugInHandler.sendMessage(msgstart);
					
					in = urlcon.getInputStream();
					// Mode 0 opens the private file for overwriting, so a new download replaces
					// any earlier file of the same name.
					fos = openFileOutput(SoName, 0);
					byte[] buffer = new byte[1024];
					int i;
					
					// stops early when the user cancels the download, or cancels it and starts it again
					while ((i = in.read(buffer)) != -1) {
						if (!mIsDownload || mDownload != this)
							break;
						fos.write(buffer, 0, i);
						SoDownloadedSize+=i;
						msgdoing = new Message();
						msgdoing.what = DOWNLOAD_DOING;
						mPlugInHandler.sendMessage(msgdoing);
					}
					// Reaching here after a normal end of stream reports success; a cleared flag
					// turns it into a failure, and a thread replaced by a newer download sends
					// nothing.
					fos.flush();
					msgover = new Message();
					msgover.what = DOWNLOAD_SUCCESS;
					if (!mIsDownload) {
						msgover.what = DOWNLOAD_FAIL;
					}
					if (mDownload == this)
						mPlugInHandler.sendMessage(msgover);
				} catch (Exception e) {
					msgerr = new Message();
					msgerr.what = DOWNLOAD_FAIL;
					if (mDownload == this)
						mPlugInHandler.sendMessage(msgerr);
					Log.e(TAG, e.toString());
				} finally {
					// Only the current download clears the flag, so an old thread finishing late
					// cannot cancel a newer one.
					if (mDownload == this)
						mIsDownload = false;

					try {
						if (fos != null) {
							fos.close();
						}
						if (in != null) {
							in.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Deletes the downloaded library if present; the log line records whether the file still
	 * exists afterwards.
	 */
	private void Uninstall() {
		File SoFile = new File(SoFilePath);
		if (SoFile.exists()) {
			SoFile.delete();
			Log.e(TAG, new StringBuilder(String.valueOf(SoFile.exists())).toString());
		}
	}

	/**
	 * Opens a connection only to read the reported content length, which is -1 when the server
	 * sends none; any exception, such as the malformed empty address, leaves the result at 0.
	 */
	private int getPlugInSize(String strUrl) {
		int contentSize = 0;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
			urlcon.setConnectTimeout(30 * 1000);
			urlcon.setReadTimeout(30 * 1000);
			contentSize = urlcon.getContentLength();
			urlcon.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contentSize;
	}
	
}
