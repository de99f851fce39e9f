/*
 * Startup screen that checks the network, registers the device once, then logs in with stored
 * credentials before opening the bookshelf. Control runs from onCreate into doRegistDeviceAction,
 * then into either a RegisterCA worker or doInitAction. Results come back as Message codes to
 * myWelcomeHandler on the main thread. Login runs on HttpRequestThread, which fetches a token and
 * then calls doHttpRequestLoginAction. Every code the handler receives opens the bookshelf, except
 * one listed code that re-enters doInitAction.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.weibo.android.R;

public class BookWelcomeActivity extends Activity{
	
	private SharedPreferences mWelcomePreferens;
	private static final int GET_TOKEN = 1;
	private static final int GET_USERINFO_FAIL = 3;
	private static final int GET_TOKEN_FAIL = 4;
	private static final int LOGIN_SUCCESS = 5;
	private boolean mIsHttpRequest ;
	private int actionType;
	private String username;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.book_welcome);
		// Holds the registration flag and the stored credentials. The token id is read back from
		// here after HttpUtil.getToken.
		mWelcomePreferens = getSharedPreferences(
				"xhrd_sharepre", Context.MODE_PRIVATE);
		doRegistDeviceAction();
	}
	
	/** 注册设备  */
	private void doRegistDeviceAction() {
		if(!NetWorkUtil.checkNet(this)){
			Message msg = new Message();
			// With no network this code is posted after 1.5 s, and the handler routes it to the
			// bookshelf.
			msg.what = -268042235;
			myWelcomeHandler.sendMessageDelayed(msg, 1500);
		}else{
			// The flag defaults to false, so a first run or cleared preferences goes through
			// RegisterCA.
			boolean mIsRegisted = mWelcomePreferens.getBoolean("isregisted", false);
			if(mIsRegisted){//若已注册
				doInitAction();
			}else{
				RegisterCA mRegisterCA = new RegisterCA(this);
				// RegisterCA's results arrive as messages in myWelcomeHandler.
				mRegisterCA.setMessageHandler(myWelcomeHandler);
				mRegisterCA.start();
			}
		}
	}
	
	/** 做一下初始化工作 */
	private void doInitAction(){
		username = mWelcomePreferens.getString("username", null);
		password = mWelcomePreferens.getString("userpwd", null);
		// If either credential is missing, GET_USERINFO_FAIL is posted after 3 s and the bookshelf
		// opens without a login.
		if(username == null || password == null){
			Message msg = new Message();
			msg.what = GET_USERINFO_FAIL;
			myWelcomeHandler.sendMessageDelayed(msg, 3000);
		}else{
			doLoginAction();
		}
	}
	
	
	private void doLoginAction(){
		if(!NetWorkUtil.checkNet(this)){
			Message msg = new Message();
			msg.what = -268042235;
			// Posted with no delay, unlike the same code in doRegistDeviceAction.
			myWelcomeHandler.sendMessage(msg);
		}else{
			// Both fields must be set before the thread starts, because run reads them; run clears
			// the flag in its finally block.
			mIsHttpRequest = true;
			actionType = GET_TOKEN;
			new HttpRequestThread().start();
		}
	}
	
	
	/**
	 * Runs on HttpRequestThread. An exception while storing user info is only printed, and the
	 * finally block still posts LOGIN_SUCCESS. A refused login opens the bookshelf directly from
	 * this thread instead of posting a message.
	 */
	private void doHttpRequestLoginAction(){
		BookMarketCommonTool bookMarketCommonTool = new BookMarketCommonTool(this);
		if (bookMarketCommonTool.userLogin(username,password)){
			try { 
				bookMarketCommonTool.setUserInfo(username, password);
				BookMarketCommonTool.updateLoginDB(username, "isAlreadyLogin", this);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				Message msg = new Message();
				msg.what = LOGIN_SUCCESS;
				myWelcomeHandler.sendMessage(msg);
			}
		}else{
			goToBookShelfAction();
		}
	}
	
	private void goToBookShelfAction(){
		Intent intent = new Intent(BookWelcomeActivity.this,
				BookShelfMainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing BookShelfMainActivity,
		// and finish removes this screen, so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.push_new_right_in, R.anim.push_new_left_out);
		finish();
	}

	
	
	private class HttpRequestThread extends Thread {
		public void run() {
			if (mIsHttpRequest) {
				Message msg = new Message();
				try {
					switch (actionType) {
					case GET_TOKEN:
						HttpUtil.getToken(BookWelcomeActivity.this);
						String tokenID = mWelcomePreferens
								.getString("tokenId",
										null);
						// A null token after getToken is reported as GET_TOKEN_FAIL.
						if (tokenID == null) {
							msg.what = GET_TOKEN_FAIL;
							myWelcomeHandler.sendMessage(msg);
						} else {
							ZalteroApplication.et("BookWelcomeActivity", "----------Login get tokenId success-----------");
							doHttpRequestLoginAction();
						}
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					msg.what = GET_TOKEN_FAIL;
					myWelcomeHandler.sendMessage(msg);
					ex.printStackTrace();
				} finally {
					mIsHttpRequest = false;
				}
			}
		}
	}
	
	private Handler myWelcomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -268042239:
				doInitAction();
				break;
			case -268042236:
			case -268042235:
			case -268041982:
			case GET_USERINFO_FAIL:
			case GET_TOKEN_FAIL:
			case LOGIN_SUCCESS:
				goToBookShelfAction();
				break;
				// Unlisted codes also open the bookshelf.
				default:
					goToBookShelfAction();
					break;
			}
		}
	};
	
}
