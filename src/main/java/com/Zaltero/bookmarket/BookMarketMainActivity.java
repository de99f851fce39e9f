package com.Zaltero.bookmarket;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

/**
 * The store: its web pages in a QuatetixWebView, starting from the home page or the page given as
 * "url", beside the sliding menu. Back goes back in the pages until the home page shows.
 */
public class BookMarketMainActivity extends ScrollDemoActivity {
	/** Whether the store page shows its home page; set by QuatetixWebView. */
	public static boolean isHomePage;
	private static final String HOME_PAGE = "/web/square/V8Square!getGualityV8Main.action";
	private View mMarketView;
	private Button mPersonBtn;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private QuatetixWebView mQuatetixWebView;
	private ToastUtil mToastUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityState = BOOK_MARKET_MAIN;
		mMarketView = mInflater.inflate(R.layout.book_market, null);
		mPersonBtn = (Button) mMarketView.findViewById(R.id.bm_market_person);
		mWebView = (WebView) mMarketView.findViewById(R.id.webview);
		mProgressBar = (ProgressBar) mMarketView.findViewById(R.id.prg_content);
		View leftView = new View(this);
		leftView.setBackgroundColor(Color.TRANSPARENT);
		mChildren = new View[] { leftView, mMarketView };
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mPersonBtn));
		mScrollView.setMenuBtn(mPersonBtn);
		mPersonBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScrollView.clickMenuBtn();
			}
		});
		mToastUtil = new ToastUtil(this);
		if (NetWorkUtil.checkNet(this)) {
			String url = HttpUtil.MARKET_ROOT + HOME_PAGE;
			if (getIntent().hasExtra("url")) {
				// A member's space, which a page opens through QuatetixWebView.viewWeiba
				url = getIntent().getStringExtra("url");
			} else if (getSharedPreferences("xhrd_sharepre", MODE_PRIVATE).getBoolean("islogin", false)) {
				// A logged-in user's token and the screen width, as QuatetixWebView adds them to the pages
				BookMarketCommonTool tool = new BookMarketCommonTool(this);
				url += "?tokenId=" + tool.getTokenId() + "&dpi=" + tool.getDeviceWith();
			}
			mQuatetixWebView = new QuatetixWebView(this, mWebView, mProgressBar, url, true);
		} else {
			mToastUtil.showToast(R.string.bm_net_error);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mToastUtil.cancelToast();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !isHomePage && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
