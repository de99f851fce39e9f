/*
 * Login screen offering account login and QQ login. Account login runs on a LoginThread, which
 * posts LOGIN_SUCCESS or LOGIN_FAIL to mHandler. The handler dismisses the progress dialog and, on
 * success, opens the screen chosen by mComeFrom. QQ login passes the same handler to
 * OauthTencentAsynTask. The static fields are shared with the other screens, which read them while
 * the login or OAuth is in progress.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.tecent.OauthTencentAsynTask;
import com.Zaltero.bookmarket.tecent.TencentUser;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

//登录：账号登录、QQ登录
public class BookMarketLoginActivity extends Activity {
	/**
	 * What clicks return: LOGIN_SUCCESS and LOGIN_FAIL come from LoginThread, and NET_ERROR is the
	 * value BindSettingActivity also checks for.
	 */
	private static final int LOGIN_SUCCESS = 1;
	private static final int LOGIN_FAIL = 2;
	private static final int NET_ERROR = -268042235;
	/** Where the login was started from ("comefrom" extra); RegistUserTool routes by it. */
	public static int mComeFrom;
	/** The extras the login was started with (the shelf's book to share); RegistUserTool passes them on. */
	public static Bundle mExtras;
	/** The Tencent account being authorised; the tecent classes read and fill its fields. */
	public static TencentUser mTencentUser = new TencentUser();
	private EditText mAccountEdit, mPasswordEdit;
	private Button mLoginBtn, mRegistBtn, mQQLoginBtn;
	private ProgressDialog mProgress;
	private ToastUtil toastUtil;
	private String mUserName, mUserPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bm_login_new);
		// When the extra is missing this is 0, which matches no route, so a successful login then
		// just closes this screen.
		mComeFrom = getIntent().getIntExtra("comefrom", 0);
		mExtras = getIntent().getExtras();
		toastUtil = new ToastUtil(this);
		mAccountEdit = (EditText) findViewById(R.id.bm_login_account);
		mPasswordEdit = (EditText) findViewById(R.id.bm_login_password);
		mLoginBtn = (Button) findViewById(R.id.bm_loginBtn);
		mRegistBtn = (Button) findViewById(R.id.bm_registBtn);
		mQQLoginBtn = (Button) findViewById(R.id.bm_qqloginBtn);
		mLoginBtn.setOnClickListener(new LoginClickListener());
		mRegistBtn.setOnClickListener(new LoginClickListener());
		mQQLoginBtn.setOnClickListener(new LoginClickListener());
	}

	private class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bm_loginBtn:
				// Only the account is trimmed, and the password is used exactly as typed.
				mUserName = mAccountEdit.getText().toString().trim();
				mUserPwd = mPasswordEdit.getText().toString();
				// An empty field or no network stops the request before any thread is started.
				if (mUserName.equals("") || mUserPwd.equals("")) {
					toastUtil.showToast(R.string.bm_loginnull_notice);
				} else if (!NetWorkUtil.checkNet(BookMarketLoginActivity.this)) {
					toastUtil.showToast(R.string.bm_net_error);
				} else {
					// The dialog cannot be cancelled by the user, and mHandler dismisses it on the
					// next message.
					mProgress = ProgressDialog.show(BookMarketLoginActivity.this, null,
							getString(R.string.bm_please_wait), true, false);
					new LoginThread().start();
				}
				break;
			case R.id.bm_registBtn:
				// 注册成功后按同样的来源跳转
				Intent intent = new Intent(BookMarketLoginActivity.this, BookMarketRegistActivity.class);
				// Passing comefrom on lets the register screen route the same way after
				// registering.
				intent.putExtra("comefrom", mComeFrom);
				startActivity(intent);
				finish();
				break;
			case R.id.bm_qqloginBtn:
				// These resets mark the OAuth as a plain login, not a bind or a share, and ask the
				// menu screens to refresh their login state.
				mTencentUser = new TencentUser();
				BindSettingActivity.mIsBindToTencent = false;
				BookMarketShare2Activity.mShareToTencent = false;
				ScrollDemoActivity.isNeedRefreshAgain = true;
				new OauthTencentAsynTask(BookMarketLoginActivity.this, mHandler, toastUtil).execute();
				break;
			default:
				break;
			}
		}
	}

	private class LoginThread extends Thread {
		@Override
		public void run() {
			BookMarketCommonTool tool = new BookMarketCommonTool(BookMarketLoginActivity.this);
			try {
				// A failed token fetch is only logged, and the login is still attempted.
				HttpUtil.getToken(BookMarketLoginActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The credentials and login database are saved on this worker thread before the result
			// is posted, so they are already stored when the handler routes onward.
			if (tool.userLogin(mUserName, mUserPwd)) {
				tool.setUserInfo(mUserName, mUserPwd);
				BookMarketCommonTool.updateLoginDB(mUserName, "", BookMarketLoginActivity.this);
				mHandler.sendEmptyMessage(LOGIN_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(LOGIN_FAIL);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the dialog, including those from the OAuth task, where
			// mProgress may still be null or already dismissed.
			if (mProgress != null) {
				mProgress.dismiss();
			}
			switch (msg.what) {
			case LOGIN_SUCCESS:
				// 菜单页返回时刷新登录状态
				ScrollDemoActivity.isNeedRefreshAgain = true;
				Intent intent = new Intent();
				// Routes by caller. For example, mComeFrom 2 opens BookMarketExpendActivity, while
				// an unlisted value such as 0 sets no class.
				switch (mComeFrom) {
				case -1:
				case 1:
					intent.setClass(BookMarketLoginActivity.this, BookShelfMainActivity.class);
					break;
				case 2:
					intent.setClass(BookMarketLoginActivity.this, BookMarketExpendActivity.class);
					break;
				case 3:
					intent.setClass(BookMarketLoginActivity.this, BindSettingActivity.class);
					break;
				case 4:
					intent.setClass(BookMarketLoginActivity.this, BookMarketResponseActivity.class);
					break;
				case -2:
					// the book the shelf wanted to share
					intent.putExtras(getIntent());
					intent.setClass(BookMarketLoginActivity.this, BookMarketShareActivity.class);
					break;
				default:
					break;
				}
				// Without a target class only finish runs, which returns to whatever screen
				// started the login.
				if (intent.getComponent() != null) {
					startActivity(intent);
					overridePendingTransition(R.anim.push_new_right_in, R.anim.push_new_left_out);
				}
				finish();
				break;
			case LOGIN_FAIL:
				// On failure the screen stays open so the user can try again.
				toastUtil.showToast(R.string.bm_loginwronge_notice);
				break;
			case NET_ERROR:
				toastUtil.showToast(R.string.bm_net_error);
				break;
			default:
				break;
			}
		}
	};
}
