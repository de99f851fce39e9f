/*
 * Shows and changes the download settings, which are Wi-Fi only and the number of downloads at
 * once, and links to the sync screen. The current values are read through ConfigInfo, and each
 * change is written at once to the "xhrd_sharepre" preferences. The screen is the content child of
 * the sliding menu, and its back button toggles the menu instead of closing.
 */
package com.Zaltero.bookmarket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Zaltero.bookmarket.download.ConfigInfo;
import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.weibo.android.R;

//设置：仅WIFI下载、同时下载数、同步
public class BookMarketSettingActivity extends ScrollDemoActivity {
	private Button mBackBtn, mSquareBtn;
	private CheckBox mWifiCheck;
	private View mSettingView, mDownloadNum, mSynchro;
	private TextView mDownloadNumValue;
	/**
	 * Choice labels; entry i stands for a count of i + 1.
	 */
	private String[] mDownloadNums;
	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityState = BOOK_SETTING;
		mSettingView = mInflater.inflate(R.layout.bm_setting, null);
		mPreferences = getSharedPreferences("xhrd_sharepre", MODE_PRIVATE);
		mDownloadNums = getResources().getStringArray(R.array.downloadnum_setting);
		mBackBtn = (Button) mSettingView.findViewById(R.id.bm_setting_back);
		mSquareBtn = (Button) mSettingView.findViewById(R.id.bm_seting_square);
		mWifiCheck = (CheckBox) mSettingView.findViewById(R.id.wifiCheck);
		mDownloadNum = mSettingView.findViewById(R.id.downloadNum);
		mDownloadNumValue = (TextView) mSettingView.findViewById(R.id.downloadNumValue);
		mSynchro = mSettingView.findViewById(R.id.synchro);
		// 显示已保存的设置（DownLoadService 通过 ConfigInfo 读取）
		mWifiCheck.setChecked(ConfigInfo.getFlagWifi(this));
		// ConfigInfo's count is 1-based, so a saved count of 3 shows mDownloadNums[2].
		mDownloadNumValue.setText(mDownloadNums[ConfigInfo.getFlagCount(this) - 1]);
		// Listeners are bound after the saved state is shown, so the setChecked call above does
		// not write back to the preferences.
		bindOnClickListeners();
		// Transparent spacer as the first child; the menu below shows through it when the menu
		// slides out.
		View mLeftView = new View(this);
		mLeftView.setBackgroundColor(Color.TRANSPARENT);
		mChildren = new View[] { mLeftView, mSettingView };
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mBackBtn));
		mScrollView.setMenuBtn(mBackBtn);
	}

	private void bindOnClickListeners() {
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollView.clickMenuBtn();
			}
		});
		mSquareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookMarketClickListener(BookMarketSettingActivity.this);
			}
		});
		mWifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously, so the value is stored before the callback
				// returns.
				mPreferences.edit().putBoolean("onlywifi_download", isChecked).commit();
			}
		});
		mDownloadNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(BookMarketSettingActivity.this)
						.setTitle(R.string.bm_download_num_setting)
						.setSingleChoiceItems(mDownloadNums, ConfigInfo.getFlagCount(BookMarketSettingActivity.this) - 1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Stores the count 1-based: picking the third entry (which
										// = 2) stores 3, matching the minus one used when the
										// value is read back.
										mPreferences.edit().putInt("download_threadnum", which + 1).commit();
										mDownloadNumValue.setText(mDownloadNums[which]);
										// Dismissed on the choice itself, since the dialog has no
										// confirm button.
										dialog.dismiss();
									}
								}).show();
			}
		});
		mSynchro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BookMarketSettingActivity.this, BookMarketSynchroActivity.class));
			}
		});
	}
}
