/*
 * Lets the user pick where a share goes, Sina or Tencent weibo or both. The boxes start from
 * BookMarketShareActivity's flags, and the choices are returned as the "sina" and "qq" extras.
 * Checking Tencent without an access token starts OAuth authorisation, and if that does not
 * succeed onActivityResult unchecks the Tencent box again.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.Zaltero.bookmarket.tecent.OauthTencentAsynTask;
import com.Zaltero.bookmarket.tecent.TencentMicoblogInterface;
import com.Zaltero.bookmarket.tecent.TencentUser;
import com.Zaltero.bookmarket.tecent.TextUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

//分享到：新浪微博、腾讯微博
public class BookMarketShare2Activity extends Activity {
	/** True while sharing to Tencent weibo is in progress. */
	public static boolean mShareToTencent;
	private Button mBackBtn;
	private CheckBox mSinaCheckBox, mTencentCheckBox;
	private ToastUtil toastUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share2);
		toastUtil = new ToastUtil(this);
		mBackBtn = (Button) findViewById(R.id.bm_share2_back);
		mSinaCheckBox = (CheckBox) findViewById(R.id.share2_sina_checkbox);
		mTencentCheckBox = (CheckBox) findViewById(R.id.share2_tencent_checkbox);
		mSinaCheckBox.setChecked(BookMarketShareActivity.mIsShareToSina);
		mTencentCheckBox.setChecked(BookMarketShareActivity.mIsShareToQQ);
		mTencentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the box, or checking it while a token is already held, changes only
				// the box.
				if (isChecked && TextUtil.isEmpty(BookMarketLoginActivity.mTencentUser.mAccessToken)) {
					// 未授权时先授权，授权页以分享方式处理
					mShareToTencent = true;
					// The shared Tencent user is replaced by a fresh one before authorising.
					BookMarketLoginActivity.mTencentUser = new TencentUser();
					new OauthTencentAsynTask(BookMarketShare2Activity.this, mHandler, toastUtil).execute();
				}
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("sina", mSinaCheckBox.isChecked());
				intent.putExtra("qq", mTencentCheckBox.isChecked());
				// The choices are returned only through this button.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TencentMicoblogInterface.AUTHOTIZE) {
			mShareToTencent = false;
			// When the result is not OK the extras are never read, because the || stops there.
			if (resultCode != RESULT_OK || !data.getBooleanExtra("authState", false)) {
				mTencentCheckBox.setChecked(false);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only this one code is handled, with a network-error toast; the handler goes only to
			// the authorisation task, and any other code is ignored.
			if (msg.what == -268042235) {
				toastUtil.showToast(R.string.bm_net_error);
			}
		}
	};
}
