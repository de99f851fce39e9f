/*
 * Starts a native HTTP server on the WIFI share path and shows the address to open in a browser.
 * onCreate builds the views with a progress dialog, then InitThread starts the server off the UI
 * thread and posts COPY_DONE to myHandler, which closes the dialog and shows either the URL or a
 * failure text. isHttpStart records whether the server is running. The back button and the back
 * key both go through onKeyBack, which asks first while uploads are in progress, and onDestroy
 * stops a server still marked as running.
 */
package com.Zaltero.bookmarket.WIFI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Zaltero.bookmarket.LoadingProgressDialog;
import com.Zaltero.bookmarket.LocalBookTransActivity;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.nd.miniserver.JNIInterface;
import com.weibo.android.R;

public class WIFITransFileActivity extends Activity 
{
	private Button bm_WIFIBackBtn;
	private TextView bm_WIFIValueTV, bm_WIFIDirectTV;
	private static final int WIFI_PORT = 9999;
	private static final String TAG = "WIFITransFileActivity";
	/*地址拷贝完毕*/
	private static final int COPY_DONE = 100;
	/*地址拷贝启动时为true*/
	private boolean isCopying = false;
	private LoadingProgressDialog progressDialog;
	private ToastUtil toastUtil;
	private boolean isHttpStart = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bm_wifiscan);
		initViews();
		bindOnClickListeners();
		// This must be set before the thread starts, since InitThread only calls httpStart while
		// it is true.
		isCopying = true;
		new InitThread().start();
	}

	private void initViews()
	{
		bm_WIFIBackBtn = (Button)findViewById(R.id.btn_wifiback);
		bm_WIFIValueTV = (TextView)findViewById(R.id.bm_wifivalue);
		bm_WIFIDirectTV = (TextView)findViewById(R.id.bm_wifidirect);
		bm_WIFIDirectTV.setText(LocalBookTransActivity.mWifiSharePath);
		progressDialog = new LoadingProgressDialog(this);
		progressDialog.setTitle(null);
		progressDialog.setMessage(getResources().getString(R.string.bm_wifi_init));
		progressDialog.show();
		toastUtil = new ToastUtil(this);
	}
	
	private void bindOnClickListeners()
	{
		bm_WIFIBackBtn.setOnClickListener(new WIFITransFileOnClickListener());
	}
	
	private class WIFITransFileOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			onKeyBack();
		}
	}
	
	static { 
		// Runs once when the class is loaded, so the native library is in place before any
		// JNIInterface call made from the thread or the key handlers.
		System.loadLibrary("miniserver");
    }
	
	private class InitThread extends Thread
	{
		@Override
		public void run() {
			try
			{
				if (isCopying)
				{
					// The share path goes in as both of the first two arguments, and the returned
					// flag decides what refreshView shows.
					isHttpStart = JNIInterface.httpStart(LocalBookTransActivity.mWifiSharePath, LocalBookTransActivity.mWifiSharePath,
							WIFITransFileActivity.this, WIFI_PORT);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				// Done in finally so COPY_DONE is posted even when httpStart throws, otherwise the
				// progress dialog would never close; isHttpStart then stays false.
				isCopying = false;
				Message msg = new Message();
				msg.what = COPY_DONE;
				myHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch the views, which
	 * InitThread must not do.
	 */
	private Handler myHandler = new Handler()
	{		
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case COPY_DONE:
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				refreshView();
				break;
			}
		}
	};
	
	private String getIPAddress()
	{
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wm.getConnectionInfo();
		int ipadd = wifiinfo.getIpAddress();
		// The int holds the address low byte first, so each shift takes the next octet; for
		// example 0x0403020A gives 10.2.3.4.
		String address = new StringBuilder().append(((ipadd >> 0) & 0xFF))
				.append(".").append((ipadd >> 8) & 0xFF).append(".")
				.append((ipadd >> 16) & 0xFF).append(".")
				.append((ipadd >> 24) & 0xFF).toString();
		return address;
	}
	
	private void refreshView()
	{
		if (isHttpStart)
		{
			String hostAddr = getIPAddress();
			// The port is written out here and has to equal WIFI_PORT given to httpStart.
			bm_WIFIValueTV.setText("http://"+hostAddr+":9999/");
		}
		else
		{
			bm_WIFIValueTV.setText(getResources().getString(R.string.bm_wifitext3));
		}
	}
	
	private void onKeyBack()
	{
		// A positive count means uploads are still running, so the user is asked before the server
		// stops; a count of zero or less stops it and closes at once.
		int num = JNIInterface.httpIsUploadfile();
		if (num > 0)
		{
			showAlertDialog();
		}
		else
		{
			JNIInterface.httpStop(false);
			// Clearing the flag keeps onDestroy from stopping the server a second time.
			isHttpStart = false;
			finish();
		}
	}
	
	private void showAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.bm_wifi_alerttitle));
		builder.setMessage(this.getResources().getString(R.string.bm_wifi_alertmessage));
		builder.setPositiveButton(getResources().getString(R.string.bm_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JNIInterface.httpStop(false);
				isHttpStart = false;
				WIFITransFileActivity.this.finish();
			}
		});
		// Cancel only closes the dialog and leaves the server running.
		builder.setNegativeButton(getResources().getString(R.string.bm_cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			onKeyBack();
			// Returning true consumes the key, so the default finish cannot skip the upload check.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only stops a server that was never stopped through onKeyBack or the dialog.
		if (isHttpStart)
		{
			JNIInterface.httpStop(false);
			isHttpStart = false;
		}
		if(toastUtil!=null){
			toastUtil.cancelToast();
			toastUtil=null;
		}
	}
}
