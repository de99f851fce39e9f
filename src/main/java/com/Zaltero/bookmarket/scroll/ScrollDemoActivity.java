/*
 * Hosts the menu pages: it inflates the menu_scroll_view layout, binds each menu item to one click
 * listener, and fills a user header from shared preferences and the local Account_INF table. A
 * menu click does one of two things. If mActivityState already names the chosen page, it only
 * calls clickMenuBtn. Otherwise it starts the matching screen, and guests are sent to login for
 * pages that need an account. The avatar is downloaded on a worker thread into a static drawable
 * and handed to the UI thread through mHandler, and a connectivity receiver retries that download
 * when a network becomes available.
 */
package com.Zaltero.bookmarket.scroll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zaltero.bookmarket.BaseActivity;
import com.Zaltero.bookmarket.BindSettingActivity;
import com.Zaltero.bookmarket.BookMarketAboutActivity;
import com.Zaltero.bookmarket.BookMarketCommonTool;
import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.bookmarket.BookMarketExpendActivity;
import com.Zaltero.bookmarket.BookMarketGetReqXml;
import com.Zaltero.bookmarket.BookMarketLoginActivity;
import com.Zaltero.bookmarket.BookMarketMainActivity;
import com.Zaltero.bookmarket.BookMarketPlugInActivity;
import com.Zaltero.bookmarket.BookMarketRegistActivity;
import com.Zaltero.bookmarket.BookMarketResponseActivity;
import com.Zaltero.bookmarket.BookMarketSettingActivity;
import com.Zaltero.bookmarket.BookMarketShareActivity;
import com.Zaltero.bookmarket.BookMarketShowClassActivity;
import com.Zaltero.bookmarket.BookReadHistoryActivity;
import com.Zaltero.bookmarket.BookShelfMainActivity;
import com.Zaltero.bookmarket.LocalBookTransActivity;
import com.Zaltero.bookmarket.download.DownLoadService;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ScrollDemoActivity extends BaseActivity{
	
	/**
	 * The menu container; clickMenuBtn() is called on it when the current page's own item is
	 * tapped, and getMenuState() steers the back key.
	 */
	public MenuHorizontalScrollView mScrollView;
	public View[] mChildren;// 存储子布局
	public LayoutInflater mInflater;
	/**
	 * The page currently shown, as one of the BOOK_ constants, with -1 for none. The click
	 * listener compares it with the tapped item, and onDestroy resets it to -1.
	 */
	public int mActivityState = -1;
	/**
	 * Cached statically, so it is shared by all instances and downloaded only while it is null;
	 * logout sets it back to null so the next user's icon is fetched again.
	 */
	private static Drawable mDrawable = null;
	/**
	 * Message code the download threads send to mHandler once mDrawable has been assigned.
	 */
	private final int MSG_GET_DRAWABLE = 1;
	
	private ImageView userIconImg;
	private TextView loginState;
	private TextView loginTxt;
	private TextView registTxt;
	private TextView userNameTxt;
	private TextView bm_Logout;
	private TextView bm_Square;
	private TextView bm_Shelf;
	private TextView bm_BoughtBook;
	private TextView bm_PlugIn;
	private TextView bm_ClassManager;
	private TextView bm_ReadHistory;
	private TextView bm_Localbook_trans;
	private TextView bm_BindSetting;
	private TextView bm_Setting;
	private TextView bm_About;
	private TextView bm_Response;
	/**
	 * Display name and avatar URL read from Account_INF in refreshSuperView; the download threads
	 * skip the fetch while mV8IconUrl is null or empty.
	 */
	private String mV8Name;
	private String mV8IconUrl; 

	/**
	 * Page identifiers matched against mActivityState, one for each menu item that opens a page.
	 */
	public static final int BOOK_MARKET_MAIN = 10;
	public static final int BOOK_SHELF = 11;
	public static final int BOOK_BOUGHT = 12;
	public static final int BOOK_READHISTORY = 13;
	public static final int BOOK_PLUGIN = 14;
	public static final int BOOK_CLASS_MANAGER = 15;
	public static final int BOOK_LOCAL_TRANS = 16;
	public static final int BOOK_BIND_SETTING = 17;
	public static final int BOOK_SETTING = 18;
	public static final int BOOK_RESPONSE = 19;
	public static final int BOOK_ABOUT = 20;
	/**
	 * Screen density set by initDensity and exposed statically; for example, 1.5 means one dp
	 * spans 1.5 pixels.
	 */
	public static float mDensity;
	private BookMarketCommonTool mBookMarketCommonTool;
	private ToastUtil toastUtil;
	/**
	 * When true, the next onResume runs refreshSuperView once and clears the flag, so the user
	 * header is redrawn on return to this screen.
	 */
	public static boolean isNeedRefreshAgain = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that was never registered throws.
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mInflater = LayoutInflater.from(this); // 初始化布局加载器
		setContentView(mInflater.inflate(R.layout.menu_scroll_view, null));
		mScrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		mBookMarketCommonTool = new BookMarketCommonTool(this);
		
		// Order matters: views are looked up before listeners are bound and before
		// refreshSuperView writes the user header into them.
		initDensity();
		initSuperViews();
		bindSuperOnClickListeners();
		refreshSuperView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isNeedRefreshAgain){
			refreshSuperView();
			isNeedRefreshAgain = false;
		}
	}
	
	/**
	 * Reads the default display's metrics into the static mDensity.
	 */
	private void initDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		mDensity = dm.density;
	}

	/**
	 * Every later method assumes these view fields are non-null, so this must run right after
	 * setContentView.
	 */
	private void initSuperViews(){
		mScrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		loginState = (TextView) findViewById(R.id.bm_loginState);
		loginTxt = (TextView) findViewById(R.id.bm_login);
		registTxt = (TextView) findViewById(R.id.bm_regist);
		userIconImg = (ImageView) findViewById(R.id.bm_userIcon);
		userNameTxt = (TextView) findViewById(R.id.bm_userName);
		bm_Square = (TextView) findViewById(R.id.bm_square);
		bm_Shelf = (TextView) findViewById(R.id.bm_shelf);
		bm_BoughtBook = (TextView) findViewById(R.id.bm_boughtbook);
		bm_PlugIn = (TextView) findViewById(R.id.bm_plugin_manager);
		bm_ClassManager = (TextView) findViewById(R.id.bm_person_classmanager);
		bm_Localbook_trans = (TextView) findViewById(R.id.bm_localbook_trans);
		bm_ReadHistory = (TextView) findViewById(R.id.bm_read_history);
		bm_BindSetting = (TextView) findViewById(R.id.bm_bind_manager);
		bm_Setting = (TextView) findViewById(R.id.bm_person_setting);
		bm_About = (TextView) findViewById(R.id.bm_person_about);
		bm_Response = (TextView) findViewById(R.id.bm_person_response);
		bm_Logout = (TextView) findViewById(R.id.bm_person_loginout);
	}

	/**
	 * All items share one listener class whose onClick tells them apart by view id, so a new item
	 * needs both a binding here and a case in that switch.
	 */
	private void bindSuperOnClickListeners() {
		bm_Square.setOnClickListener(new BookMarketPersonOnClickListener());// 根据mActivityState判断跳转到哪个界面
		bm_Shelf.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_PlugIn.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_BoughtBook.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_ClassManager.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_Localbook_trans.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_ReadHistory.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_BindSetting.setOnClickListener(new BookMarketPersonOnClickListener());
		loginTxt.setOnClickListener(new BookMarketPersonOnClickListener());
		registTxt.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_About.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_Setting.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_Response.setOnClickListener(new BookMarketPersonOnClickListener());
		bm_Logout.setOnClickListener(new BookMarketPersonOnClickListener());
	}

	/**
	 * Starts the market main page with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an
	 * existing instance, plays the slide animation and finishes the activity passed in, which need
	 * not be this one.
	 */
	public void bookMarketClickListener(Activity activity){
		Intent intent = new Intent();
		intent.setClass(activity, BookMarketMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.push_new_right_in, R.anim.push_new_left_out);
		activity.finish();
	}

	/**
	 * The switch on the clicked view's id picks the action; an id without a case does nothing.
	 */
	private class BookMarketPersonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The login flag is re-read on every click, so items react to logins and logouts made
			// after this screen was created.
			SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre",MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			boolean isLogin = mSharedPreferences.getBoolean("islogin", false);
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.bm_login:
				intent.setClass(ScrollDemoActivity.this, BookMarketLoginActivity.class);
				// comefrom tells the login screen which entry opened it: 1 here, 2 for bought
				// books, 3 for bind settings, 4 for the response page and -1 after logout.
				intent.putExtra("comefrom", 1);
				startActivity(intent);
				startActivityAnimation();
				break;
			case R.id.bm_regist:
				intent.setClass(ScrollDemoActivity.this, BookMarketRegistActivity.class);
				startActivity(intent);
				startActivityAnimation();
				break;
			case R.id.bm_square:
				// Tapping the item of the page already shown only calls clickMenuBtn instead of
				// restarting that page; every page case below follows this pattern.
				if(mActivityState == BOOK_MARKET_MAIN){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, BookMarketMainActivity.class);
				// The square and shelf pages clear the stack above any existing instance, and this
				// screen then finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_shelf:
				if(mActivityState == BOOK_SHELF){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, BookShelfMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_boughtbook:
				if(mActivityState == BOOK_BOUGHT){
					mScrollView.clickMenuBtn();
					break;
				}
				// Guests go to login instead, and this screen is not finished in that branch, so
				// it stays beneath the login screen; the animation runs in both branches.
				if (isLogin) {
					intent.setClass(ScrollDemoActivity.this, BookMarketExpendActivity.class);
					startActivity(intent);
					finish();
				}else{
					intent.setClass(ScrollDemoActivity.this,BookMarketLoginActivity.class);
					intent.putExtra("comefrom", 2);
					startActivity(intent);
				}
				startActivityAnimation();
				break;
				
			case R.id.bm_read_history:
				if(mActivityState == BOOK_READHISTORY){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, BookReadHistoryActivity.class);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_plugin_manager:
				if(mActivityState == BOOK_PLUGIN){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, BookMarketPlugInActivity.class);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_person_classmanager:
				if(mActivityState == BOOK_CLASS_MANAGER){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, BookMarketShowClassActivity.class);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_localbook_trans:
				if(mActivityState == BOOK_LOCAL_TRANS){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, LocalBookTransActivity.class);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_bind_manager:
				if(mActivityState == BOOK_BIND_SETTING){
					mScrollView.clickMenuBtn();
					break;
				}
				if (isLogin) {
					intent = new Intent(ScrollDemoActivity.this, BindSettingActivity.class);
					startActivity(intent);
					finish();
				}else{
					intent = new Intent(ScrollDemoActivity.this,BookMarketLoginActivity.class);
					intent.putExtra("comefrom", 3);
					startActivity(intent);
				}
				startActivityAnimation();
				break;
			case R.id.bm_person_setting:
				if(mActivityState == BOOK_SETTING){
					mScrollView.clickMenuBtn();
					break;
				}
				intent = new Intent(ScrollDemoActivity.this,BookMarketSettingActivity.class);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_person_response:
				if(mActivityState == BOOK_RESPONSE){
					mScrollView.clickMenuBtn();
					break;
				}
				if (isLogin) {
					intent.setClass(ScrollDemoActivity.this, BookMarketResponseActivity.class);
					startActivity(intent);
					finish();
				}else{
					intent.setClass(ScrollDemoActivity.this, BookMarketLoginActivity.class);
					intent.putExtra("comefrom", 4);
					startActivity(intent);
				}
				startActivityAnimation();
				break;
			case R.id.bm_person_about:
				if(mActivityState == BOOK_ABOUT){
					mScrollView.clickMenuBtn();
					break;
				}
				intent.setClass(ScrollDemoActivity.this, BookMarketAboutActivity.class);
				startActivity(intent);
				startActivityAnimation();
				finish();
				break;
			case R.id.bm_person_loginout:
				if(isLogin){
					AlertDialog.Builder builder_back = new AlertDialog.Builder(ScrollDemoActivity.this);
					builder_back.setTitle(R.string.bm_account_zhuxiao_yn);
					builder_back.setPositiveButton(R.string.bm_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (isLogin) {
										BookShelfMainActivity.classid = -1;
										// Stops the download service before the account data is
										// removed.
										Intent intent = new Intent(ScrollDemoActivity.this, DownLoadService.class);
										stopService(intent);
										BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(ScrollDemoActivity.this);
										String requestXml = mBookMarketGetReqXml.mGetLogoutReqXml();
										// The server-side logout is best effort: any exception is
										// only printed, and the local sign-out below runs
										// regardless.
										String requestUrl = HttpUtil.MARKET_ROOT + "/web/uc/operateCenterAction!userLogout.action";
										try {
											HttpUtil.getHttpResponse(requestUrl, requestXml, ScrollDemoActivity.this);
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Removes the stored credentials and both share tokens,
										// then every WebView cookie.
										mEditor.remove("username");
										mEditor.remove("userpwd");
										mEditor.remove(BookMarketShareActivity.Sina_Accesstoken);
										mEditor.remove(BookMarketShareActivity.QQ_Accesstoken);
										mEditor.commit();
										CookieSyncManager.createInstance(getApplicationContext());
										CookieManager.getInstance().removeAllCookie();
									}
									mDrawable = null;
									mBookMarketCommonTool.mLoginOut();
									// Broadcasts the exit action to any receiver listening for it,
									// then opens login with comefrom -1 and finishes this screen.
									Intent broadCastIntent = new Intent("com.Zaltero.PDF.exit");
									sendBroadcast(broadCastIntent);
									Intent intent = new Intent();
									intent.setClass(ScrollDemoActivity.this,BookMarketLoginActivity.class);
									intent.putExtra("comefrom", -1);
									startActivity(intent);
									startActivityAnimation();
									finish();
								}
							});
					builder_back.setNegativeButton(R.string.bm_cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					AlertDialog alertDialog_back = builder_back.create();
					Window window_back = alertDialog_back.getWindow();
					WindowManager.LayoutParams lp_back = window_back.getAttributes();
					window_back.setAttributes(lp_back);
					alertDialog_back.show();
				}else{
					// A guest only gets a toast; no confirmation dialog is shown.
					toastUtil = new ToastUtil(ScrollDemoActivity.this);
					toastUtil.showToast("您未登录无需注销~");
				}
				break;
			default:
				break;
			}			
		}
	}

	/**
	 * Undoes onCreate's registration and drops pending avatar messages so mHandler never touches
	 * the icon view after destruction; clearing the background detaches the shared static drawable
	 * from this screen's view.
	 */
	protected void onDestroy() {
		mActivityState = -1;
		unregisterReceiver(mReceiver);
		mHandler.removeMessages(MSG_GET_DRAWABLE);
		userIconImg.setBackgroundDrawable(null);
		super.onDestroy();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// On each connectivity change with an available network, the avatar download is
			// retried if none is cached yet.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo != null && activeNetInfo.isAvailable()) {
					if (mDrawable == null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (mV8IconUrl!=null&&!mV8IconUrl.equals("")) {
									mDrawable = getDrawable(ScrollDemoActivity.this, mV8IconUrl);
									// The view is updated through mHandler because only the UI
									// thread may touch it.
									mHandler.sendEmptyMessage(MSG_GET_DRAWABLE);
								}
							}
						}).start();
					}
				}
			}
		};
	};
	
	/**
	 * Must be called right after the startActivity or finish it animates, since
	 * overridePendingTransition applies to that pending transition.
	 */
	private void startActivityAnimation(){
		overridePendingTransition(R.anim.push_new_right_in, R.anim.push_new_left_out);
	}
	
	/**
	 * A logged-in user with a stored username gets name and avatar; a guest sees the login-state
	 * text with the name hidden.
	 */
	private void refreshSuperView() {
		// 获取用户ID和名字
		SharedPreferences sharePreference = getSharedPreferences("xhrd_sharepre",MODE_PRIVATE);
		boolean isLogin = sharePreference.getBoolean("islogin", false);
		String mUserName = sharePreference.getString("username", null);
		String userIcon = sharePreference.getString("/mnt/sdcard/xhrd_reader/content/icons/", null);
		System.out.println("userIcon"+userIcon);
		if (isLogin) {
			loginState.setVisibility(View.GONE);
			userIconImg.setVisibility(View.VISIBLE);
			userNameTxt.setVisibility(View.VISIBLE);
			if (mUserName != null) {
				BookMarketDBHelper mBookMarketDBHelper = new BookMarketDBHelper(
						ScrollDemoActivity.this);
					// If the database cannot be opened, the method returns here, leaving name and
					// icon unset and the login and register links still visible.
					try {
						mBookMarketDBHelper.open();
					} catch (SQLiteException e) {
						Log.e("test", "SQLiteException");
						return;
					}
					Cursor mCursor = mBookMarketDBHelper.fetchNiceData(
							"Account_INF", new String[] {
									"v8Name", "v8Ico" }, " User_Name = ? ",
									new String[] { mUserName }, null, null, null );
					// Only the first matching row is read; column 0 is v8Name and column 1 is
					// v8Ico.
					mCursor.moveToFirst();
					mV8Name = mCursor.getString(0);
					mV8IconUrl = mCursor.getString(1);
					mCursor.close();
					mBookMarketDBHelper.close();
					
				userNameTxt.setText(mV8Name);
				// The cached avatar is applied only when the network check passes; offline, the
				// icon view keeps whatever background it already had.
				if (NetWorkUtil.checkNet(ScrollDemoActivity.this)) {
					if (mDrawable == null) {
						// The download runs off the UI thread, and the thread itself rechecks
						// mV8IconUrl.
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (mV8IconUrl!=null&&!mV8IconUrl.equals("")) {
									mDrawable = getDrawable(ScrollDemoActivity.this, mV8IconUrl);
									mHandler.sendEmptyMessage(MSG_GET_DRAWABLE);
								}
							}
						}).start();
					} else {
						userIconImg.setBackgroundDrawable(mDrawable);
					}
				}
				// The login and register links are hidden only when a username is stored.
				loginTxt.setVisibility(View.GONE);
				registTxt.setVisibility(View.GONE);
			}
		} else {
			// The guest branch leaves the icon view and the login and register links as they were.
			loginState.setVisibility(View.VISIBLE);
			userNameTxt.setVisibility(View.GONE);
		}
	}

	/**
	 * 从网络地址加载头像图片，失败时返回已得到的结果
	 */
	public static Drawable getDrawable(Context context, String curUrl) {
		InputStream inputstream = null;
		Drawable drawable = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, so a 120x110 image becomes 60x55.
		opts.inSampleSize = 2;
		URL url;
		try {
			url = new URL(curUrl);
			URLConnection con = url.openConnection();
			try {
				con.connect();
				inputstream = con.getInputStream();
				drawable = Drawable.createFromResourceStream(
						context.getResources(), null, inputstream, null, opts);
				inputstream.close();
				// The bounds are fixed at 60 by 55 whatever the decoded size.
				drawable.setBounds(0, 0, 60, 55);
			} catch (Exception e) {
			}
		} catch (Exception e1) {
		}
		return drawable;
	}
	
	/**
	 * Created on the activity's UI thread, so handleMessage runs there and copies the downloaded
	 * mDrawable into the icon view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DRAWABLE:
				userIconImg.setBackgroundDrawable(mDrawable);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 响应某个按键，KEYCODE_BACK返回按钮
			Log.e("test","KEYCODE_BACK");
			// When getMenuState() returns false, back only calls clickMenuBtn and is consumed;
			// otherwise a dialog asks for confirmation before exit.
			if(!mScrollView.getMenuState()){
				mScrollView.clickMenuBtn();
				return true;
			}else{
				new AlertDialog.Builder(this)
				.setTitle("是否确定退出程序？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Confirming brings up the home screen and then ends the process;
								// cancelling just closes the dialog.
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								startMain
										.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								System.exit(0);
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						}).create().show();
				return true; // the dialog answers; the screen stays behind it
			}
		}
		return super.onKeyDown(keyCode, event); // 依然出现原来的按键相应事件
	}
	
	
	
	
}
