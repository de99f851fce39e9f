/*
 * Wires an Android WebView to the book market's web pages. The constructor initializes a terminal
 * in SWCrypto from key, certificate and root files in app storage, configures the WebView and
 * loads the start address. Each navigation passes through mDoUrl, which appends the stored tokenId
 * and dpi for logged-in users or sends guests opening a product to the login activity; addresses
 * off the market servers go to other apps. Pages reach native code through a bridge registered as
 * "quatetix", whose methods sign, package and unpackage data with the terminal certificate and
 * reply with single-quoted JSON-like strings. A chrome client turns JavaScript alerts and confirms
 * into dialogs and drives the progress bar.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.TerminalUtil;
import com.quatetix.SWCrypto.Envelop;
import com.quatetix.SWCrypto.SWCrypto;
import com.weibo.android.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class QuatetixWebView {
	/**
	 * The WebView given to the constructor; it stays null when the no-argument constructor is
	 * used.
	 */
	private WebView browsers = null;
	private ProgressBar prg;
	/**
	 * Set to true only after loadUrl for the start address returns without throwing.
	 */
	private boolean navigateSuccess = false;
	private static final String LOG_TAG = "JsClient";
	/**
	 * Message code handled by mHandler, which stores the message's string object as the payment
	 * result.
	 */
	private static final int SW_PAY_RETURN_MSG = 0xF0090001;

	private SWCrypto swCrypto;
	/**
	 * userCertType and userpass are passed to every SWCrypto sign, package and unpackage call the
	 * bridge makes.
	 */
	private int userCertType = 0;
	private String userpass = null;
	private Activity m_pActivity;
	
	static final String CMD_USERS_PLUGIN = "cmd_user_plugin";
	private final static String CMD_PAY_PLUGIN = "cmd_pay_plugin";
	/**
	 * Stays 0 when construction completes. Otherwise it records where construction stopped: -4
	 * when there is no platform certificate path, -2 when terminal init fails, -1 when loading the
	 * start address throws.
	 */
	private int errCode = 0;
	/**
	 * Holds the last product id that mDoUrl parsed from an address, for both logged-in users and
	 * guests.
	 */
	public String ProductId;
	private Context ActivityContext;
	private String specId;
	private String terminalId;
	private String tokenId;
	private String apkCode;
	private BookMarketCommonTool mBookMarketCommonTool;
	private String MAIN_ACTION = "android.intent.gq.lthj";

	/**
	 * Stores a value pushed in from outside and raises m_bIsUnionReturn, so a poller can tell that
	 * a reply has arrived.
	 */
	public void setUnionReturn(String value) {
		Log.e(LOG_TAG, "QuatetixJavaScriptInterface unionpay return " + value);
		m_sUnionReturn = value;
		m_bIsUnionReturn = true;
	}

	public int getErrCode() {
		return errCode;
	}

	/**
	 * Leaves the WebView, the crypto instance and the context unset.
	 */
	public QuatetixWebView() {
	}

	/**
	 * Delegates with cloudview false; the five-argument constructor only logs that flag.
	 */
	public QuatetixWebView(Context context, WebView browser, ProgressBar prg,
			String navigateTo) {
		this(context, browser, prg, navigateTo, false);
	}

	/**
	 * The start address. onReceivedError falls back to it after a failure on any other address.
	 */
	private String HomePage = "";

	public QuatetixWebView(Context context, WebView browser, ProgressBar prg,
			String navigateTo, boolean cloudview) {
		Log.d(LOG_TAG, "begin->browser:" + browser + ",navigateTo:"
				+ navigateTo + ";useFilter:" + cloudview);
		this.browsers = browser;
		this.ActivityContext = context;
		this.HomePage = navigateTo;

		swCrypto = SWCrypto.getInstance();

		// The context must be an Activity; both dialogs and startActivityForResult rely on this
		// cast.
		m_pActivity = (Activity) context;
		mBookMarketCommonTool = new BookMarketCommonTool(ActivityContext);
		if (prg != null) {
			prg.setProgress(0);
			this.prg = prg;
		}
		// Absolute path of the platform certificate in app storage; the bridge reads the same file
		// into platCert.
		String platFormCertPath = context
				.getFileStreamPath(RegisterCA.sPlatformFile).getAbsolutePath();
		if (platFormCertPath == null) {
			errCode = -4;
			System.out
					.println("the config does not exist paltform certificate info.");
			return;
		}
		File file = new File(platFormCertPath);
		System.out.println("platFormCertPath:" + platFormCertPath);
		// The same password goes to initTerminal and is kept in userpass for later crypto calls.
		userpass = "DEVICE-KEY-PASSWORD";
		userCertType = 0;
		// initTerminal receives the absolute paths, as bytes, of the device key, device
		// certificate and root certificate files. These files must already exist in app storage.
		boolean rt = swCrypto.initTerminal(context
				.getFileStreamPath("DeviceKey").getAbsolutePath().getBytes(),
				context.getFileStreamPath("DeviceCert").getAbsolutePath()
						.getBytes(),
				context.getFileStreamPath("Root.der").getAbsolutePath()
						.getBytes(),
				"DEVICE-KEY-PASSWORD".getBytes(), userCertType
		);
		// On failure the method returns before any client, bridge or page is set up, so the
		// WebView stays blank.
		if (!rt) {
			errCode = -2;
			System.out
					.println("------------------init terminal failed.---------------------------");
			return;
		}

		final WebSettings settings = browser.getSettings();
		// JavaScript must be enabled for pages to call the "quatetix" bridge and for alerts and
		// confirms to reach MyWebChromeClient.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		
		settings.setDatabaseEnabled(true);

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportZoom(false);

		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);

		settings.setDefaultTextEncodingName("UTF-8");
		
		settings.setAppCacheMaxSize(1024*1024);
		
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("JsClient", "[onPageStarted]begin to load:" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			// Replaces the page with a fixed message. It then schedules a reload of the home page
			// after 3000 ms, passed through mDoUrl, but only when the failing address is not under
			// HomePage. Because of that check, a failing home page does not reload itself in a
			// loop.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				System.out.println("------web error----");
				browsers.loadData("网络异常，无法获取数据。请检查网络后重试。","text/html","UTF-8");
				
				if (failingUrl == null || !failingUrl.startsWith(HomePage)) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							browsers.loadUrl(mDoUrl(HomePage));
						}
					}, 3000);
				}
			}

			// Every navigation is rewritten by mDoUrl. A non-empty result that is not on a market
			// server is opened by another app with the unrewritten address; for example, a tel:
			// link, which mDoUrl leaves unchanged, goes to the dialer. An empty result, meaning
			// the login screen was started, skips that handoff. Returning true keeps the WebView
			// from loading the address on its own.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String mUrl = mDoUrl(url);

				if (mUrl.length() > 0 && !isMarketUrl(mUrl)) {
					try {
						ActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}

				// BookMarketMainActivity.isHomePage is static shared state that the activity
				// reads. It is true only when the rewritten address starts with the square main
				// page action.
				if (mUrl.startsWith(HttpUtil.MARKET_ROOT + "/web/square/V8Square!getGualityV8Main.action")) {
					BookMarketMainActivity.isHomePage = true;
				}else {
					BookMarketMainActivity.isHomePage = false;
				}
				
				Log.e("url", "isHomePage:"+ BookMarketMainActivity.isHomePage);
				
				view.loadUrl(mUrl);
				Log.e("url", mUrl);

				return true;
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Both arguments are the resend message, so a form resubmission always goes ahead
				// without asking.
				super.onFormResubmission(view, resend, resend);
			}
		});

		browser.setWebChromeClient(new MyWebChromeClient());
		System.out.println("--------setwebChromeClient-------");

		// Pages call the bridge as window.quatetix. Constructing it here reads the crypto handle
		// and platform certificate, so it must come after initTerminal succeeded.
		browser.addJavascriptInterface(new QuatetixJavaScriptInterface(),
				"quatetix");
		System.out.println("--------addJavascriptInterface-------");
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// A 240 dpi screen gets FAR zoom, 160 dpi gets MEDIUM, and every other density gets CLOSE.
		if (dm.densityDpi == 240)
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		else if (dm.densityDpi == 160) {
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else {
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
		// A null navigateTo throws at startsWith inside this try, which leaves errCode at -1.
		try {
			if (navigateTo.startsWith(HttpUtil.MARKET_ROOT + "/web/square/V8Square!getGualityV8Main.action")) {
				BookMarketMainActivity.isHomePage = true;
			}else {
				BookMarketMainActivity.isHomePage = false;
			}
			
			Log.e("url", "isHomePage:"+ BookMarketMainActivity.isHomePage);
			
			// The start address is loaded as given. It does not pass through mDoUrl, so no tokenId
			// or dpi is appended here.
			browser.loadUrl(navigateTo);
			Log.e("url", navigateTo);
			navigateSuccess = true;
			System.out.println("--------navigateSuccess-------");
		} catch (Exception e) {
			errCode = -1;
			System.out
					.println("-----------------load url failed.-------------------");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after the first "productId=" up to the next "&", or to the end. For
	 * example, "a?productId=42&x=1" gives "42". Callers check that the key is present, because
	 * indexOf's -1 would shift the start to index 9.
	 */
	private String mGetProductId(String mUrl) {
		String productId = "";
		String str = "productId=";
		int indexStart = mUrl.indexOf(str) + str.length();
		String tmp = mUrl.substring(indexStart, mUrl.length());
		if (tmp.contains("&")) {
			int indexend = tmp.indexOf("&");
			productId = tmp.substring(0, indexend);
		} else {
			productId = tmp;
		}
		return productId;
	}

	/**
	 * Same scan with the key "productName=": "p?productName=abc" gives "abc".
	 */
	private String mGetProductName(String mUrl) {
		String productId = "";
		String str = "productName=";
		int indexStart = mUrl.indexOf(str) + str.length();
		String tmp = mUrl.substring(indexStart, mUrl.length());
		if (tmp.contains("&")) {
			int indexend = tmp.indexOf("&");
			productId = tmp.substring(0, indexend);
		} else {
			productId = tmp;
		}
		return productId;
	}

	/**
	 * Same scan with "url=". The first occurrence wins, even one ending a longer name, and the
	 * value is returned still URL-encoded.
	 */
	private String mGetUrl(String mUrl) {
		String url = "";
		String str = "url=";
		int indexStart = mUrl.indexOf(str) + str.length();
		String tmp = mUrl.substring(indexStart, mUrl.length());
		if (tmp.contains("&")) {
			int indexend = tmp.indexOf("&");
			url = tmp.substring(0, indexend);
		} else {
			url = tmp;
		}
		return url;
	}
	
	/** Whether the address lies on one of the market's two servers, whose pages get the token and the bridge. */
	private static boolean isMarketUrl(String url) {
		return url.startsWith(HttpUtil.MARKET_ROOT + "/") || url.startsWith(HttpUtil.MARKET_ROOT_2 + "/");
	}

	// Logged-in users get tokenId and dpi appended; guests opening a product are sent to the login page
	private String mDoUrl(String Url) {
		// tel: addresses come back unchanged. Otherwise the "islogin" flag in the "xhrd_sharepre"
		// preferences decides whether to add credentials or redirect to login.
		String mUrl = Url;
		if (!Url.startsWith("tel:")) {
			boolean isLogin = ActivityContext.getSharedPreferences(
					"xhrd_sharepre", Context.MODE_PRIVATE).getBoolean("islogin", false);
			Log.e("url", "isLogin:" + isLogin);
			if (isLogin) {
				if (Url.contains("?")) {
					// A wrapped address in a url= parameter replaces the whole address, decoded
					// with the platform default charset.
					if (Url.contains("url=")) {
						String url = mGetUrl(mUrl);
						mUrl = URLDecoder.decode(url);
					}

					// A product link without a token is rebuilt as the market's detail page. For
					// example, a link ending "?productId=7" becomes MARKET_ROOT +
					// "/web/main2022/product/productDetail!initProductContentPage.action?dpi=D&tokenId=T&productId=7".
					if (mUrl.contains("productId=") && !mUrl.contains("tokenId=")) {
						Log.e("url", mUrl);
						ProductId = mGetProductId(mUrl); 
						Log.e("url", ProductId);
						String dpi = mBookMarketCommonTool.getDeviceWith();
						String tokenId = mBookMarketCommonTool.getTokenId();
						mUrl = HttpUtil.MARKET_ROOT + "/web/main2022/product/productDetail!"
								+ "initProductContentPage.action?" + "dpi="
								+ dpi + "&tokenId=" + tokenId + "&productId="
								+ ProductId;
					}
					
					// tokenId is added only for market servers, while dpi is added to any address
					// with a query. "?" or "&" is chosen by whether the address already has a
					// query.
					if(!mUrl.contains("tokenId=") && isMarketUrl(mUrl)){
						String tokenId = mBookMarketCommonTool.getTokenId();
						mUrl+=(mUrl.contains("?") ? "&" : "?") + "tokenId="+tokenId;
					}
					
					if(!mUrl.contains("dpi=")){
						String dpi = mBookMarketCommonTool.getDeviceWith();
						mUrl+=(mUrl.contains("?") ? "&" : "?") + "dpi="+dpi;
					}
					
				} else {
					mUrl += "?";
					if(!mUrl.contains("tokenId=")){
						String tokenId = mBookMarketCommonTool.getTokenId();
						String dpi = mBookMarketCommonTool.getDeviceWith();
						mUrl+="tokenId=" + tokenId
								+"&dpi="	+dpi;
					}
				}
			} else if (Url.contains("?") && Url.contains("productId=")
					&& !mUrl.contains("tokenId=")) {
				// For a guest, the product id is kept and an empty address is returned. Login
				// starts with request code 0 so the activity can react to its result.
				ProductId = mGetProductId(mUrl);
				mUrl = "";
				Intent intent = new Intent(ActivityContext,
						BookMarketLoginActivity.class);
				((Activity) ActivityContext).startActivityForResult(intent, 0);
			}
		}
		return mUrl;
	}

	public WebView getBrowser() {
		return browsers;
	}

	public boolean isNavigateSuccess() {
		return navigateSuccess;
	}

	/**
	 * Returns SWCrypto's result for releasing the terminal connection.
	 */
	public boolean destoryConnection() {
		return (swCrypto.destoryOne());
	}

	/**
	 * Bound to the looper of the thread that constructs this object. It carries the delayed home
	 * reload, otherAuth's loads and the payment result message.
	 */
	private Handler mHandler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        Log.e(LOG_TAG, "handleMessage msg.what is : " + Integer.toHexString(msg.what));
	        switch (msg.what){
	        case SW_PAY_RETURN_MSG:	        	
	        	m_sPayRet = (String)msg.obj;
	        	m_bPayReturn = true;
	    		Log.e(LOG_TAG, "handleMessage m_sPayRet : " + m_sPayRet);
	    		Log.e(LOG_TAG, "lock.notify ");
	    		break;
	        default:
	        	break;
	        }

	    }
	};

	private String m_sPayRet = null;
	private String m_sUnionReturn = null;
	boolean m_bPayReturn = false;
	private boolean m_bIsUnionReturn = false;
	
	/**
	 * Pages call these methods through the "quatetix" bridge. Each crypto method checks id and,
	 * when it is -1, returns a fixed error reply or an empty string without touching SWCrypto.
	 */
	final class QuatetixJavaScriptInterface {
		/**
		 * Fixed replies for sign failures (code -1), an uninitialized terminal (code -2), and
		 * other methods when the terminal is missing (code 0).
		 */
		private final static String errEnvelopReturn = "{'ret':{'code':-1,'errDesc':'system error.'},'certID':'','signResult':''}";
		private final static String errEnvelopInit = "{'ret':{'code':-2,'errDesc':'the teminal has not inited.'},'certID':'','signResult':''}";
		private final static String errObjectReturn = "{'code':0,'errDesc':'the teminal has not inited.'}";
		/**
		 * Handle read once when the bridge is built; -1 marks a terminal without a usable key.
		 */
		private long id = swCrypto.getHkey();
		/**
		 * Platform certificate bytes, read once, that are passed to every sign, package, unpackage
		 * and setAuthCode call.
		 */
		private byte[] platCert = TerminalUtil.getByteArrayFromFile(ActivityContext.getFileStreamPath(RegisterCA.sPlatformFile).getAbsolutePath());
		@JavascriptInterface
		public String getTerminalSpec() {
			specId = mBookMarketCommonTool.getDeviceSpecID();
			System.out.println("---------this spec is " + specId
					+ "------------------");
			return specId;
		}

		/**
		 * The IMEI is preferred; the MAC address is passed only when the IMEI is null.
		 */
		@JavascriptInterface
		public String getTerminalId() {
			String sIMEI = mBookMarketCommonTool.getIMEICode();
			String sMAC = mBookMarketCommonTool.getMACCode();
			if (sIMEI != null)
				sMAC = null;
			terminalId = mBookMarketCommonTool
					.getReloadTerminalIDfrom2(sIMEI,
							sMAC);
			System.out.println("----------the terminaid is " + terminalId
					+ "------------------");
			return terminalId;
		}

		@JavascriptInterface
		public String getApkCode() {
			// Returns a fixed code string and also keeps it in the outer apkCode field.
			apkCode = "APK-CODE-PLACEHOLDER";
			System.out.println("----------the apkCode is " + apkCode
					+ "------------------");
			return apkCode;
		}

		@JavascriptInterface
		public String getTokenId() {
			tokenId = mBookMarketCommonTool.getTokenId();
			System.out.println("----------the tokenId is loaded------------------");
			return tokenId;
		}

		/**
		 * Uses startActivity, unlike mDoUrl's startActivityForResult, so no result comes back to
		 * the page or the activity.
		 */
		@JavascriptInterface
		public void invokeLoginPage() {
			System.out.println("----------invokeLoginPage ------------------");
			Intent intent = new Intent(ActivityContext,
					BookMarketLoginActivity.class);
			ActivityContext.startActivity(intent);
		}

		/**
		 * Returns null when there is no terminal. Otherwise it builds an object from three env
		 * elements, taken as OS, Version and PATH, inserted without escaping.
		 */
		@JavascriptInterface
		public String getTerminalEnv() {
			String js = null;
			if (id != -1) {
				byte[][] envElements = swCrypto.getTerminalEnv();
				js = "{'OS' : '" + new String(envElements[0]) + "',"
						+ "'Version' : '" + new String(envElements[1]) + "',"
						+ "'PATH' : '" + new String(envElements[2]) + "'}";
			}
			return js;
		}

		@JavascriptInterface
		public String getTerminalAppVersion(String appName) {
			String js = "";
			if (id != -1) {
				js = new String(
						swCrypto.getTerminalAppVersion(appName.getBytes()));
			}
			return js;
		}

		/**
		 * Reply codes: 1 when the clock was set, -1 when the system refused, -2 when the seconds
		 * exceed a signed 32-bit int, -3 for a wrong length and -4 without a terminal. The length
		 * check is what rejects an empty string. Non-digit text throws NumberFormatException out
		 * of this method.
		 */
		@JavascriptInterface
		public String setTerminalTime(String time) {
			System.out.println("set Terminal Time.");
			int code;
			String errDesc;
			if (id != -1) {
				if (time != "" && time.length() == 14) {
					Calendar canlendar = Calendar.getInstance();

					// time is given as yyyyMMddHHmmss
					String years = time.substring(0, 4);
					String months = time.substring(4, 6);
					String days = time.substring(6, 8);

					String hours = time.substring(8, 10);
					String mins = time.substring(10, 12);
					String secs = time.substring(12, 14);

					// Calendar months are zero-based
					canlendar.set(Integer.parseInt(years),
							Integer.parseInt(months) - 1, Integer.parseInt(days),
							Integer.parseInt(hours), Integer.parseInt(mins),
							Integer.parseInt(secs));

					long when = canlendar.getTimeInMillis();

					if (when / 1000 < Integer.MAX_VALUE) {
						if (SystemClock.setCurrentTimeMillis(when)) {
							code = 1;
							errDesc = "success";
						} else {
							code = -1;
							errDesc = "set time failed";
						}
					} else {
						code = -2;
						errDesc = "Illegal time value.";
						System.out.println("error time.");
					}

				} else {
					code = -3;
					errDesc = "Illegal time format.";
				}
			} else {
				code = -4;
				errDesc = "init terminal failed.";
			}
			return "{'code':" + code + "," + "'errDesc':'" + errDesc + "'" +
					"}";

		}

		/**
		 * Signs the page's message with the platform certificate. SWCrypto's code 0 becomes 1 and
		 * any other code is negated, so 5 becomes -5. certID and the signature are inserted
		 * unescaped, and errDesc stays empty on this path. A null envelope gives the fixed -1
		 * reply.
		 */
		@JavascriptInterface
		public String signTerminalRequest(String inputMessage) {
			int code;
			String errDesc = "";
			String certID;
			byte[] certIDbytes;
			byte[] resultBytes;
			String resultStr;

			String js = null;
			System.out
					.println("-----------------signTerminalRequest----------------");
			System.out.println(inputMessage);
			if (id != -1) {
				System.out.println(inputMessage);
				Envelop envelop = swCrypto.signTerminalRequest(platCert, 0,
						userCertType, 
						userpass.getBytes(),
						inputMessage.getBytes());
				if (envelop == null) {
					System.out
							.println("-----------------signTerminalRequest error1----------------");
					js = errEnvelopReturn;
				} else {
					certIDbytes = envelop.getCertID();
					if (certIDbytes == null)
						certID = "";
					else
						certID = new String(certIDbytes);

					System.out.println("the certID is--------------- " + certID);

					resultBytes = envelop.getResult();
					if (resultBytes == null)
						resultStr = "";
					else
						resultStr = new String(resultBytes);

					System.out
							.println("-----------------signTerminalRequest resultStr----------------");
					System.out.println(resultStr);

					code = envelop.getCode();
					if (code == 0) {
						code = 1;
					} else {
						code = 0 - code;
					}

					js = "{" + "'ret':{'code':" + code + ",'errDesc':'"
							+ errDesc + "'}," + "'certID':'" + certID + "',"
							+ "'signResult':'" + resultStr + "'}";

				}
			} else {
				js = errEnvelopInit;
			}

			return js;
		}

		/**
		 * Parses exactly two "key=value" pairs joined by "&". For example,
		 * "memberAcct=u&memberPwd=p" gives {"u","p"}. Any other shape, including an extra "=" or
		 * an empty value, which split drops, leaves both entries null.
		 */
		private String[] getUserInfoFromPlat(String inputString) {
			Pattern p = Pattern.compile("&");
			Pattern q = Pattern.compile("=");
			String[] userInfo;
			String[] username;
			String[] password;
			String[] userAccount = new String[2];

			userInfo = p.split(inputString);

			if (userInfo != null && userInfo.length == 2) {
				username = q.split(userInfo[0]);
				password = q.split(userInfo[1]);
				if (username != null && password != null
						&& username.length == 2 && password.length == 2) {
					userAccount[0] = username[1];
					userAccount[1] = password[1];
				}
			}

			return userAccount;
		}

		/**
		 * Unpackages the platform's code and stores the account and password it holds. Reply
		 * codes: 1 when saved, -2 when saving fails, -3 when the text is not two pairs, and the
		 * negated errno otherwise. An errno of 0 with a null result therefore replies code 0.
		 */
		@JavascriptInterface
		public String setBandingInfo(String platformCode) {
			long code;
			String errDesc = "";
			String reply;
			Log.i("errmsg", "-----------set binding now---------");
			if (id != -1) {
				byte[] inputByte = platformCode.getBytes();
				byte[] result = swCrypto.unpackageData(platCert, 0,
						userCertType, userpass.getBytes(), inputByte);
				code = swCrypto.getErrno();
				System.out.println(code);
				if (code == 0 && result != null) {
					String resultStr = new String(result);
					String[] userAccount = getUserInfoFromPlat(resultStr);
					if (userAccount[0] != null && userAccount[1] != null) {
						boolean setUserInfoResult = mBookMarketCommonTool
								.setUserInfo(userAccount[0], userAccount[1]);
						if (setUserInfoResult) {
							code = 1;
							errDesc = "success";
						} else {
							code = -2;
							errDesc = "save account meesage error.";
						}
					} else {
						code = -3;
						errDesc = "wrong user account.";
					}
				} else {
					code = 0 - code;
					errDesc = "system error.";
				}
				Log.i("errmsg", errDesc);
				reply = "{'code':" + code + "," + "'errDesc':'" + errDesc + "'"
						+ "}";
			} else {
				reply = errObjectReturn;
			}
			return reply;
		}

		/**
		 * The reverse of setBandingInfo: packs the stored account as
		 * "memberAcct=...&memberPwd=..." and returns the packaged text. It returns empty when
		 * there is no terminal, no stored account or no packaged data.
		 */
		@JavascriptInterface
		public String getBandingInfo() {
			String userName;
			String auth = "";
			String reply = "";
			byte[] inputByte;
			byte[] packageData;
			String[] userInfo;
			String userAccount;
			Log.i("errmsg", "-----------get binding now---------");
			if (id != -1) {
				userInfo = mBookMarketCommonTool.getUserInfo();
				if (userInfo[0] != null && userInfo[1] != null) {
					userName = userInfo[0];
					userAccount = userInfo[1];
					auth = "memberAcct=" + userName + "&" + "memberPwd="
							+ userAccount;

					inputByte = auth.getBytes();
					packageData = swCrypto.packageData(platCert, 0,
							userCertType, userpass.getBytes(), inputByte);
					reply = packageData == null ? "" : new String(packageData);
					Log.i("errmsg", reply);
				}
			}
			return reply;
		}

		/**
		 * Only checks that the unpackaged text has the two-pair form; the pairs are not compared
		 * with the stored account. It then clears the stored account. Reply codes: 1 when cleared,
		 * -2 when clearing fails, -4 for bad form, -1 when unpackaging fails.
		 */
		@JavascriptInterface
		public String unBindingNotify(String platformCode) {
			Log.i("errmsg", "-----------unbinding now---------");
			int code;
			String errDesc;
			String reply;
			if (id != -1) {
				byte[] inputByte = platformCode.getBytes();
				byte[] result = swCrypto.unpackageData(platCert, 0,
						userCertType, userpass.getBytes(), inputByte);
				if (swCrypto.getErrno() == 0 && result != null) {
					String resultStr = new String(result);
					String[] userAccount = getUserInfoFromPlat(resultStr);
					if (userAccount[0] != null && userAccount[1] != null) {
						mBookMarketCommonTool.getUserInfo();
						boolean deleteUserInfoResult = mBookMarketCommonTool
								.setUserInfo("", "");
						// setUserInfo marks the user logged in; an unbound account is logged out
						ActivityContext.getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE)
								.edit().remove("islogin").commit();
						if (deleteUserInfoResult) {
							code = 1;
							errDesc = "success";
						} else {
							code = -2;
							errDesc = "delete user message error.";
						}
					} else {
						code = -4;
						errDesc = "Illegal infomation format";
					}
				} else {
					code = -1;
					errDesc = "system error.";
				}
				Log.i("show_result", "the unbinding result is " + code);
				reply = "{" + "'code':" + code + "," + "'errDesc':'" + errDesc
						+ "'" + "}";
			} else {
				reply = errObjectReturn;
			}
			return reply;
		}

		/**
		 * Prefixes the certificate info with "CERTID1=" and returns the whole string
		 * Base64-encoded.
		 */
		@JavascriptInterface
		public String getCertInfo() {
			String js = "";
			if (id != -1) {
				byte[] certInfoByte = swCrypto.getCertInfo();
				String certInfoStr = new String(certInfoByte);
				System.out.println(certInfoStr);
				certInfoStr = "CERTID1=" + certInfoStr;
				js = new String(Base64.encode(certInfoStr.getBytes()));
			}

			return js;
		}

		@JavascriptInterface
		public String getAuthCode() {
			String auth_code = "";
			if (id != -1) {
				byte[] resultByte = swCrypto.getAuthCode();
				auth_code = resultByte == null ? ""
						: new String(swCrypto.getAuthCode());
			}
			return auth_code;
		}

		/**
		 * SWCrypto's result is mapped through getObject, so 0 replies 1.
		 */
		@JavascriptInterface
		public String setAuthCode(String authCode) {
			String js;
			if (id != -1) {
				byte[] authcodeBytes = authCode.getBytes();
				int code = swCrypto.setAuthCode(platCert, 0,
						authcodeBytes);
				js = getObject(code);
			} else {
				js = errObjectReturn;
			}

			return js;
		}

		/**
		 * Maps 0 to code 1 with an empty errDesc. Any other code is negated with errDesc "error",
		 * so 3 gives code -3.
		 */
		private String getObject(int code) {
			String errDesc = "";
			if (code == 0) {
				code = 1;
			} else {
				code = 0 - code;
				errDesc = "error";
			}
			String js = "{'code' : " + code + "," +
					"'errDesc' : '" + errDesc + "'}";
			return js;
		}

		/**
		 * Parses the task JSON into a map and inserts it into the database. Any exception replies
		 * code -1. A null argument or a missing terminal replies errObjectReturn.
		 */
		@JavascriptInterface
		public String addDownloadTask(String jsonObj) {
			System.out.println("start to add task.");
			Log.i("test",
					"----------------begin download------------------------- id"
							+ id);
			System.out.println("----jsonObj---" + jsonObj);

			String js = errObjectReturn;
			ContentInfo cInfo;
			if (jsonObj == null) {
				Log.i("test", "taskJSON is null");
			} else {
				if (id != -1) {
					int code = 0;
					String errDesc = "";
					try {
						Map<String, String> task = TerminalUtil
								.getMapFromJson(jsonObj);
						cInfo = BookMarketCommonTool.insertDBfromMap(task, ActivityContext);
						if (cInfo != null) {
							cInfo.getCategoryId();
						}

						code = 1;

					} catch (Exception e) {
						e.printStackTrace();
						code = -1;
						errDesc = "update list.";
					}

					Log.i("test",
							"----------------end download-------------------------");
					Log.i("test", "----------------the result is " + code);

					js = "{'code':" + code + "," + "'errDesc':'" + errDesc
							+ "'}";
				} else {
					Log.i("test",
							"----------------end download-------------------------");
				}
			}
			return js;
		}

		@JavascriptInterface
		public void viewDownInfo() {
		}

		/**
		 * Starts BookMarketMainActivity with a "url" extra pointing at the v8Info page for the
		 * given v8Id, with the current tokenId and dpi. A missing v8Id only logs, and parse errors
		 * are swallowed.
		 */
		@JavascriptInterface
		public void viewWeiba(String jsonObj) {
			Map<String, String> task;
			String v8Id;
			String v8Name;
			String v8UserType;

			try {
				task = TerminalUtil.getMapFromJson(jsonObj);
				v8Id = task.get("v8Id");
				v8Name = task.get("v8Name");
				v8UserType = task.get("v8UserType");

				Log.e(LOG_TAG, "QuatetixJavaScriptInterface v8Id : " + v8Id);
				Log.e(LOG_TAG, "QuatetixJavaScriptInterface v8Name : " + v8Name);
				Log.e(LOG_TAG, "QuatetixJavaScriptInterface v8UserType : " + v8UserType);
				
				if (v8Id != null) {
					
					Intent intent = new Intent();
		            intent.setClass(ActivityContext, BookMarketMainActivity.class);  
		            try {
						HashMap<String, String> data = new HashMap<String, String>();
					    data.put("v8Id", v8Id);
						String content = HttpUtil.MARKET_ROOT + "/web/space/v8Info!queryV8Info.action?" + "tokenId="
								+ mBookMarketCommonTool.getTokenId() + "&dpi="
								+ mBookMarketCommonTool.getDeviceWith()
								+ "&v8Id=" + data.get("v8Id");
						intent.putExtra("url", content);
					} catch (Exception e) {
						e.printStackTrace();
					}
		                        
		            ActivityContext.startActivity(intent);  
				} else {
					Log.e(LOG_TAG, "QuatetixJavaScriptInterface v8Id is null++++++++");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public void otherAuth(final String jsonObj) {
			// Pages call the bridge on a thread of their own; the WebView is driven from the UI thread
			mHandler.post(new Runnable() {
				public void run() {
					// The argument is loaded as an address as given, without passing through
					// mDoUrl.
					browsers.loadUrl(jsonObj);
				}
			});
		}
	}

	final class MyWebChromeClient extends WebChromeClient {

		/**
		 * Both OK and cancelling confirm the result, so the script always resumes. If building or
		 * showing the dialog throws, as happens when the activity window is gone, returning false
		 * lets the WebView handle the alert itself.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Log.d(LOG_TAG, message);
			boolean retValue = false;
			AlertDialog dia = null;
			try {
				dia = new AlertDialog.Builder(ActivityContext).setTitle(R.string.bm_notice)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.confirm();
							}
						}).create();
				dia.show();
				retValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				if(dia != null) {
					dia.dismiss();
				}
				System.out.println("bad tokenexception.");
				retValue = false;
			}
			return retValue;
		}

		/**
		 * OK confirms; the cancel button or a back-press cancels, so the script receives false.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			Log.d(LOG_TAG, "onJsConfirm:" + message);
			boolean retValue = true;
			try {
				new AlertDialog.Builder(ActivityContext).setTitle(R.string.bm_notice)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).setCancelable(true).create().show();
				retValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				retValue = false;
			}
			return retValue;
		}
		
		/**
		 * The bar shows the percentage while loading and is hidden at 100.
		 */
		@Override
	    public void onProgressChanged(WebView view, int newProgress) {
			 if(prg != null){
				 prg.setProgress(newProgress);

				 if (newProgress != 100)
				 {
					 prg.setVisibility(View.VISIBLE);
					 prg.setProgress(newProgress);
				 }else{
					 prg.setVisibility(View.GONE);
				 }
			 }
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size whatever the current quota; for example, an estimate
			// of 1 MB yields a 2 MB quota.
			long newQuota = 2 * estimatedSize;
			quotaUpdater.updateQuota(newQuota);
		}
	}
}
