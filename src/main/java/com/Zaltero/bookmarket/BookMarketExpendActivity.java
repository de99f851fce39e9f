/*
 * Shows the user's purchase records in a WebView placed inside the sliding-menu scroll view that
 * the parent activity supplies. onCreate inflates the page, looks up its views, wires one shared
 * click listener, and registers the page with mScrollView before initData and initWeb build the
 * request URL. Tapping the header text opens a single-choice dialog whose choice sets Expend and
 * currentSelect together and then reruns initWeb with the new record type. The back key walks the
 * WebView history until the record main page is reached, and then falls through to the parent's
 * handling.
 */
package com.Zaltero.bookmarket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

public class BookMarketExpendActivity extends ScrollDemoActivity {
    /**
     * Relative path whose last parameter takes Expend; with Expend "RP" initWeb builds
     * MARKET_ROOT_2 +
     * "/web/product/TransationRecord!showTranRecordMain.action?saleOrderRel.consistType=RP&tokenId=...&dpi=...".
     */
    private static String URL = "product/TransationRecord!showTranRecordMain.action?saleOrderRel.consistType=";
    /**
     * Each code string pairs with a *_TYPE index; the index is the row in R.array.expend and the
     * value kept in currentSelect, so the two must stay in step with the dialog's row order.
     */
    private static final String EXPENDONE = "OP";
    private static final int EXPENDONE_TYPE = 0;
    private static final String EXPENDMORE = "RP";
    private static final int EXPENDMORE_TYPE = 1;
    private static final String EXPENDTOTAL = "TL";
    private static final int EXPENDTOTAL_TYPE = 2;
    private String tokenid;
    private String dpi;
    private String webUrl;
    private View mBoughtBookView;
    private BookMarketCommonTool mBookMarketCommonTool;
    private QuatetixWebView mQuatetixWebView;
    private WebView mWebView;
    private Button PersonBtn;
    private Button SqualBtn;
    private String Expend;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private ToastUtil mToastUtil;
    /**
     * Passed to the dialog as the checked row; -1 means no row is checked, though initData sets it
     * to 0 before any click can happen.
     */
    private int currentSelect = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityState = 12;
        mBoughtBookView = mInflater.inflate(R.layout.bm_baughtbook, null);
        // Must run before bindOnClick and initViews, because both use PersonBtn and the other
        // views found here.
        initView();
        bindOnClick();
        // mChildren pairs a transparent placeholder with the record page, and SizeCallBackForMenu
        // is given PersonBtn.
        View emptyView = new View(this);
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        mChildren = new View[] { emptyView, mBoughtBookView };
        mScrollView.initViews(mChildren, new SizeCallBackForMenu(PersonBtn));
        mScrollView.setMenuBtn(PersonBtn);
        // Must come before initWeb, which reads tokenid, dpi, Expend and mToastUtil that are set
        // here.
        initData();
        initWeb();
    }

    private void initData() {
        mBookMarketCommonTool = new BookMarketCommonTool(this);
        mToastUtil = new ToastUtil(this);
        tokenid = mBookMarketCommonTool.getTokenId();
        dpi = mBookMarketCommonTool.getDeviceWith();
        Expend = EXPENDONE;
        currentSelect = EXPENDONE_TYPE;
    }

    private void initView() {
        PersonBtn = (Button) mBoughtBookView
                .findViewById(R.id.bm_baughtbook_persion);
        SqualBtn = (Button) mBoughtBookView
                .findViewById(R.id.bm_baughtbook_square);
        mProgressBar = (ProgressBar) mBoughtBookView
                .findViewById(R.id.book_download_progress);
        mWebView = (WebView) mBoughtBookView
                .findViewById(R.id.baught_show_web);
        mTextView = (TextView)mBoughtBookView.findViewById(R.id.bm_baughtbook_topheader_text) ;
    }

    private void initWeb() {
        // Without a network only a toast is shown: no new QuatetixWebView is built and webUrl
        // keeps its last value.
        if (NetWorkUtil.checkNet(this)) {
            String baseUrl = HttpUtil.MARKET_ROOT_2 + "/web/" + URL + Expend;
            webUrl = baseUrl + "&tokenId=" + tokenid + "&dpi=" + dpi;
            // The token is left out of the log
            Log.e("test", "webUrl" + baseUrl);
            mQuatetixWebView = new QuatetixWebView(this, mWebView, mProgressBar,
                    webUrl, true);
        } else {
            mToastUtil.showToast(getResources().getString(
                    R.string.bm_net_error));
        }

    }

    private void bindOnClick() {
        PersonBtn.setOnClickListener(new BookMarketExpenOnClickListener());
        SqualBtn.setOnClickListener(new BookMarketExpenOnClickListener());
        mTextView.setOnClickListener(new BookMarketExpenOnClickListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any toast still showing and drops the reference so no toast is reused after
        // destroy.
        if (null != mToastUtil) {
            mToastUtil.cancelToast();
            mToastUtil = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed and returns true; other keys return false without reaching
        // super.onKeyDown.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = mWebView.getUrl();
            boolean mIsback;
            // The record main page is the root; back leaves the page from there
            if (url != null && url.contains("TransationRecord!showTranRecordMain.action")) {
                mIsback = true;
            } else {
                mIsback = false;
            }
            // At the main page, or when there is no history, the parent handles back; otherwise
            // only one web page is popped.
            if (mWebView.canGoBack() && !mIsback) {
                mWebView.goBack();
            } else {
                super.onKeyDown(keyCode, event);
            }
            
            result = true;
        }
        return result;
    }

    /**
     * A new instance is attached to each of the three views, and the handler picks its action by
     * view id.
     */
    private class BookMarketExpenOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
            case R.id.bm_baughtbook_topheader_text:
                AlertDialog.Builder build = new AlertDialog.Builder(
                        BookMarketExpendActivity.this);
                build.setTitle(null);
                // The which index is the tapped row: 0 selects "OP", 1 "RP", 2 "TL".
                build.setSingleChoiceItems(R.array.expend, currentSelect,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case 0:
                                    Expend = EXPENDONE;
                                    mTextView.setText(R.string.expendone);
                                    currentSelect = EXPENDONE_TYPE;
                                    break;
                                case 1:
                                    Expend = EXPENDMORE;
                                    mTextView.setText(R.string.expendmany);
                                    currentSelect = EXPENDMORE_TYPE;
                                    break;
                                case 2:
                                    Expend = EXPENDTOTAL;
                                    mTextView.setText(R.string.expendtotal);
                                    currentSelect = EXPENDTOTAL_TYPE;
                                    break;
                                default:
                                    break;
                                }
                                // Runs even for an unmatched row, in which case the URL is rebuilt
                                // with the unchanged Expend and a new QuatetixWebView is created.
                                initWeb();
                                dialog.dismiss();
                            }
                        });
                build.show();
                break;
            case R.id.bm_baughtbook_persion:
                mScrollView.clickMenuBtn();
                break;
            case R.id.bm_baughtbook_square:
                // bookMarketClickListener is inherited, since it is not declared in this class.
                bookMarketClickListener(BookMarketExpendActivity.this);
                break;
            default:
                break;
            }
        }
    }

}
