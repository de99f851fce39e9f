/*
 * Lets the user write and submit a feedback message for the category chosen on the previous
 * screen. The category label arrives as responsename, is trimmed and followed by a comma, and
 * prefills an editor whose remaining-character counter runs from 300. Commit sends the text
 * through HttpUtil as request XML, and on a 00000000 response code returns to
 * BookMarketResponseActivity. The back button finishes the screen, and the counter area clears the
 * editor. onCreate must prepare response_Content before initViews, which reads its length.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

//反馈内容详情页面
public class BookMarketResponseDetailActivity extends Activity {
	private BookMarketCommonTool mBookMarketCommonTool;
	private String TAG = "BookMarketResponseDetailActivity";
	private Button mReturnBtn;
	private Button mCommitBtn;
	private EditText mResponse;
	private LinearLayout mClearAll;
	private TextView TextCount;
	private String response_Content;
	private ToastUtil toastUtil;
	/**
	 * Maximum number of characters in the feedback editor, counting the prefilled label.
	 */
	private static final int Count = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bm_response_detail);
		Intent intent = getIntent();
		response_Content = intent.getStringExtra("responsename");
		if(response_Content != null)
			response_Content = response_Content.trim();
		// The comma separates the label from the user's text, e.g. 界面不美观 becomes 界面不美观, of length
		// 6, so the counter starts at 294.
		response_Content = response_Content + ",";
		initData();
		initViews();
		bindOnClickListeners();

	}

	private void initData() {
		mBookMarketCommonTool = new BookMarketCommonTool(this);

	}

	private void initViews() {
		mReturnBtn = (Button) findViewById(R.id.bm_response_detail_back);
		mCommitBtn = (Button) findViewById(R.id.bm_response_commit);
		mResponse = (EditText) findViewById(R.id.responsetxt);
		mClearAll = (LinearLayout) findViewById(R.id.textnumlinearlayout);
		TextCount = (TextView) findViewById(R.id.textcount);
		TextCount.setText(String.valueOf(Count - response_Content.length()));
		mResponse.setText(response_Content);
		// Moves the cursor to the end so that typing continues after the prefilled label.
		mResponse.setSelection(mResponse.length());
		mResponse.addTextChangedListener(new TextWatcher() {
			CharSequence tmp;
			int selectionStart;
			int selectionEnd;

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				tmp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = mResponse.getSelectionStart();
				selectionEnd = mResponse.getSelectionEnd();
				// The counter shows remaining characters while the text is within Count. It counts s:
				// setText hands beforeTextChanged the old text, not the one that replaces it.
				if (s.length() <= Count) {
					TextCount.setText(String.valueOf(Count - s.length()));
				} else {
					// 超出字数限制，删除最后输入的字符
					s.delete(selectionStart - 1, selectionEnd);
					int tempSeletion = selectionStart;
					// setText fires this watcher again; with the length back at Count, it takes
					// the first branch and refreshes the counter.
					mResponse.setText(s);
					mResponse.setSelection(tempSeletion);
				}
			}

		});
	}

	private void bindOnClickListeners() {
		mReturnBtn.setOnClickListener(new BookMarketResponseDetailOnClickListener());
		mClearAll.setOnClickListener(new BookMarketResponseDetailOnClickListener());
		mCommitBtn.setOnClickListener(new BookMarketResponseDetailOnClickListener());
		toastUtil = new ToastUtil(this);

	}

	private class BookMarketResponseDetailOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.bm_response_detail_back:
				finish();
				break;
			case R.id.bm_response_commit:
				// Only whitespace counts as empty after trim, so a message left as just the label
				// and comma still submits.
				String ResponseTxt = mResponse.getText().toString().trim();
				if(ResponseTxt.equals("") || ResponseTxt == null) {
					toastUtil.showToast(getResources().getString(R.string.bm_nonecontent));
					return;
				}
				try {
					//生成请求报文
					BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(BookMarketResponseDetailActivity.this);
					String factoryId = mBookMarketCommonTool.getFactoryCode();
					String apkType = "MajorApk";
					String apkCode = "YOUR_APK_CODE";
					String softVersion = "2.0";
					String model = mBookMarketCommonTool.getDeviceSpecID();
					String certificateId = mBookMarketCommonTool.mGetDeviceId();
					String errorType = "M";
					// The request carries the factory code, device model and device id from
					// BookMarketCommonTool, plus the fixed apk type, apk code, version and error
					// type M.
					String mReqXml = mBookMarketGetReqXml.getResponseXml(factoryId, apkType, apkCode, softVersion, model, certificateId, errorType, ResponseTxt);
					//从服务器获取数据
					String Url = HttpUtil.MARKET_ROOT + "/web/uc/operateCenterAction!uploadError.action";
					HttpUtil.getHttpResponse(Url, mReqXml, BookMarketResponseDetailActivity.this);

					// Success is judged by the static HttpUtil.mResponseCode after the request.
					// Any other code shows the error toast and keeps the text for another try.
					if (HttpUtil.mResponseCode.equals("00000000")){
						toastUtil.showToast(getResources().getString(R.string.bm_response_sucess));
						Intent intent = new Intent();
						intent.setClass(BookMarketResponseDetailActivity.this, BookMarketResponseActivity.class);
						startActivity(intent);
						finish();
					} else {
						toastUtil.showToast(getResources().getString(R.string.bm_response_error));
					}
				} catch (Exception e) {
					// Exceptions from building or sending the request are only logged, so the user
					// sees no toast in that case.
					Log.e(TAG, e.toString());
				}

				break;
			case R.id.textnumlinearlayout:
				// Clearing also fires the text watcher, which resets the counter to 300.
				mResponse.setText("");
				break;
			default:
				break;
			}
		}

	}
}
