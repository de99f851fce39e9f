/*
 * Runs the first step of the Tencent OAuth login in the background. After a network check it calls
 * TencentMicoblogInterface.requestVerifier for the shared mTencentUser while a blocking spinner
 * shows. Afterwards it turns the returned code into a toast, or into a NET_ERROR message sent to
 * the caller's handler.
 */
package com.Zaltero.bookmarket.tecent;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.bookmarket.BookMarketLoginActivity;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

public class OauthTencentAsynTask extends AsyncTask {
	private static final String TAG = "OauthTencentAsynTask";
	private Context mLoginActivity;
	private ProgressDialog pd;
	private Handler myHandler;
	private ToastUtil toastUtil ;
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public OauthTencentAsynTask(Context context,Handler handler,ToastUtil util) 
	{
		
		mLoginActivity = context;
		myHandler = handler;
		toastUtil = util;
	}

	
	@Override
	protected void onPreExecute() 
    {
		ZalteroApplication.et(TAG,"Login Thread onPreExecute");
		
		pd = new ProgressDialog(mLoginActivity);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle(mLoginActivity.getResources().getString(R.string.bm_handing_data));
		pd.setIcon(null);
		pd.setMessage(mLoginActivity.getResources().getString(R.string.bm_please_wait));
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.show();

		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		
		ZalteroApplication.et(TAG,"Login Thread doInBackground run");

		// The offline case returns at once, without calling requestVerifier, and is forwarded to
		// the handler in onPostExecute.
		if(!NetWorkUtil.checkNet(mLoginActivity))
		{
			//Connectivity Issues
			return NET_ERROR;
		}
		
		// The result code alone decides what onPostExecute shows; this class does not read the
		// verifier itself.
		int result = TencentMicoblogInterface.requestVerifier(BookMarketLoginActivity.mTencentUser,mLoginActivity,100);
		
		return result;
	}
	
	
	@Override
	protected void onProgressUpdate(Object... values) 
	{
		ZalteroApplication.et(TAG,"Login Thread onProgressUpdate run");
		
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		ZalteroApplication.et(TAG,"Login Thread onPostExecute run");
		
		super.onPostExecute(result);
		
		int resultID = (Integer) result;
		
		// -2 and the pair -1 and 0 show toasts, and NET_ERROR is left to the caller's handler. Any
		// other code, success included, shows nothing here.
		switch (resultID) {
		case -2:
			toastUtil.showToast(R.string.bm_getrequesttoken_fail);
			break;
		case NET_ERROR:
			Message msg = new Message();
			msg.what = NET_ERROR;
			myHandler.sendMessage(msg);
			break;
		case -1:
		case 0:
			toastUtil.showToast(R.string.bm_access_webkit_error);
			break;
		default:
			break;
		}
		// The dialog is dismissed after the switch, so it closes on every result path.
		pd.dismiss();
	}

	/**
	 * Same value as NET_ERROR in OauthAuthorizeWebViewActivity.
	 */
	private final static int NET_ERROR = -268042235;
	
}
