/*
 * Registers a new store account from the form's mail, password, name and sex. doCommitAction
 * checks the fields and then the network on the UI thread, and then runs the token, auth-code and
 * register requests on a worker thread, in that order. The result comes back through mHandler on
 * the UI thread, which closes the wait dialog and either closes the screen or shows the server's
 * description of the failure.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.util.HashMap;
import java.util.Map;

//注册
public class BookMarketRegistActivity extends Activity {
	/**
	 * Message codes sent from the worker thread to mHandler; only these two are acted on.
	 */
	private static final int ACTION_REGIST_DONE = 3;
	private static final int ACTION_REGIST_ERROR = 4;
	private EditText mMailEdit, mPasswordEdit, mV8NameEdit;
	private RadioButton mSexMan;
	private Button mBackBtn, mCommitBtn;
	private ProgressDialog mProgress;
	private ToastUtil toastUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bm_regist);
		// 注册成功后的去向，菜单进入时回到书架
		BookMarketLoginActivity.mComeFrom = getIntent().getIntExtra("comefrom", 1);
		toastUtil = new ToastUtil(this);
		mMailEdit = (EditText) findViewById(R.id.regist_mail);
		mPasswordEdit = (EditText) findViewById(R.id.regist_password);
		mV8NameEdit = (EditText) findViewById(R.id.regist_V8Name);
		mSexMan = (RadioButton) findViewById(R.id.sex_man);
		mBackBtn = (Button) findViewById(R.id.bm_regist_back);
		mCommitBtn = (Button) findViewById(R.id.bm_commit);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCommitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCommitAction();
			}
		});
	}

	private void doCommitAction() {
		final Map<String, String> registParams = new HashMap<String, String>();
		registParams.put("loginName", mMailEdit.getText().toString().trim());
		// Unlike the name fields, the password is not trimmed, so a password of only spaces passes
		// the empty check below.
		registParams.put("password", mPasswordEdit.getText().toString());
		registParams.put("v8Name", mV8NameEdit.getText().toString().trim());
		registParams.put("phoneNum", "");
		// petName repeats the trimmed name, and phoneNum and referrer are sent empty.
		registParams.put("petName", registParams.get("v8Name"));
		registParams.put("referrer", "");
		registParams.put("sex", mSexMan.isChecked() ? "M" : "W");
		// Checked before the network, so an incomplete form shows its own notice even when
		// offline.
		if (registParams.get("loginName").equals("") || registParams.get("password").equals("")
				|| registParams.get("v8Name").equals("")) {
			toastUtil.showToast(R.string.bm_loginnull_notice);
			return;
		}
		if (!NetWorkUtil.checkNet(this)) {
			toastUtil.showToast(R.string.bm_net_error);
			return;
		}
		// Not cancelable, so the dialog stays until mHandler dismisses it once the thread has
		// finished.
		mProgress = ProgressDialog.show(this, null, getString(R.string.bm_please_wait), true, false);
		new Thread() {
			public void run() {
				try {
					// A failure to get the token is only logged; the auth-code and register calls
					// still run after it.
					HttpUtil.getToken(BookMarketRegistActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 验证码由服务器下发，注册时带回
				RegistUserTool.doGetAuthCodeAction(BookMarketRegistActivity.this);
				RegistUserTool.doRegistAction(registParams, BookMarketRegistActivity.this);
				// RegistUserTool.mIsRegestOK is read only after doRegistAction has returned on
				// this same thread.
				mHandler.sendEmptyMessage(RegistUserTool.mIsRegestOK ? ACTION_REGIST_DONE : ACTION_REGIST_ERROR);
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's looper and
	 * handleMessage may touch the dialog and finish the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			switch (msg.what) {
			case ACTION_REGIST_DONE:
				// Sets the shared ScrollDemoActivity flag before closing the screen.
				ScrollDemoActivity.isNeedRefreshAgain = true;
				finish();
				break;
			case ACTION_REGIST_ERROR:
				toastUtil.showToast(getString(R.string.bm_regist_error) + HttpUtil.mResponseDesc);
				break;
			default:
				break;
			}
		}
	};
}
