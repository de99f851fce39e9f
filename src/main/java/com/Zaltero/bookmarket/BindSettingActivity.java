/*
 * Screen for binding the logged-in account to Tencent (QQ), shown as a sliding pane of the scroll
 * menu container. A click starts the OAuth task with mIsBindToTencent set, so it is treated as a
 * bind. Success comes back through the static mBindQQSuccess, which onResume reports once before
 * rereading the binding from the database.
 */
package com.Zaltero.bookmarket;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.tecent.OauthTencentAsynTask;
import com.Zaltero.bookmarket.tecent.TencentUser;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

//绑定QQ（登录后才能进入）
public class BindSettingActivity extends ScrollDemoActivity {
	/** True while binding the account to Tencent weibo is in progress. */
	public static boolean mIsBindToTencent;
	/** Set when the Tencent (QQ) binding succeeded. */
	public static boolean mBindQQSuccess;
	private Button mBackBtn, mBindTencentBtn;
	private View mBindView;
	private ToastUtil toastUtil;
	/**
	 * Filled by refreshBindView from the database and never from the OAuth result directly.
	 */
	private boolean mIsQQBinded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityState = BOOK_BIND_SETTING;
		mBindView = mInflater.inflate(R.layout.bm_bindsetting, null);
		toastUtil = new ToastUtil(this);
		mBackBtn = (Button) mBindView.findViewById(R.id.bm_bindsetting_back);
		mBindTencentBtn = (Button) mBindView.findViewById(R.id.bm_bindTencentBtn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollView.clickMenuBtn();
			}
		});
		mBindTencentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking an account that is already bound does nothing.
				if (!mIsQQBinded) {
					// 授权页以绑定方式处理
					mIsBindToTencent = true;
					// A fresh TencentUser gives the OAuth task an empty account to fill.
					BookMarketLoginActivity.mTencentUser = new TencentUser();
					new OauthTencentAsynTask(BindSettingActivity.this, mHandler, toastUtil).execute();
				}
			}
		});
		View mLeftView = new View(this);
		mLeftView.setBackgroundColor(Color.TRANSPARENT);
		// The transparent first child is the strip where the menu shows through, and the bind view
		// is the sliding pane.
		mChildren = new View[] { mLeftView, mBindView };
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mBackBtn));
		mScrollView.setMenuBtn(mBackBtn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBindQQSuccess) {
			// The flag is cleared before the toast, so the success message appears only once.
			mBindQQSuccess = false;
			toastUtil.showToast(R.string.bm_bind_success);
		}
		refreshBindView();
	}

	/** 读取当前账号的QQ绑定信息 */
	private void refreshBindView() {
		BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchNiceData("Account_INF", new String[] { "QQ_OtherplatformUid" },
				" Account_id = ? ", new String[] { "" + BookMarketCommonTool.getAccountId(this) }, null, null, null);
		// No row, a null uid or an empty uid all count as unbound.
		mIsQQBinded = cursor.moveToFirst() && cursor.getString(0) != null && !cursor.getString(0).equals("");
		cursor.close();
		dbHelper.close();
		mBindTencentBtn.setText(mIsQQBinded ? R.string.bm_binded_toTencent : R.string.bm_bind_toTencent);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only this value, the one BookMarketLoginActivity names NET_ERROR, is handled, and
			// any other message is ignored.
			if (msg.what == -268042235) {
				toastUtil.showToast(R.string.bm_net_error);
			}
		}
	};
}
