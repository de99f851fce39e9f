/*
 * Runs Tencent OAuth in a WebView. It loads the "url" extra and looks for a verifier in two
 * places: the "v" parameter of each finished page URL, and the markup that pages pass to the
 * "Methods" bridge. A verifier found is stored in TencentMicoblogInterface.mVerifier, and
 * GetAccessTokenAsyncTask exchanges it off the UI thread. That task then binds the account, keeps
 * the token for sharing, or fetches user info and registers, depending on static flags in
 * BindSettingActivity and BookMarketShare2Activity. Results reach mOauthHandler, which shows
 * toasts or finishes the activity, and all steps share the static
 * BookMarketLoginActivity.mTencentUser.
 */
package com.Zaltero.bookmarket.tecent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.bookmarket.BindSettingActivity;
import com.Zaltero.bookmarket.BookMarketCommonTool;
import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.bookmarket.BookMarketGetReqXml;
import com.Zaltero.bookmarket.BookMarketLoginActivity;
import com.Zaltero.bookmarket.BookMarketShare2Activity;
import com.Zaltero.bookmarket.RegistUserTool;
import com.Zaltero.bookmarket.RegisterCA;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.MD5Util;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Oauth authorization through a WebView
 */
public class OauthAuthorizeWebViewActivity extends Activity {
	private static final int ACTION_AUTH_CODE_FAIL = 6;
	private static final int ACTION_REGIST_DONE = 3;
	private static final int ACTION_REGIST_ERROR = 4;
	private static final int GET_TOKEN_FAIL = 9;
	/**
	 * Has the same value as the literal network-error case in mOauthHandler and as NET_ERROR in
	 * OauthTencentAsynTask, so either constant selects that branch.
	 */
	private static final int NET_ERROR = -268042235;
	public static final String TAG = "OauthAuthorizeWebViewActivity";
	public WebView mWebView;
	/**
	 * Lets the anonymous WebView clients below reach the activity without qualifying this.
	 */
	final Activity mActivity = this;
	private ProgressDialog mLoadURLDialog;
	private ToastUtil toastUtil ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features before setContentView; this one enables the title-bar
		// progress that onProgressChanged drives.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.oauth_authorize_webview);			
		mWebView = (WebView) findViewById(R.id.web);
		toastUtil = new ToastUtil(this);
		
		Intent intent = getIntent();
		if (intent.equals(null)) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		// Without a "url" extra the method returns before any WebView client is installed, leaving
		// an empty page.
		if (!bundle.containsKey("url")) {
			return;
		}
		String url = bundle.getString("url");

		WebSettings webSettings;
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		mWebView.requestFocus();

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress as 0 to 100 while Activity.setProgress takes 0 to
				// 10000, so a page 50 percent loaded shows as 5000.
				mActivity.setProgress(progress * 100);
			}
		});

		mWebView.loadUrl(url);

		// Pages can call Methods.getHTML(markup) from JavaScript to hand their content to
		// JavaScriptInterface.
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "Methods");
		
		WebViewClient webviewclient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(TAG, "WebView onPageStarted");
				super.onPageStarted(view, url, favicon);
				// Redirects fire onPageStarted again, so a new cancelable loading dialog opens
				// only when none is showing.
				if ((mLoadURLDialog == null || !mLoadURLDialog.isShowing())) {
					mLoadURLDialog = ProgressDialog.show(OauthAuthorizeWebViewActivity.this, mActivity.getResources().getString(R.string.bm_loading_page), mActivity
							.getResources().getString(R.string.bm_please_wait), true, true);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "WebView onPageFinished");
				System.out.println("url is " + url);
				if (mLoadURLDialog != null && mLoadURLDialog.isShowing()) {
					mLoadURLDialog.dismiss();
				}
				
				// Reads the "v" parameter of the finished page's URL through URLAnalysis; an empty
				// result starts no token request.
				String verifier = getVerifier(url);
				
				System.out.println("verifier found: " + !TextUtil.isEmpty(verifier));
				if (!TextUtil.isEmpty(verifier)) {					 
					//we get the verifier, use it to get accesstoken now.
					TencentMicoblogInterface.mVerifier = verifier;
					new GetAccessTokenAsyncTask(OauthAuthorizeWebViewActivity.this).execute();				
				}
				
				super.onPageFinished(view, url);
			}
			
			private String getVerifier(String url) {
				  return new URLAnalysis(url).getParam("v");
			}
		};
		mWebView.setWebViewClient(webviewclient);
	}

	/**
	 * Runs on a worker thread, started either by mOauthHandler or by
	 * GetAccessTokenAsyncTask.doInBackground. The outcome goes back through mOauthHandler, so the
	 * UI work happens on the main thread.
	 */
	private void doGetTokenAndRegist(Map<String, String> params) {
		// get token
		try {
			// 判断tokenId是否存在
			HttpUtil.getToken(this);
			SharedPreferences prefs = getSharedPreferences(
					"xhrd_sharepre", 0);
			// A tokenId still missing after HttpUtil.getToken ends the flow with GET_TOKEN_FAIL,
			// and no registration is attempted.
			String tokenID = prefs.getString("tokenId",
					null);
			Message msg = new Message();
			if (tokenID == null) {
				msg.what = GET_TOKEN_FAIL;
			} else {
				ZalteroApplication.et("BookMarketRegistActivity",
						"----------Regist get tokenId success-----------");

				ZalteroApplication.et("BookMarketRegistActivity",
						"----------Regist get authcode success-----------");
				RegistUserTool.doTencentRegistAction(params,
						OauthAuthorizeWebViewActivity.this);
				// RegistUserTool reports success through its static mIsRegestOK, read right after
				// the call returns.
				if (RegistUserTool.mIsRegestOK) {
					msg.what = ACTION_REGIST_DONE;
				} else {
					msg.what = ACTION_REGIST_ERROR;
				}
			}
			mOauthHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			toastUtil.showToast(R.string.bm_loginerror);
		}
	}

	/**
	 * 构建注册参数
	 * 
	 * @return 返回值
	 */
	private Map<String, String> getRegistInfo() {

		// Reads the static mTencentUser, so the user info must already be fetched;
		// GetAccessTokenAsyncTask calls getUserInfo before it gets here.
		String screenName = BookMarketLoginActivity.mTencentUser.mNickName;
		String petName = BookMarketLoginActivity.mTencentUser.mPetName;
		// Only "1" maps to "M"; any other value, null included, becomes "W".
		String sex = "1".equals(BookMarketLoginActivity.mTencentUser.mSex) ? "M"
				: "W";
		String otherPlatUID = BookMarketLoginActivity.mTencentUser.mAccessTokenSecret;
		String openId = BookMarketLoginActivity.mTencentUser.mUser_id;
		String url = BookMarketLoginActivity.mTencentUser.mLogoUrl;
		String password = "123456";
		// The fixed password is hashed with MD5Util before it is put in the request.
		password = MD5Util.MD5ToHex(password);

		// 注册http设置
		Map<String, String> registParams = new HashMap<String, String>();
		// The nickname is prefixed, e.g. "reader" becomes "qq_reader", and the same value is used
		// for v8Name.
		registParams.put("loginName", "qq_" + screenName);
		registParams.put("password", password);
		registParams.put("v8Name", "qq_" + screenName);
		registParams.put("phoneNum", "");
		registParams.put("petName", petName);
		registParams.put("referrer", "");
		registParams.put("sex", sex);
		registParams.put("openId", openId);
		registParams.put("v8Ico", url);
		registParams.put("otherplatformId", "2");
		registParams.put("otherPlatUID", otherPlatUID);
		registParams.put("accessToken",
				BookMarketLoginActivity.mTencentUser.mAccessToken);
		return registParams;
	}

	/**
	 * 构建绑定参数并将腾讯账号绑定到服务器，成功后保存到数据库
	 */
	private void initBindInfo() {
		Map<String, String> params = new HashMap<String, String>();
		String mToken = BookMarketLoginActivity.mTencentUser.mAccessToken;
		String otherPlatUID = BookMarketLoginActivity.mTencentUser.mAccessTokenSecret;
		String openId = BookMarketLoginActivity.mTencentUser.mUser_id;
		String otherplatformId = "2";
		String effectiveTime = "";
		String type = "3";
		String isSendOutLink = "";
		params.put("platformId", otherplatformId);
		params.put("platformUid", otherPlatUID);
		params.put("accessToken", mToken);
		params.put("effectiveTime", effectiveTime);
		params.put("type", type);
		params.put("isSendOutLink", isSendOutLink);
		params.put("openId", openId);
		// The bind flag is cleared before the request, so a later token task takes the bind branch
		// only if the flag is set again.
		BindSettingActivity.mIsBindToTencent = false;
		bindTokenToXHRD(params);
		// Success is judged by the static HttpUtil.mResponseCode left by bindTokenToXHRD. Only
		// then are the token secret and access token written to the Account_INF row of the current
		// account.
		if (HttpUtil.mResponseCode.equals("00000000")) {
			BindSettingActivity.mBindQQSuccess = true;
			BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
			dbHelper.open();
			dbHelper.updateDBData("Account_INF", new String[] { "QQ_OtherplatformUid", "QQ_Accesstoken" },
					new String[] { otherPlatUID, mToken }, " Account_id = ? ",
					new String[] { "" + BookMarketCommonTool.getAccountId(this) });
			dbHelper.close();
		}
	}

	private void bindTokenToXHRD(Map<String, String> params) {
		try {
			BookMarketGetReqXml getRequestXml = new BookMarketGetReqXml(this);
			String bindRequestXml = getRequestXml.getBindRequestXml(params);
			// Posts the bind request XML to the weiboBound action. Nothing is returned; callers
			// read HttpUtil's static response fields afterwards.
			HttpUtil.getHttpResponse(HttpUtil.MARKET_ROOT + "/web/product/ThirdPartySVR!weiboBound.action",
					bindRequestXml, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there even
	 * when a worker thread sends the message. Besides this class, RegisterCA also gets this
	 * handler through setMessageHandler.
	 */
	private Handler mOauthHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -268042239: {
				// 继续注册流程 (the token and registration requests run off the UI thread)
				final Map<String, String> registParams = getRegistInfo();
				new Thread() {
					public void run() {
						doGetTokenAndRegist(registParams);
					}
				}.start();
				break;
			}

			case -268042236: {
				toastUtil.showToast(R.string.bm_regist_invalid);
				break;
			}
			case ACTION_REGIST_DONE: {
				// 注册完毕，处理下一步
				finish();
				break;
			}
			case ACTION_REGIST_ERROR: {
				// Appends the description HttpUtil kept from the last request to the generic
				// registration error text.
				String regError = getResources().getString(R.string.bm_regist_error)+HttpUtil.mResponseDesc;
				toastUtil.showToast(regError);
				break;
			}
			case ACTION_AUTH_CODE_FAIL: {
				toastUtil.showToast(R.string.bm_get_authcode_error);
				break;
			}
			case GET_TOKEN_FAIL: {
				toastUtil.showToast(R.string.bm_token_error);
				break;
			}
			case -268042235: {
				// 网络错误
				toastUtil.showToast(R.string.bm_net_error);
				break;
			}

			case -268041982: {
				toastUtil.showToast(R.string.bm_init_error);
				break;
			}
			default:

			}

		};
	};

	// JS
	private class JavaScriptInterface {
		private static final String TAG = "JavaScriptInterface";
		private OauthAuthorizeWebViewActivity mActivity;

		public JavaScriptInterface(
				OauthAuthorizeWebViewActivity activity) {
			
			mActivity = activity;
		}

		// JS 执行interface 本地类
		public void getHTML(String html) {
			
			System.out.println(html);
			
			// The markup is checked for a verifier and for the phone-time error separately, so a
			// single page can start a token request and also close the activity.
			String verifier = getVerifier(html);
			
			System.out.println("JavaScriptInterface class get verifier: "
					+ !TextUtil.isEmpty(verifier));
			
			if (!TextUtil.isEmpty(verifier)) {
				Log.i(TAG, "verifier found");
				  
				//we get the verifier, use it to get accesstoken now.
				TencentMicoblogInterface.mVerifier = verifier;
				// a page calls the bridge on a thread of its own; the task, its dialog and the toast need the UI thread
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						new GetAccessTokenAsyncTask(mActivity).execute();
					}
				});
			}
			final String messageString = getErrorMessage(html);
			if (messageString != null) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						toastUtil.showToast(messageString);
						mActivity.finish();
					}
				});
			}
		}
		
		
    /**
     * Method:getErrorMessage
     * @param html
     * @return
     */
		private String getErrorMessage(String html) {			
			// The error is spotted by searching for a text taken from resources, but the toast
			// shows a different resource, the phone-time tip.
			String oauthErrorText = mActivity.getResources().getString(R.string.bm_oauthtoken_error);
			String phoneTimeErrorTips = mActivity.getResources().getString(R.string.bm_phonetime_error);
			String errMessage = null;			

			// indexOf must be above 0, so error text found at position 0 of the markup does not
			// count.
			if (html.indexOf(oauthErrorText) > 0) {
				errMessage = phoneTimeErrorTips;
			}
			
			return errMessage;
		}


		/**
		 * get verifier
		 * @param html
		 * @return
		 */
		public String getVerifier(String html) {
			
			String ret = "";
			// The pattern comes from string resources and only the first match is used.
			String regex = mActivity.getResources().getString(R.string.bm_oauthtoken_code_pattern);
			Pattern pattern = Pattern.compile(regex);			
			Matcher matcher = pattern.matcher(html);
			
			boolean result = matcher.find();
			if (result) {
				// The first four characters of the match are dropped, e.g. a match "abcd1234"
				// yields "1234"; with no match the empty string is returned.
				ret = matcher.group(0).substring(4);
			}
			
			return ret;
		}
	}
	
	
	/**
	 * 异步的方式去获取AccessToken
	
	 */
	private class GetAccessTokenAsyncTask extends AsyncTask {

		private ProgressDialog pd;
		private boolean isCancel = false;
		private OauthAuthorizeWebViewActivity mActivity;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		public GetAccessTokenAsyncTask(OauthAuthorizeWebViewActivity activity) {
			mActivity = activity;
		}

		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}

		@Override
		protected void onPreExecute() {

			System.out.println("onPreExecute run");
			// A spinner that cannot be cancelled blocks the screen until onPostExecute dismisses
			// it.
			pd = new ProgressDialog(mActivity);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle(mActivity.getResources().getString(R.string.bm_oauthtoken_doing));
			pd.setIcon(null);
			pd.setMessage(mActivity.getResources().getString(R.string.bm_please_wait));
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		/**
		 * 在后台线程中获取AccessToken，返回结果码供onPostExecute()使用
		 * 
		 */
		@Override
		protected Object doInBackground(Object... params) {

			System.out.println("doInBackground run");

			// Exchanges the verifier stored earlier. Only a return of 1 continues; any other value
			// ends as -2, shown as the OAuth token failure toast.
			int ret = TencentMicoblogInterface.getAccessToken(BookMarketLoginActivity.mTencentUser);

			if (ret == 1) {
				String mToken = BookMarketLoginActivity.mTencentUser.mAccessToken;
				String mTokenSecret = BookMarketLoginActivity.mTencentUser.mAccessTokenSecret;				
				
				// Three outcomes. In bind mode the user info is fetched and the account bound. In
				// share mode only the token is kept. Otherwise the user info is fetched and the
				// login registration runs.
				if (BindSettingActivity.mIsBindToTencent 
						|| BookMarketShare2Activity.mShareToTencent) {
						
					
					if (BindSettingActivity.mIsBindToTencent) {
						TencentMicoblogInterface
								.getUserInfo(BookMarketLoginActivity.mTencentUser);
						initBindInfo();
					} else {
						BookMarketLoginActivity.mTencentUser.mAccessToken = mToken;
						BookMarketLoginActivity.mTencentUser.mAccessTokenSecret=mTokenSecret;
					}
					// Returns 1 whether or not the bind succeeded, so onPostExecute finishes the
					// activity either way.
					return 1;
				}else {
					
					ret = TencentMicoblogInterface.getUserInfo(BookMarketLoginActivity.mTencentUser);
					if (ret == 1) {
						// With no network, NET_ERROR goes to the handler and 0 is returned, which
						// onPostExecute handles only by closing the dialog.
						if(!NetWorkUtil.checkNet(OauthAuthorizeWebViewActivity.this)){
							Message myMessage = new Message();
							myMessage.what = NET_ERROR;
							mOauthHandler.sendMessage(myMessage);
							return 0;
						}
						
				        SharedPreferences preferences = getSharedPreferences("xhrd_sharepre", MODE_PRIVATE);
				        boolean mIsRegisted = preferences.getBoolean("isregisted", false);
				        // Before the first registration RegisterCA is started and reports through
				        // mOauthHandler; after that, registration runs directly on this background
				        // thread.
				        if (mIsRegisted == false) {
				        	RegisterCA ca = new RegisterCA(OauthAuthorizeWebViewActivity.this);
							ca.setMessageHandler(mOauthHandler);
							ca.start();
				        }else{			        	
				            Map<String, String> registParams = getRegistInfo();
					        doGetTokenAndRegist(registParams);
				        	
				        }
						
						return 1;
					} else {
						// -1 means getUserInfo failed; the toast adds
						// TencentMicoblogInterface.mReturnCode.
						return -1;
					}
				}
			}	
			else {
				return -2;
			}
		}

		

		/**
		 * 表示在调用publishProgress()之后，在UI线程中将要调用的操作
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			System.out.println("onProgressUpdate run");
			super.onProgressUpdate(values);

		}

		/**
		 * 后台操作执行完后的操作。 参数：doInBackground()的返回值 doInBackground()的返回值作为
		 * onPostExecute()方法的参数
		 */
		@Override
		protected void onPostExecute(Object result) {

			System.out.println("onPostExecute run");
			super.onPostExecute(result);

			// Every path in doInBackground returns a boxed int, so this cast holds for every
			// result.
			int resultCode = (Integer) result;
			pd.dismiss();
			switch (resultCode) {
			case 1:
				// Only when sharing to Tencent does the caller get RESULT_OK with authState true;
				// in the other cases the activity finishes without setting a result.
				if(BookMarketShare2Activity.mShareToTencent){					
					Intent intent = new Intent();
		    		intent.putExtra("authState", true);
		    		mActivity.setResult(RESULT_OK, intent);
				}
				mActivity.finish();
				break;
			
			case -1:
				String errorString = mActivity.getResources().getString(R.string.bm_getuserinfo_fail)+ TencentMicoblogInterface.mReturnCode;
				toastUtil.showToast(errorString);
				break;
			case -2:
				toastUtil.showToast(R.string.bm_getoauthtoken_fail);
				break;
			default:
				break;
			}
		}

	}
}
