/*
 * Shows the current account's bookshelf from a local database and lets the user open, download,
 * move, share and delete books. Worker threads or broadcasts call fetchBooks, which refills the
 * shared mScanBooks list and posts LOADING_DONE to mBookShelfHandler; the handler then feeds the
 * list to BookShelfListAdapter on the main thread. Which rows are queried depends on mShelfMode,
 * derived from the static classid. The sort order depends on flag, which is restored from and
 * saved to preferences. Tapping a row opens its file through BookMarketPlugInTool, decrypting
 * "dcf" files on a worker thread first. Vertical flings show or hide a search bar that filters the
 * loaded list by name.
 */
package com.Zaltero.bookmarket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaltero.bookmarket.download.DownLoadService;
import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.util.DRMAgentUtil;
import com.Zaltero.bookmarket.util.DownloadUtil;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds on ScrollDemoActivity, using its mInflater, mScrollView, mChildren and mActivityState. It
 * is its own gesture listener: dispatchTouchEvent feeds every touch to mGestureDetector, which
 * calls back into onFling and onScroll here.
 */
public class BookShelfMainActivity extends ScrollDemoActivity
    implements GestureDetector.OnGestureListener{

    /**
     * Message codes for mBookShelfHandler. fetchBooks sends LOADING_DONE once mScanBooks is
     * refilled. showNewCategoryMode sends BM_DEFAULT_SHOW when no category id is set.
     */
    private static final int LOADING_DONE = 256;
    private static final int BM_DEFAULT_SHOW = 0x104;
    /**
     * GetTmpPathThread sends READLOADING_DONE after decryptFile returns and READLOADING_FAIL when
     * it throws.
     */
    private static final int READLOADING_DONE = 0x102;
    private static final int READLOADING_FAIL = 0x103;
    
    private static final String TAG = "BookShelfMainActivity";

    /**
     * GetBannerBookThread sends GET_BANNER_FAIL and GET_BANNER_SUCESS after its network request.
     */
    private static final int GET_BANNER_FAIL = 0x105;
    
    private static final int GET_BANNER_SUCESS = 0x106;
    
    /**
     * The BOOKSHELF_* values are the possible values of flag. They match the item positions 0 to 4
     * of the sort dialog, and getSortArgs turns each one into an ORDER BY clause.
     */
    private static final int BOOKSHELF_READTIME = 0;
    
    private static final int BOOKSHELF_ADDTIME = 1;
    
    private static final int BOOKSHELF_CHAR = 2;
    
    private static final int BOOKSHELF_SIZE = 3;
    
    private static final int BOOKSHELF_AUTHOR = 4;
    
    private TextView TopHeaderTV;
    private Button mSquareBtn;    // 广场
    private Button mPersonCenter; // 个人中心
    private Button mBookShelfSort;
    private ListView mBookShelfListView;
    private BookShelfListAdapter mBookShelfAdapter; 
    private ImageView mBanner;
    
    private EditText mSearchEdit;
    /**
     * This class only reads classid and classname. A classid of -1 selects all books and -2 the
     * downloaded ones; any other value is a category id whose display name is classname. See
     * refreshBookShelfView.
     */
    public static String classname = "";
    public static int classid = -1;
    
    /**
     * GetBannerBookThread fills this list and insertBannerBooksToDB writes it into the database.
     */
    public List<ContentInfo> mBannerBooks;
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;
    /**
     * flag is the active sort key (0 to 4), read in onCreate from the "sortPosition" preference.
     * getSortArgs, GetDBData, the search watcher and LOADING_DONE all consult it, and the last
     * three use the collator sort when it is 2. mSortSelectPosition only mirrors the last dialog
     * choice.
     */
    private int mSortSelectPosition = -1;
    private int flag = 0;
    //电子书架菜单显示选项
    private int mSelectedPosition = -1;//单选按钮被选中的位置
    /**
     * Adapter position of the row last touched, set by BookShelfFirstOnTouchListener. onFling uses
     * it to tell whether the gesture began on the first row; it stays -1 until some row is
     * touched.
     */
    private int mTouchPosition = -1;
    private LinearLayout mBookShelfSearchLayout;
    
    private GestureDetector mGestureDetector;
    
    //删除图书对话框
    private boolean mIsDeleteLocalFile = false;

    /**
     * Static, so the re-queue in resumeDownload runs at most once per process even if this
     * activity is created again.
     */
    public static boolean mIsLoaded = false;
    
    private boolean mIsShowSearch = false;
    
    /**
     * Start flag shared by ScanFileThread and GetBannerBookThread. Each does its work only while
     * the flag is true and clears it afterwards, so it must be set before either thread starts.
     */
    private boolean mIsLoading;
    
    private BookMarketCommonTool mBookMarketCommonTool;
    //当前打开图书的文件路径
    private String filePath;
    /**
     * The read index kept as a string, parsed back with Integer.parseInt when a reader is opened,
     * including later in READLOADING_DONE.
     */
    private String PageIndex;
    /**
     * Result of decryptFile, written by GetTmpPathThread and read by the READLOADING_DONE handler.
     */
    private String tmpFilePath = null;
    private String bookType;
    private BookMarketPlugInTool mBookMarketPlugInTool;
    /**
     * Set by mBeginGetTmpPath before its thread starts; GetTmpPathThread decrypts only while it is
     * true and clears it on success.
     */
    private boolean isScaning = false;
    
    private ProgressDialog mProgress;
    private ProgressDialog mScanProgress;
    
    private View mBookShelfView;
    
    private String mSelection;
    private String [] mSelectionArgs;
    
    /**
     * One of -1 (all books), -2 (downloaded) or -3 (one category), set by refreshBookShelfView. It
     * picks the query in refreshShelfModeView, GetDBData and getDownloadRefreshData.
     */
    private int mShelfMode;
    
    private ToastUtil toastUtil;
    /**
     * Never assigned in this class, so the expression isSelectET?false:true passes true at both
     * call sites of clickMenuBtnToSelectEt.
     */
    private boolean isSelectET = false;
    
    private boolean isCharSort = false;

    /**
     * 下载状态刷新的广播接收器
     */
    private BroadcastReceiver downLoadReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each refresh broadcast. It refetches with the current mode
        // and sort order and then repaints; fetchBooks also posts LOADING_DONE, which swaps the
        // adapter's list again.
        public void onReceive(Context context, Intent intent) {
            ContentInfo contentInfo = (ContentInfo) intent
                    .getSerializableExtra("CONTENTINFO");
            contentInfo.getStatus();
            try {
                // Any failure in the refetch is only logged, so one bad refresh does not stop the
                // receiver or skip the repaint below.
                getDownloadRefreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mBookShelfAdapter != null) {
                mBookShelfAdapter.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Balances the registration in onResume. Unregistering a receiver that is not registered
     * throws, so the two calls must stay paired.
     */
    @Override
    protected void onPause() {
        unRegisterDownLoadReceiver();
        super.onPause();
    }
    
    /**
     * The shelf layout is inflated first because initViews looks its views up inside
     * mBookShelfView. initViews must also run before mScrollView.initViews, which needs
     * mPersonCenter and the list. No books are loaded here; onResume starts the first fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBookShelfView = mInflater.inflate(R.layout.bm_bookshelf, null);
        mActivityState = 11;
        // Restores the saved sort choice before any fetch reads flag; it defaults to 0 (read time)
        // when nothing was saved.
        flag = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE).getInt("sortPosition", 0);
        initViews();
        initSharedPreferences();
        // A transparent placeholder goes first and the shelf second in the scroll container's
        // children. The menu button both sizes the menu through SizeCallBackForMenu and toggles
        // it.
        View leftView = new View(this);
        leftView.setBackgroundColor(Color.TRANSPARENT);
        mChildren = new View[] { leftView, mBookShelfView };
        mScrollView.initViews(mChildren, new SizeCallBackForMenu(mPersonCenter),mBookShelfListView);
        mScrollView.setMenuBtn(mPersonCenter);
        // Pans the window instead of resizing it when the keyboard opens for the search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mIsLoading = true;
        // Starts as an empty list so the search watcher and resumeDownload never see null before
        // the first fetch finishes.
        mScanBooks = new ArrayList <ContentInfo>();
        initData();
        bindViewListeners();
        BookMarketCommonTool.insertHelpToDB(this);
    }
    
    /**
     * Runs on InsertDbThread after a successful banner request. All banner books are passed
     * through downloadBannerBook inside one transaction on a single helper, so they commit
     * together. The account is then updated and the shelf reloaded. The external-storage check is
     * done once before the loop and its result is passed to every call.
     */
    private void insertBannerBooksToDB(){
    	DownloadUtil downloadUtil = new DownloadUtil(this);
        if(mBannerBooks != null){
        	BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
            dbHelper.openTransaction();
            long lssd = System.currentTimeMillis();
            boolean isHasSdcard = false;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	isHasSdcard = true;
            } 
            long lesd = System.currentTimeMillis();
            System.out.println("检测sd卡耗时--》"+(lssd-lesd));
            long ls = System.currentTimeMillis();
        	for(int i=0; i<mBannerBooks.size(); i++){
                ContentInfo bannerBook = mBannerBooks.get(i);
                downloadUtil.downloadBannerBook(this,bannerBook,dbHelper,isHasSdcard);
            }
        	// The transaction is marked successful only after every book has been processed. An
        	// exception in the loop skips this call, and InsertDbThread catches it.
        	dbHelper.setTransactionSuccessful();
    		dbHelper.closeTransaction();
    		long le = System.currentTimeMillis();
    		System.out.println("插入数据库时间--》"+(le-ls));
        }
        // Runs even when mBannerBooks is null. It is followed by a full shelf reload through
        // readExitRefreshView.
        updateAccountBanner();
        readExitRefreshView();
        long le = System.currentTimeMillis();
        long lee = System.currentTimeMillis();
        System.out.println("开启线程耗时--》"+(lee-le));
    }
    
    /**
     * Updates the current account's row in Account_INF. refreshBannerView reads the PointBanner
     * column of that same table to decide whether to hide the banner.
     */
    private void updateAccountBanner(){
        BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
        dbHelper.open();
        int accountId = BookMarketCommonTool.getAccountId(this);
        dbHelper.updateAccountBanner("Account_INF",accountId);
        dbHelper.close();
    }
    
    /**
     * On API 33 and later a receiver registered at runtime must declare whether it is exported.
     * RECEIVER_NOT_EXPORTED limits this one to broadcasts from this app and the system.
     */
    private void registerDownLoadReceiver() {
        IntentFilter filter = new IntentFilter("com.Zaltero.download.refresh");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downLoadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downLoadReceiver, filter);
        }
    }

    private void unRegisterDownLoadReceiver() {
        if (downLoadReceiver != null)
            unregisterReceiver(downLoadReceiver);
    }
    
    /**
     * The receiver is registered first so refresh broadcasts that arrive during the reload are
     * caught. refreshBookShelfView must run before readExitRefreshView, because the fetch thread
     * reads the mShelfMode it sets.
     */
    @Override
    protected void onResume() {
        registerDownLoadReceiver();
        initData();
        refreshBookShelfView();
        refreshBannerView();
        readExitRefreshView();
        super.onResume();
    }

    /**
     * Called only from LOADING_DONE, and only when that message creates the adapter. For each book
     * with status 1 it posts a task that sends the book to DownLoadService with tag 2 and records
     * 1 as its last status. Because getView disables the download button when status equals last
     * status, such a row shows a disabled button.
     */
    private void resumeDownload() {
        // 续传上次下载任务
        if (!mIsLoaded) {
            Log.i(TAG, "resumeDownload");
            mIsLoaded = true;
            Log.i(TAG, "resumeDownload mScanBooks.count: " + mScanBooks.size());
            for (final ContentInfo book : mScanBooks) {
                final int status = book.getStatus();
                Log.i(TAG, "resumeDownload status: " + status);
                if (status == 1) {
                    mBookShelfHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(BookShelfMainActivity.this, DownLoadService.class);
                            // The network is checked when the posted task runs, not when it is
                            // queued; without a network only a toast is shown and the last status
                            // stays unchanged.
                            if (!NetWorkUtil.checkNet(BookShelfMainActivity.this)) {
                                toastUtil.showToast(R.string.bm_net_error);
                            } else {
                                intent.putExtra("tag", 2);
                                intent.putExtra("cInfo", book); 
                                startService(intent);
                                book.setmLastStatus(status);
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Runs from both onCreate and onResume, creating fresh tool instances each time. soPath is set
     * to the app's private files directory with a trailing slash.
     */
    private void initData(){
        mBookMarketCommonTool = new BookMarketCommonTool(this);
        mBookMarketPlugInTool = new BookMarketPlugInTool(this);
        BookMarketPlugInTool.soPath = getFilesDir().getPath() + "/";
    }
    
    /**
     * Every view is looked up in mBookShelfView, the inflated shelf layout handed to the scroll
     * container. The two progress dialogs are created once here and reused by later loads.
     */
    private void initViews(){
        mSearchEdit = (EditText) mBookShelfView.findViewById(R.id.bm_bookshelf_searchEdit);
        TopHeaderTV = (TextView) mBookShelfView.findViewById(R.id.bm_bookshelf_topheader_text);
        mBanner = (ImageView) mBookShelfView.findViewById(R.id.banner);
        mSquareBtn = (Button) mBookShelfView.findViewById(R.id.bm_bookshelf_square);
        mPersonCenter = (Button) mBookShelfView.findViewById(R.id.bm_bookshelf_persion);
        mBookShelfSearchLayout = (LinearLayout) mBookShelfView.findViewById(R.id.bookshelf_searchView);
        mBookShelfSort = (Button)
                mBookShelfView.findViewById(R.id.bm_bookshelf_sort);
        mBookShelfListView  = (ListView) mBookShelfView.findViewById(R.id.bm_bookshelf_books);
        mBookShelfListView.setDivider(null);
        mScanProgress = new ProgressDialog(this);
        mProgress = new ProgressDialog(this);
        toastUtil = new ToastUtil(this);
        // This GestureDetector constructor takes the listener only, so this activity receives the
        // gesture callbacks.
        mGestureDetector = new GestureDetector(this);
        
        refreshBookShelfView();
        
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            // Each edit builds a new adapter and replaces mBookShelfAdapter. A non-empty trimmed
            // query shows a filtered copy of mScanBooks. An empty one shows the full list, sorted
            // by the Chinese collator when flag is 2. Row clicks read from mBookShelfAdapter, so
            // positions always refer to the list currently shown.
            public void afterTextChanged(Editable s) {
                String condition = mSearchEdit.getText().toString().trim();
                if (!condition.equals("")) {
                    mSearchBooks = mSearchBook(mScanBooks, condition);
                    mBookShelfAdapter = new BookShelfListAdapter(BookShelfMainActivity.this,
                            mSearchBooks);
                    mBookShelfAdapter.notifyDataSetChanged();
                    mBookShelfListView.setAdapter(mBookShelfAdapter);}
                else{
                    mBookShelfAdapter = new BookShelfListAdapter(BookShelfMainActivity.this,
                            flag == 2 ? sortLocation(mScanBooks) : mScanBooks);
                    mBookShelfAdapter.notifyDataSetChanged();
                    mBookShelfListView.setAdapter(mBookShelfAdapter);
                }

            }
        });

    }
    
    /**
     * Reads PointBanner for the current account and hides the banner when it is 1. This method
     * only ever hides the banner; any other value leaves its visibility as it was.
     */
    private void refreshBannerView(){
    	BookMarketDBHelper mBookMarketDBHelper = new BookMarketDBHelper(this);
        mBookMarketDBHelper.open();
        int accountId = BookMarketCommonTool.getAccountId(this);
        Cursor mCursor = mBookMarketDBHelper.fetchNiceData(
                "Account_INF", new String[] {
                        "PointBanner"
                       },
                        " Account_id = ? ", new String[]{new StringBuilder().append(accountId).toString()}, null, null, null);
        if (mCursor.moveToFirst()) {
            int pointbanner = mCursor.getInt(0);
            if(pointbanner==1){
            	mBanner.setVisibility(View.GONE);
            }
        }		
        mCursor.close();
        mBookMarketDBHelper.close();
    }
    
    /**
     * Maps classid to the header text and mShelfMode. For example, classid 7 shows classname and
     * sets mode -3, which later queries Class_id = 7 for this account.
     */
    private void refreshBookShelfView(){
        if(classid == -1){
            TopHeaderTV.setText(getResources().getString(R.string.bm_bookshelf_category_all));
            mShelfMode = -1;
        }else if(classid==-2){
           TopHeaderTV.setText(getResources().getString(R.string.bm_bookshelf_category_downloaded));
           mShelfMode = -2;
        }else{
            TopHeaderTV.setText(classname);
            mShelfMode = -3;
        }
    }

    private List<ContentInfo> mSearchBooks;
    private List<ContentInfo> mScanBooks;
    
    /**
     * The query goes through GB2Alpha.mDoString once, then each non-null book's name is tested
     * with mDo_BookName. The result is a new list in the input's order; the input list is not
     * changed.
     */
    private List<ContentInfo> mSearchBook(List<ContentInfo> mBooks,String mSearchString){
        List<ContentInfo> mResultBooks = new ArrayList <ContentInfo>();
        boolean isExsting = false;
        GB2Alpha gb2alpha = new GB2Alpha();
        String s = gb2alpha.mDoString(mSearchString);
        for (ContentInfo mBook : mBooks) {
            if(mBook!= null){
                String Book_Name = mBook.getProductName();
                isExsting = mDo_BookName(Book_Name,s);
                if(isExsting){
                    mResultBooks.add(mBook);
                }
            }
        }
        return mResultBooks;
    }
    
    /**
     * When every character of the query encodes to one byte in the default charset, e.g. "abc" is
     * 3 bytes for 3 characters, the book name is first converted with String2Alpha. Otherwise the
     * name is compared as stored. Either way the name then goes through mDoString and matches if
     * it contains the query as a substring.
     */
    private boolean mDo_BookName(String bookname,String mSearchString){
        boolean isExsting = false;
        GB2Alpha gb2alpha = new GB2Alpha();
        if(mSearchString.getBytes().length == mSearchString.length()){
            String resultString = gb2alpha.String2Alpha(bookname);
            bookname = resultString;}        
        String BOOK_STR = gb2alpha.mDoString(bookname);
            
        isExsting = BOOK_STR.contains(mSearchString); 
        return isExsting;
    }

    /**
     * One instance serves the header, square, person-centre, sort and banner views, dispatching on
     * the clicked view's id.
     */
    private class BookShelfOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch(v.getId()){
            
            // The category screen replaces this one: finish() takes the bookshelf off the back
            // stack after the new activity starts.
            case R.id.bm_bookshelf_topheader_text:
                intent.setClass(BookShelfMainActivity.this, BookMarketShowClassActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_new_right_in,
                        R.anim.push_new_left_out);
                finish();
                break;
            case R.id.bm_bookshelf_square:  // 网上书城
                bookMarketClickListener(BookShelfMainActivity.this);
                break;
            case R.id.bm_bookshelf_persion: // 个人中心
                System.out.println("搜索框是否被选中----"+mSearchEdit.isFocused());
                // When the search box has focus, the tap first clears it and hides the keyboard,
                // then toggles the menu through clickMenuBtnToSelectEt; otherwise the menu is
                // toggled directly.
                if(mSearchEdit.isFocused()){
                    mSearchEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);  
                    mScrollView.clickMenuBtnToSelectEt(isSelectET?false:true);
                }else{
                    mScrollView.clickMenuBtn();
                }
                break;
            case R.id.bm_bookshelf_sort:
                showSortChoicesDialog();
                break;
            case R.id.banner:
            	SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
                boolean isLogin = mSharedPreferences.getBoolean("islogin", false);
                // Users who are not logged in go to the login screen. Logged-in users get a
                // blocking progress dialog while the banner books are requested. The dialog is
                // dismissed by the handler on the error and failure messages.
                if(!isLogin){
                	intent.setClass(BookShelfMainActivity.this, BookMarketLoginActivity.class);
                    startActivity(intent);
                }else{
                	mProgress.setTitle(null);
                	mProgress.setMessage(getResources().getString(R.string.bm_please_wait));
                    mProgress.setCancelable(false);
                	mProgress.show();
                	// Set before the thread starts because GetBannerBookThread does its work only
                	// while mIsLoading is true.
                	mIsLoading = true;
                	if (!NetWorkUtil.checkNet(BookShelfMainActivity.this)) {
                		Message msg = new Message();
                        // The handler treats this code as "no network": it dismisses mProgress and
                        // shows the network-error toast.
                        msg.what = -268042235;
                        mBookShelfHandler.sendMessage(msg);
                        // Cleared here because no banner thread is started that would clear it.
                        mIsLoading = false;
                    } else {
                    	new GetBannerBookThread().start();
                    }
                }
            	break;
            }
        }
    }
    
    private void bindViewListeners(){
        BookShelfOnClickListener bookShelfOnClickListener = new BookShelfOnClickListener();
        TopHeaderTV.setOnClickListener(bookShelfOnClickListener);
        mSquareBtn.setOnClickListener(bookShelfOnClickListener);
        mPersonCenter.setOnClickListener(bookShelfOnClickListener);
        mBookShelfSort.setOnClickListener(bookShelfOnClickListener);
        mBanner.setOnClickListener(bookShelfOnClickListener);
    }
    
    /**
     * Holds one list row's child views. It is stored with setTag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder{
        private ImageView mBookIconImage;
        private TextView mBookNameTxt;
        private TextView mBookAuthorTxt;
        private TextView mBookSizeTxt;
        private TextView mBookClassTxt;
        private TextView mBookType;
        private ProgressBar mDownloadProgress;
        private ProgressBar mLocalProgress;
        private LinearLayout mLinearLayout;
        private CheckBox mBookBtn;
        private Button mShareBtn;
        private Button mMoveBtn;
        private Button mDownloadBtn;
        private Button mDeleteBtn;
    }
      
    /**
     * The outer handler writes mBooks directly when a fetch finishes, and the search watcher
     * builds a new adapter instead. Whatever list mBooks points at is what getCount, getItem and
     * the row listeners see.
     */
    private class BookShelfListAdapter extends BaseAdapter{
        private Context mContext;
        private List<ContentInfo> mBooks = new ArrayList <ContentInfo>();
        public BookShelfListAdapter(Context context,List<ContentInfo> books){
            mBooks = books;
            mContext = context;
        }
        
        @Override
        public int getCount() {
            // A null or empty list both count as zero rows.
            return (mBooks != null && mBooks.size() > 0) ? mBooks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null only when the list is null or empty; otherwise the position is passed
            // straight to get().
            return (mBooks != null && mBooks.size() > 0) ? mBooks
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getNormarView(position,convertView);
        }

        /**
         * Inflates a row or reuses convertView with its cached ViewHolder, then rebinds every
         * field and listener. Listeners are created anew on each bind because a recycled row can
         * stand for a different position or book.
         */
        private View getNormarView(int position, View convertView) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.bm_bookshelf_listitem, null);
                holder = new ViewHolder();
                holder.mBookIconImage = (ImageView) convertView
                        .findViewById(R.id.bm_bookshelf_bookIcon);
                holder.mBookNameTxt = (TextView) convertView
                        .findViewById(R.id.bm_bookshelf_bookname);
                holder.mBookAuthorTxt = (TextView) convertView
                        .findViewById(R.id.bm_bookshelf_bookauthor);
                holder.mBookSizeTxt = (TextView) convertView
                        .findViewById(R.id.bm_bookshelf_sizes);
                holder.mBookClassTxt = (TextView) convertView
                        .findViewById(R.id.bm_bookshelf_bookclass);
                holder.mBookType = (TextView) convertView
                        .findViewById(R.id.bm_bookshelf_booktype);
                holder.mDownloadProgress=(ProgressBar)convertView.findViewById(R.id.book_download_progress);
                holder.mLocalProgress=(ProgressBar)convertView.findViewById(R.id.book_local_progress);
                holder.mLinearLayout=(LinearLayout)convertView.findViewById(R.id.bm_bookshelf_ope);
                holder.mBookBtn = (CheckBox) convertView
                        .findViewById(R.id.bm_bookshelf_bookbtn);
                holder.mShareBtn = (Button) convertView
                        .findViewById(R.id.bm_bookshelf_share);
                holder.mMoveBtn = (Button) convertView
                        .findViewById(R.id.bm_bookshelf_move);
                holder.mDownloadBtn = (Button) convertView
                        .findViewById(R.id.bm_bookshelf_download);
                holder.mDeleteBtn = (Button) convertView
                        .findViewById(R.id.bm_bookshelf_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setOnClickListener(new BookListItemOnClickListener(position));
            convertView.setOnTouchListener(new BookShelfFirstOnTouchListener(position));
            // The book comes from this adapter's own list, which may be the filtered or sorted
            // one.
            ContentInfo cInfo = mBooks.get(position);
            holder.mBookClassTxt.setSelected(true);
            
            try {
                String imagePath = cInfo.
                        getThumbUrl();
                Log.e("pizi", "imagePath: "+imagePath);
                String bookType = cInfo.getOriginFileType();
                File imageFile = null;
                if (("".equals(imagePath)) || (imagePath != null)) {
                    imageFile = new File(imagePath);
                }
                // When the thumbnail path is empty, null or names no existing file, a placeholder
                // is chosen. The help book, recognised by its save path matching the app-private
                // help.pdf, gets its own image; other books get one by type: pdf and txt share
                // one, and epub, mp3 and mp4 each have their own.
                if ("".equals(imagePath)
                        || imagePath == null
                        || (imageFile != null && !imageFile.exists())) {
                    if (cInfo
                            .getmSavePath()
                            .equals(getFileStreamPath("help.pdf").getPath())){
                        //入门指引的封面图片
                        holder.mBookIconImage
                                .setBackgroundResource(R.drawable.help);
                    }
                        else if ("pdf".equalsIgnoreCase(bookType) || "txt".equalsIgnoreCase(bookType)){
                            holder.mBookIconImage
                                    .setBackgroundResource(R.drawable.bm_book);
                        }
                        else if ("epub".equalsIgnoreCase(bookType)){
                            holder.mBookIconImage
                                    .setBackgroundResource(R.drawable.bm_periodicals);
                        }
                        else if ("mp3".equalsIgnoreCase(bookType)){
                            holder.mBookIconImage
                                    .setBackgroundResource(R.drawable.bm_music);
                        }else if(
                                "mp4".equalsIgnoreCase(bookType))
                        {
                            holder.mBookIconImage
                                    .setBackgroundResource(R.drawable.bm_video);
                        }
                    
                }else if(imageFile != null && imageFile.exists()){
                    Bitmap bmp = BitmapFactory.decodeFile(imageFile.getPath());
                    Drawable drawable = new BitmapDrawable(bmp);
                    holder.mBookIconImage.setBackgroundDrawable(drawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            
            String bookname = cInfo.getProductName();
            
            String categoryName = cInfo.getCategoryName();
            if (categoryName == null) {
                holder.mBookClassTxt.setText(R.string.bm_unknowClass);
            } else {
                holder.mBookClassTxt.setText(categoryName);
            }
            
            holder.mBookNameTxt.setText(bookname);
            holder.mBookType.setText(cInfo.getOriginFileType());
            if (cInfo.getAuthor() == null) {
                holder.mBookAuthorTxt.setText(getResources().getString(R.string.bm_unknowAuthor)); 
            } else {
                holder.mBookAuthorTxt.setText(cInfo.getAuthor());
            }
            // The stored read index is zero-based, so one is added before getReadPercentData turns
            // index and total into a percentage. For index 4 of 10, currentPage is 5 and pageCount
            // 10. The result is cast to int for the progress bar.
            double currentPage=cInfo.getmReadIndex()+1;
            double pageCount=cInfo.getmTotalIndex();
            double readData=BookMarketCommonTool.getReadPercentData(currentPage, pageCount);
            double readProgress=readData;
            int downloadProgress=cInfo.getProgress();
            // A store-downloaded book whose download is below 100 shows the download bar. Every
            // other book shows the reading bar. For example, ismIsDownLoad 1 with progress 40
            // shows the download bar at 40; at progress 100 the reading bar is shown instead.
            boolean isDownLoad=cInfo.ismIsDownLoad()==1?true:false;
            if(isDownLoad&&downloadProgress!=100){
                holder.mDownloadProgress.setVisibility(View.VISIBLE);
                holder.mDownloadProgress.setProgress(downloadProgress);
                holder.mLocalProgress.setVisibility(View.GONE);
              }else{
                  holder.mLocalProgress.setVisibility(View.VISIBLE);
                  holder.mLocalProgress.setProgress((int) readProgress);
                  holder.mDownloadProgress.setVisibility(View.GONE);
              }
            holder.mBookBtn.setClickable(true);
            // fetchBooks fills ContentSizeFromXml and falls back to Book_Size when the XML size is
            // not positive. The long is turned into a string and parsed back before formatting.
            String booksize = new StringBuilder().append(cInfo.getContentSizeFromXml()).toString();
            Log.e("test", "booksize: "+cInfo.getContentSizeFromXml());
            String bookSizeString = BookMarketCommonTool.GetFileSizeString(
                    Long.parseLong(booksize));
            holder.mBookSizeTxt.setText(bookSizeString);
            ContentInfo bookInfo = cInfo;
            // Status picks the download button label: 1 bm_bookshelf_pause_download, 3
            // bm_bookshelf_redownload, 2 or 4 bm_bookshelf_pausetodownload, -1
            // bm_bookshelf_start_download, 6 bm_bookshelf_wait_download. Any other status keeps
            // the label the recycled view already had.
            int downloadStatus = bookInfo.getStatus();
            if (downloadStatus == 1) {
                holder.mDownloadBtn
                        .setText(R.string.bm_bookshelf_pause_download);
            } else if (downloadStatus == 3) {
                holder.mDownloadBtn.setText(R.string.bm_bookshelf_redownload);
            } else if (downloadStatus == 2 
                    || downloadStatus == 4) {
                holder.mDownloadBtn
                        .setText(R.string.bm_bookshelf_pausetodownload);
            } else if (downloadStatus == -1) {
                holder.mDownloadBtn.setText(R.string.bm_bookshelf_start_download);
            }else if(downloadStatus == 6) {
                holder.mDownloadBtn.setText(R.string.bm_bookshelf_wait_download);
            }
            holder.mBookBtn.setOnCheckedChangeListener(new BooksCheckedChangeListener(position));
            holder.mShareBtn.setOnClickListener(new BooksOpeOnClickListener(cInfo));
            holder.mMoveBtn.setOnClickListener(new BooksOpeOnClickListener(cInfo));
            holder.mDownloadBtn.setOnClickListener(new BooksOpeOnClickListener(cInfo));
            holder.mDeleteBtn.setOnClickListener(new BooksOpeOnClickListener(cInfo));
            
            // The button is enabled only while status differs from the last status. A download
            // click sets last status to the current status, so the row shows a disabled button
            // until the status changes.
            if(cInfo.getStatus() != cInfo.getmLastStatus()) {
                holder.mDownloadBtn.setBackgroundResource(R.drawable.bookshelf_sort_normal);
                holder.mDownloadBtn.setEnabled(true);
            } else {
                holder.mDownloadBtn.setBackgroundResource(R.drawable.bookshelf_sort_select);
                holder.mDownloadBtn.setEnabled(false);
            }
            
            // Only books with ismIsDownLoad equal to 1 show the download button at all.
            if (cInfo.ismIsDownLoad() != 1) {
                holder.mDownloadBtn.setVisibility(View.GONE);
            } else {
                holder.mDownloadBtn.setVisibility(View.VISIBLE);
            }
            
             // Only the row at mSelectedPosition shows its operation bar, and its check box
             // drawable switches between the up and down images to match.
             if(position == mSelectedPosition){
                 holder.mLinearLayout.setVisibility(View.VISIBLE);
                 holder.mBookBtn.setButtonDrawable(R.drawable.bm_item_up);
             }else{
                 holder.mLinearLayout.setVisibility(View.GONE);
                 holder.mBookBtn.setButtonDrawable(R.drawable.bm_item_down);
             }
            
            // Rows alternate background by position: even positions use the white drawable, odd
            // ones the grey one.
            if (position % 2 == 0){
                convertView.setBackgroundResource(R.drawable.bookshelf_bg_white);}
            else{
                convertView.setBackgroundResource(R.drawable.bookshelf_bg_grey);
            }
            
            return convertView;
        }
        
    }

    /**
     * 类别选择对话框的item点击事件处理
     */
    private class ChoiceOnClickListener implements DialogInterface.OnClickListener{
        /**
         * Remembers the last item tapped in the category dialog, or -1 if none was tapped.
         * gotoEditCategory reads it when OK is pressed.
         */
        private int which = -1;
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            this.which = which;
        }
        public int getWhich(){
            return which;
        }
    }
    
        //下拦排序的item点击事件处理
        private class SortItemClickListener implements DialogInterface.OnClickListener{

            /**
             * Each case sets flag before starting GetDBDataThread, so the thread builds its query
             * with the new order, and then saves the choice for onCreate. For example, item 3 sets
             * flag 3, and the refetch orders by "Book_Size DESC".
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    mSortSelectPosition = 0;
                    flag = 0;
                    new GetDBDataThread().start();
                    preference = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE);  
                    editor = preference.edit();
                    editor.putInt("sortPosition", 0);
                    editor.commit();
                    break;

                case 1:
                    mSortSelectPosition = 1;
                    flag = 1;
                    new GetDBDataThread().start();
                    preference = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE);  
                    editor = preference.edit();
                    editor.putInt("sortPosition", 1);
                    editor.commit();
                    break;
                    
                case 2:
                    mSortSelectPosition = 2;
                    flag = 2;
                    new GetDBDataThread().start();
                    preference = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE);  
                    editor = preference.edit();
                    editor.putInt("sortPosition", 2);
                    editor.commit();
                    break;
                case 3:
                    mSortSelectPosition = 3;
                    flag = 3;
                    new GetDBDataThread().start();
                    preference = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE);  
                    editor = preference.edit();
                    editor.putInt("sortPosition", 3);
                    editor.commit();
                    break;
                case 4:
                    mSortSelectPosition = 4;
                    flag = 4;
                    new GetDBDataThread().start();
                    preference = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE);  
                    editor = preference.edit();
                    editor.putInt("sortPosition", 4);
                    editor.commit();
                    break;
                }
                dialog.dismiss();
            }            
        }
    
        /**
         * 书架列表项的点击事件，打开对应图书
         */
        private class BookListItemOnClickListener implements View.OnClickListener{
            
            private int clickedPosition;
            /**
             * 构造函数
             * @param position
             */
            public BookListItemOnClickListener(int position){
                clickedPosition = position;
            }

            /**
             * A missing file only produces a toast: status 6 or -1 shows bm_bookshelf_nodownload,
             * 4 shows bm_bookshelf_errdownload, and any other status shows nothing.
             */
            @Override
            public void onClick(View v) {
                // 按列表当前显示的数据取图书（可能经过搜索或排序）
                ContentInfo clickItem = (ContentInfo) mBookShelfAdapter.getItem(clickedPosition);
                filePath = clickItem.getmSavePath();
                Log.e("test", "filePath: "+filePath);
                PageIndex = new StringBuilder().append(clickItem.getmReadIndex()).toString();
                bookType = clickItem.getOriginFileType();
                bookType = BookMarketCommonTool.convertFileType(bookType);
                if(PageIndex == null){
                    PageIndex = "0";
                }
                File bookFile = new File(filePath);
                if(!bookFile.exists()){
                    if(clickItem.getStatus() ==6||clickItem.getStatus() ==-1){
                        toastUtil.showToast(R.string.bm_bookshelf_nodownload);
                    }else if(clickItem.getStatus() ==4){
                        toastUtil.showToast(R.string.bm_bookshelf_errdownload);
                    }
                }else{
                    // Plain files are dispatched by the suffix of their path. Each type is opened
                    // only when its capability flag in "xhrd_sharepre" is true; otherwise the
                    // plug-in page for that type opens. initSharedPreferences writes true for
                    // epub, mp3 and mp4 only, and the txt and pdf flags read false when absent.
                    SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
                    
                    if(filePath.endsWith("mp3")){
                        boolean mIsMP3Support = mSharedPreferences.getBoolean("isMP3supported", false);
                        if(mIsMP3Support){
                            mBookMarketPlugInTool.mOpenMP3File(filePath, null);
                        }else{
                            mGotoPlugInActivity("mp3");
                        }
                        
                    }
                    else if(filePath.endsWith("mp4")){
                        boolean mIsMP4Support = mSharedPreferences.getBoolean("isMP4supported", false);
                        if(mIsMP4Support){
                            mBookMarketPlugInTool.mOpenMP4File(filePath, null, Integer.parseInt(PageIndex));
                        }else{
                            mGotoPlugInActivity("mp4");
                        }
                        
                    }
                    else if(filePath.endsWith("txt")){
                        boolean mIsTXTSupport = mSharedPreferences.getBoolean("isTXTsupported", false);
                        if(mIsTXTSupport){
                            mBookMarketPlugInTool.mOpenTXTFile(filePath,null, Integer.parseInt(PageIndex));
                        }else{
                            mGotoPlugInActivity("txt");
                        }
                    }
                    else if(filePath.endsWith("epub")){
                        boolean mIsEpubSupport = mSharedPreferences.getBoolean("isEPUBsupported", false);
                        if(mIsEpubSupport){
                            mBookMarketPlugInTool.mOpenEPUBFile(filePath, null, Integer.parseInt(PageIndex));
                        }else{
                            mGotoPlugInActivity("epub");
                        }
                    }else if(filePath.endsWith("pdf")){
                        boolean mIsPDFSupport = mSharedPreferences.getBoolean("isPDFsupported", false);
                        if(mIsPDFSupport){
                            mBookMarketPlugInTool.mOpenPDFFile(filePath,null,Integer.parseInt(PageIndex));
                        }else{
                            mGotoPlugInActivity("pdf");
                        }
                    }else if(filePath.endsWith("dcf")){
                       if(clickItem.getStatus()!=3){
                           toastUtil.showToast(getResources().getString(R.string.bm_bookshelf_downloadingnotice));
                       }else{
                           if("pdf".equalsIgnoreCase(bookType))
                           {
                               boolean mIsPDFSupport = mSharedPreferences.getBoolean("isPDFsupported", false);
                               if(mIsPDFSupport){
                                   mBeginGetTmpPath();
                               }else{
                                   mGotoPlugInActivity("pdf");
                               }
                           }
                           else if("mp3".equalsIgnoreCase(bookType))
                           {
                               boolean mIsMP3Support = mSharedPreferences.getBoolean("isMP3supported", false);
                               if(mIsMP3Support){
                                   mBeginGetTmpPath();
                               }else{
                                   mGotoPlugInActivity("mp3");
                               }
                           }
                           else if("mp4".equalsIgnoreCase(bookType))
                           {
                               boolean mIsMP4Support = mSharedPreferences.getBoolean("isMP4supported", false);
                               if(mIsMP4Support){
                                   mBeginGetTmpPath();
                               }else{
                                   mGotoPlugInActivity("mp4");
                               }
                           }
                           else if("txt".equalsIgnoreCase(bookType))
                           {
                               boolean mIsTXTSupport = mSharedPreferences.getBoolean("isTXTsupported", false);
                               if(mIsTXTSupport){
                                   mBeginGetTmpPath();
                               }else{
                                   mGotoPlugInActivity("txt");
                               }
                           }else if("epub".equalsIgnoreCase(bookType)){
                               boolean mIsEPUBSupport = mSharedPreferences.getBoolean("isEPUBsupported", false);
                               if(mIsEPUBSupport){
                                   mBeginGetTmpPath();
                               }else{
                                   mGotoPlugInActivity("epub");
                               }
                           }
                       }
                    }
                }
            }
        }
        
        /**
         * Created per bound row with that row's position. Returning false leaves the touch to the
         * row's click handling and to the list.
         */
        private class BookShelfFirstOnTouchListener implements View.OnTouchListener{
            private int position;
            /**
             * 构造函数
             * @param position
             */
            public BookShelfFirstOnTouchListener(int position){
                this.position = position;
            }
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector already sees every event through dispatchTouchEvent; the
                // row only records where the touch is. (Fed here too, the cancel the list sends a
                // row when it starts to scroll would end every fling.)
                mTouchPosition = position;
                return false;
            }
            
        }
        
        /**
         * One instance is created per button on each bind, all holding the same book.
         */
        private class BooksOpeOnClickListener implements View.OnClickListener{
            
            private ContentInfo mBook;
            /**
             * Created during getView on the main thread, so the runnables posted to it run on the
             * main thread.
             */
            Handler handler = new Handler();
            
            
            public BooksOpeOnClickListener(ContentInfo book){
                mBook = book;
            }

            @Override
            public void onClick(View v) {    
                switch (v.getId()) {
                // The same name and product id are passed either way. Users who are not logged in
                // go to the login screen with comefrom set to -2 instead of the share screen.
                case R.id.bm_bookshelf_share:
                    Intent intent = new Intent();
                    SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre",
                                    Context.MODE_PRIVATE);
                    boolean mIsLogin = mSharedPreferences
                            .getBoolean("islogin", false);
                    if(mIsLogin){
                        intent.setClass(BookShelfMainActivity.this, BookMarketShareActivity.class);
                        intent.putExtra("bookname", mBook.getProductName());
                        intent.putExtra("bookproductid", mBook.getProductId());
                        startActivity(intent);
                    }
                    else{
                        intent.setClass(BookShelfMainActivity.this, BookMarketLoginActivity.class);
                        intent.putExtra("comefrom", -2);
                        intent.putExtra("bookname", mBook.getProductName());
                        intent.putExtra("bookproductid", mBook.getProductId());
                        startActivity(intent);
                    }
                    break;
                case R.id.bm_bookshelf_move:
                   gotoEditCategory(mBook);
                   break;
                // The button is disabled at once, and a thread fetches the web thumbnail on every
                // tap. The download action runs only when last status differs from status; it
                // records status as the last status first. For example, status 2 with last status
                // 1 records 2 and posts doDownLoadAction, which sends tag 2 to DownLoadService.
                case R.id.bm_bookshelf_download:
                    v.setEnabled(false);
                    final int status = mBook.getStatus();
                    int lastStatus = mBook.getmLastStatus();
                    Log.e("DownLoadService", "status = " + status + " lastStatus = " + lastStatus);
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            DownloadUtil util = new DownloadUtil(BookShelfMainActivity.this);
                            util.DownloadImage(mBook.getWebThumbUrl());
                        }
                    };
                    thread.start();
                    if (lastStatus != status) {
                        mBook.setmLastStatus(status);
                        ((Button) v).setBackgroundResource(R.drawable.bookshelf_item_btn_select);
                        Log.e("pizi", "!! setBackgroundResource");
                        handler.post(new Runnable() {
                            public void run() {
                                doDownLoadAction(mBook);
                                mBookShelfAdapter.notifyDataSetChanged();
                            }
                        });
                     } else {
                        // Returns without the notifyDataSetChanged below, so the row keeps the
                        // state it had before the tap.
                        return;
                    }
                    break;
                case R.id.bm_bookshelf_delete:
                    gotoDeleteBook(mBook);
                }

                // Rebinds the rows after share, move or delete. The download case reaches it too
                // when it starts an action.
                mBookShelfAdapter.notifyDataSetChanged();
            }

        }
        
        /**
         * Checking a row's box makes it the only expanded row; unchecking collapses all rows. Each
         * change rebinds the list so the operation bars follow mSelectedPosition.
         */
        private class BooksCheckedChangeListener implements
                        CompoundButton.OnCheckedChangeListener {
                    
                    private int mBookPosition;
                    
                    public BooksCheckedChangeListener(int position){
                        mBookPosition = position;
                    }
    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if(isChecked){
                            mSelectedPosition = mBookPosition;
                        }else{
                            mSelectedPosition = -1;
                        }
                        mBookShelfAdapter.notifyDataSetChanged();
                    }
                }
    
    /**
     * Follows the single "delete local file" item in the delete dialog, so mIsDeleteLocalFile
     * matches its checked state.
     */
    private class CheckedClickListener implements DialogInterface.OnMultiChoiceClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked ) {
                mIsDeleteLocalFile = true;
            } else {
                mIsDeleteLocalFile = false;
            }
        }    
    }
    
    /**
     * A book with status 1 cannot be deleted and only gets a toast. For local books (ismIsDownLoad
     * 0) the dialog offers an unchecked "delete local file" item. Store books always have their
     * files deleted. On OK the Book_INF row is removed by Book_id, files are removed if requested,
     * and the shelf is refetched.
     */
    private void gotoDeleteBook(ContentInfo book){
        final ContentInfo mBook = book;
        if (mBook.getStatus() == 1) {
            toastUtil.showToast(getResources().getString(R.string.bm_book_delete_error));
        } else {
            final int isDownloadBook = mBook.ismIsDownLoad();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                BookShelfMainActivity.this);
        if (isDownloadBook == 0) {
            // A one-element array whose only entry starts false, so the checkbox starts unchecked.
            boolean[] checkedItems = new boolean[1];
            builder.setMultiChoiceItems(
                 getResources().getStringArray(R.array.delete_localfile),
                 checkedItems, new CheckedClickListener());
        } else {
            mIsDeleteLocalFile = true;
        }                
        builder.setTitle(getResources().getString(R.string.bm_book_delete));
        builder.setPositiveButton(getString(R.string.bm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BookMarketDBHelper dbHelper = new BookMarketDBHelper(
                                BookShelfMainActivity.this);
                        dbHelper.open();
                        String whereClause = " Book_id = ? ";
                        String[] whereArgs = new String[] { new StringBuilder()
                                .append(mBook.getmBookId()).toString() };
                        String Book_address = mBook.getmSavePath();
                        dbHelper.deleteEachData(
                                "Book_INF",
                                whereClause, whereArgs);
                        if (mIsDeleteLocalFile) {
                            if (isDownloadBook == 0) {
                                File BookFile = new File(Book_address);
                                // The bookmark preferences file is named after the save path with
                                // each "/" replaced by "_" plus ".xml". For example,
                                // "/sdcard/a/b.txt" becomes "_sdcard_a_b.txt.xml" under
                                // shared_prefs.
                                File BookmarkFile = new File(getApplicationInfo().dataDir + "/shared_prefs/"
                                            + mBook.getmSavePath().replace("/", "_") + ".xml");
                                if (BookFile.exists()) {
                                    BookFile.delete();
                                }
                                if (BookmarkFile.exists()) {
                                    BookmarkFile.delete();
                                }
                            } else if (isDownloadBook == 1) {
                                // A store book also loses its thumbnail and its ".oro" file, named
                                // from the product GUID and the device id. It also loses three
                                // preference files that share the bookmark prefix: plain, "_Note"
                                // and "_Highlight".
                                File BookCoFile = new File(Book_address);
                                if (BookCoFile.exists()) {
                                    BookCoFile.delete();
                                }
                                File BookImageFile = new File(mBook.getThumbUrl());
                                String bookropath = "/mnt/sdcard/xhrd_reader/content/ro/" 
                                        + mBook.getProductGuid() + "_"
                                        + mBookMarketCommonTool.mGetDeviceId()
                                                + ".oro";
                                File BookRoFile = new File(bookropath);
                                if(BookImageFile.exists()){
                                    BookImageFile.delete();
                                }
                                if(BookRoFile.exists()){
                                    BookRoFile.delete();
                                }
                                
                                String BookmarkFile = getApplicationInfo().dataDir + "/shared_prefs/"
                                        + mBook.getmSavePath().replace("/", "_") + ".xml";
                                String BookNoteFile = getApplicationInfo().dataDir + "/shared_prefs/"
                                        + mBook.getmSavePath().replace("/", "_") + "_Note.xml";
                                String BookHighlightFile = getApplicationInfo().dataDir + "/shared_prefs/"
                                        + mBook.getmSavePath().replace("/", "_") + "_Highlight.xml";
                              
        
                                File Bookmark = new File(BookmarkFile);
                                File BookNote = new File(BookNoteFile);
                                File BookHighlight = new File(BookHighlightFile);
        
                                if (Bookmark.exists()) {
                                    Bookmark.delete();
                                }
                                if (BookNote.exists()) {
                                    BookNote.delete();
                                }
                                if (BookHighlight.exists()) {
                                    BookHighlight.delete();
                                }
        
                            }
        
                        }
                        dbHelper.close();
                        dialog.dismiss();
                        // Reset so the next delete dialog starts unchecked, and so the expanded
                        // row collapses on the coming refresh.
                        mIsDeleteLocalFile = false;
                        mSelectedPosition = -1;
                        // Runs the refetch on the main thread, since this is a dialog callback.
                        refreshShelfModeView();
                    }
                });
        builder.setNegativeButton(getString(R.string.bm_cancle),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        
        AlertDialog alertDialog_delete = builder.create();
        Window window_delete = alertDialog_delete.getWindow();
        WindowManager.LayoutParams lp_delete = window_delete.getAttributes();
        
        window_delete.setAttributes(lp_delete);
        alertDialog_delete.show();
        }
    }
    
    /**
     * Public entry for a full reload, used by onResume and by insertBannerBooksToDB. It sets
     * mIsLoading before starting the thread because ScanFileThread checks it.
     */
    public void readExitRefreshView(){
        mIsLoading = true;
        new ScanFileThread().start();
    }
    
    /**
     * Refetches through refreshShelfModeView on a worker thread, then clears mIsLoading.
     */
    private class ScanFileThread extends Thread {
        public void run() {
            if(mIsLoading){
                refreshShelfModeView();
                mIsLoading = false;
            }
        }
    }
    
    /**
     * Preselects the saved sort position (0 if none). SortItemClickListener applies the choice and
     * closes the dialog.
     */
    private void showSortChoicesDialog(){
        preference = getSharedPreferences("mSortSelectPosition", Context.MODE_PRIVATE);  
        int sortPosition = preference.getInt("sortPosition", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(R.array.bookshelf_sort_array,
                sortPosition,
                new SortItemClickListener());
        builder.create();
        builder.show();
    }
    
    /**
     * Lists the account's categories and moves the book into the one picked when OK is pressed.
     * With no categories only a toast is shown. Names and ids are copied into arrays before the
     * dialog shows, so the cursor can be closed at the end of this method while the dialog stays
     * open.
     */
    private void gotoEditCategory(ContentInfo book){
        final ContentInfo mBook = book;
        int accountId = BookMarketCommonTool.getAccountId(this);
        BookMarketDBHelper dbHelper = new BookMarketDBHelper(
                BookShelfMainActivity.this);
        dbHelper.open();
        Cursor categoryCursor = dbHelper.fetchNiceData(
                "Class_INF", new String[] {
                        "Class_Name",
                        "Class_id as _id" },
                "Account_id = ? ", new String[]{new StringBuilder().append(accountId).toString()}, null, null, null);
        if (categoryCursor.getCount() != 0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.bm_myclass));
        final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
        String[] newCreateCategories = new String[categoryCursor.getCount()];
        final int[] newCreateId = new int[categoryCursor.getCount()];
        int i = 0;
        // The cursor starts before its first row, so moveToNext fills both arrays in query order;
        // dialog item i maps to newCreateId[i]. Index 1 is the column aliased "_id".
        while (categoryCursor.moveToNext()) {
           newCreateCategories[i] = categoryCursor .getString(0);
           newCreateId[i] = categoryCursor.getInt(1);
           i++;
        }
        categoryCursor.moveToFirst();
        builder.setSingleChoiceItems(newCreateCategories, -1, choiceListener ).create();
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
             int choiceWhich = choiceListener.getWhich();
             // OK without a choice leaves the book unchanged but still refetches the shelf.
             if(choiceWhich != -1){
                 BookMarketDBHelper dbHelper = new BookMarketDBHelper(
                         BookShelfMainActivity.this);
                 dbHelper.open();
                 String mClassID = new StringBuilder()
                         .append(newCreateId[choiceWhich]).toString();
                 String whrereClause = " Book_id = ? ";
                 String[] whereArgs = new String[] { new StringBuilder()
                         .append(mBook.getmBookId()).toString() };
                 dbHelper.updateDBData("Book_INF",
                         new String[] { "Class_id" },
                         new String[] { new StringBuilder().append(mClassID)
                                 .toString() }, whrereClause, whereArgs);
                 dbHelper.close();

             }
             refreshShelfModeView();
         }
        };
        DialogInterface.OnClickListener btnConcelListener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
          dialogInterface.dismiss();
         }
        };
        builder.setPositiveButton(getString(R.string.bm_ok), btnListener);
        builder.setNegativeButton(getString(R.string.bm_cancle),
                btnConcelListener);
        builder.show();
        } else {
        	toastUtil.showToast(R.string.bm_noselfclass);
        }
        categoryCursor.close();
        mSelectedPosition = -1;
        dbHelper.close();
    }
        
        /**
         * Shared loader for every shelf mode. It runs on whichever thread calls it, worker or
         * main. mScanBooks is cleared and refilled in place rather than replaced. Cursor indexes
         * follow the order of the columns array, so the two must change together. It always ends
         * by posting LOADING_DONE.
         */
        private void fetchBooks(String selection,String[] selectionArgs,String orderArgs)
        {
            if(mScanBooks != null){
                mScanBooks.clear();
            }else{
                mScanBooks = new ArrayList <ContentInfo>();
            }
            BookMarketDBHelper dbHelper = new BookMarketDBHelper(BookShelfMainActivity.this);
            dbHelper.open();
            ContentInfo eachBook;
            String [] columns = {
                    "Class_id",
                    "Book_Name",
                    "Book_Author",
                    "Book_Size",
                    "Book_CreateTime",
                    "Book_Address",
                    "Read_Index",
                    "Total_Index",
                    "Book_id",
                    "Book_Type",
                    "Book_Image",
                    "Download_Progress",
                    "Product_Guid",
                    "Download_Tag",
                    "Download_State",
                    "Content_Source",
                    "Download_Url",
                    "Book_Breakpoint",
                    "Book_ProductId",
                    "Book_Web_Image",
                    "Book_SizeFromXml" };
            Cursor cursor = dbHelper.fetchNiceData(
                    "Book_INF", columns,
                    selection,
                    selectionArgs,
                    null, null, orderArgs);
            cursor.getCount();
            while (cursor.moveToNext()) {
                eachBook = new ContentInfo();
                eachBook.setProductName(cursor.getString(1));
                eachBook.setAuthor(cursor.getString(2));
                eachBook.setContentSize(cursor.getLong(3));
                eachBook.setmCreateTime(cursor.getLong(4));
                eachBook.setmSavePath(cursor.getString(5));
                eachBook.setmReadIndex(cursor.getInt(6));
                eachBook.setmTotalIndex(cursor.getInt(7));
                eachBook.setmBookId(cursor.getInt(8));
                eachBook.setOriginFileType(cursor.getString(9));
                eachBook.setThumbUrl(cursor.getString(10));
                eachBook.setProgress(cursor.getInt(11));
                eachBook.setProductGuid(cursor.getString(12));
                eachBook.setmIsDownLoad(cursor.getInt(13));
                eachBook.setStatus(cursor.getInt(14));
                eachBook.setContentSource(cursor.getString(15));
                eachBook.setCoUrl(cursor.getString(16));
                eachBook.setBreakPoint(cursor.getLong(17));
                eachBook.setProductId(cursor.getInt(18));
                eachBook.setWebThumbUrl(cursor.getString(19));
                Long size = cursor.getLong(20);
                // Uses the XML size when it is positive and Book_Size otherwise. For example, an
                // XML size of 0 with Book_Size 2048 gives 2048.
                eachBook.setContentSizeFromXml((size > 0) ? (size) :cursor.getLong(3));
                int classId = cursor.getInt(0);
                String className = null;
                // Class_id 0 means no category, and so does a Class_id with no Class_INF row;
                // either leaves the name null, which getView shows as the unknown-class text.
                if(classId != 0){
                    Cursor nameCursor = dbHelper.fetchNiceData("Class_INF",
                            new String[]{"Class_Name"},
                            "Class_id=?",
                            new String[]{new StringBuilder().append(classId).toString()},
                            null,null,null);
                    if(nameCursor.moveToFirst()){
                        className = nameCursor.getString(0);
                    }else{
                        className = null;
                    }
                    nameCursor.close();
                }
                eachBook.setCategoryName(className);
                mScanBooks.add(eachBook);
            }
            cursor.close();
            dbHelper.close();
            Message msg = new Message();  
            msg.what = LOADING_DONE;
            mBookShelfHandler.sendMessage(msg);
       }
        
    /**
     * Runs insertBannerBooksToDB off the main thread; any exception is only logged.
     */
    private class InsertDbThread extends Thread{
    	
    	@Override
    	public void run() {
    		try {
        		insertBannerBooksToDB();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    /**
     * Runs only while mIsLoading is true. It builds the request XML from the device spec id, posts
     * it, and then reads the static results HttpUtil left behind. Success needs the response code
     * "00000000" and a non-empty book list; anything else, including an exception, sends
     * GET_BANNER_FAIL. The finally block always clears mIsLoading.
     */
    private class GetBannerBookThread extends Thread{
    	public void run() {
    		if (mIsLoading) {
    			try {
    				long ls = System.currentTimeMillis();
    				BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
							BookShelfMainActivity.this);
    				BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(BookShelfMainActivity.this);
    				String terminalSpecID = mBookMarketCommonTool.getDeviceSpecID();
    				String mReqXml = mBookMarketGetReqXml
							.mGetBannerBookReqXml(terminalSpecID,"YOUR_PRODUCT_KEY");
    				HttpUtil.getHttpResponse(HttpUtil.MARKET_ROOT + "/web/product/OrderSVR!freeDownload.action", mReqXml,BookShelfMainActivity.this);
    				Message msg = new Message();
    				if (HttpUtil.mResponseCode.equals("00000000")) {
    					mBannerBooks = new ArrayList <ContentInfo>();
    					if(HttpUtil.mBannerBooks != null && HttpUtil.mBannerBooks.size() != 0){
    						// The field now refers to HttpUtil's list object itself; no copy is
    						// made.
    						mBannerBooks = HttpUtil.mBannerBooks;
    						msg.what = GET_BANNER_SUCESS;
    						long le = System.currentTimeMillis();
            				System.out.println("获取书籍耗时--》"+(le-ls));
    					}else{
    						msg.what = GET_BANNER_FAIL;
    					}
    				} else {
    					msg.what = GET_BANNER_FAIL;
    				}
    				mBookShelfHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = GET_BANNER_FAIL;
					mBookShelfHandler.sendMessage(msg);
				}finally {
	                mIsLoading = false;
                }
        	}
    	}
    }
    private class GetDBDataThread extends Thread{
        public void run(){
            GetDBData();
        }
    }   
        
    /**
     * 按中文名顺序排序
     * @param locationList
     * @return
     */
    private List<ContentInfo> sortLocation(
            List<ContentInfo> locationList) {
        List<ContentInfo> locationSortList = new ArrayList<ContentInfo>();

        // 以中文语言环境为基础的排序规则
        Comparator cmp = Collator.getInstance(Locale.CHINA);
        String[] arr = new String[0];
    
        List<Object> list = new ArrayList<Object>();
        for (ContentInfo bean : locationList) {
            list.add(bean.getProductName());
        }
        String strArr[] = list.toArray(arr);
        Arrays.sort(strArr, cmp);
    
        for (int i = 0; i < strArr.length; i++) {
            if (i > 0 && strArr[i].equals(strArr[i - 1])) {
                continue; // the books of this name are in already
            }
            for (int j = 0; j < locationList.size(); j++) {
                if (locationList.get(j).getProductName().equals(strArr[i])) {
                    locationSortList.add(locationList.get(j));
        }
     }
    }
        return locationSortList;
    }
        
    /**
     * Maps flag to an ORDER BY clause; a value outside 0 to 4 returns an empty string.
     */
    private String getSortArgs(){
      String orderArgs = "";
      switch(flag) {
      case BOOKSHELF_READTIME:
          orderArgs = "Book_ReadTime DESC";
          break;
      case BOOKSHELF_ADDTIME:
          orderArgs = "Book_CreateTime DESC";
          break;
      case BOOKSHELF_CHAR:
          orderArgs = "Book_Name";
          break;
      case BOOKSHELF_SIZE:
          orderArgs = "Book_Size DESC";
          break;
      case BOOKSHELF_AUTHOR:
          orderArgs = "Book_Author";
          break;
      }
      return orderArgs;
    }
    
    /**
     * 全部图书
     * @param accountId
     */
    private void showAllShelfMode(int accountId){
        mSelection = "Account_id = ? ";
        mSelectionArgs = new String[]{new StringBuilder().append(accountId).toString()}; 
        String orderArgs = getSortArgs();
        fetchBooks(mSelection, mSelectionArgs, orderArgs);
    }
    
    /**
     * Only rows whose DownLoad_Tag is "1" for this account are loaded.
     */
    private void showMyDownLoadedMode(int accountId){
        mSelection = "DownLoad_Tag = ? and Account_id = ? ";
        mSelectionArgs = new String[]{"1",new StringBuilder().append(accountId).toString()}; 
        String orderArgs = getSortArgs();
        fetchBooks(mSelection, mSelectionArgs,orderArgs);
    }
    
    /**
     * With classid -1 there is no category to query, so BM_DEFAULT_SHOW makes the handler load all
     * books on the main thread instead.
     */
    private void showNewCategoryMode(int accountId){
        if(classid != -1){
            mSelection = " Class_id = ? and Account_id = ? ";
            mSelectionArgs = new String[]{new StringBuilder().append(classid).toString(),new StringBuilder().append(accountId).toString()}; 
            String orderArgs = getSortArgs();
            fetchBooks(mSelection, mSelectionArgs, orderArgs);
        }else{
            Message msg = new Message();  
            msg.what = BM_DEFAULT_SHOW;
            mBookShelfHandler.sendMessage(msg);
        }
    }
    
    /**
     * 统一进行排序
     */
    private void GetDBData(){
        String orderArgs = null;
        String selection = null;
        String[] selectionArgs = null;
        int accountId = BookMarketCommonTool.getAccountId(this);
        switch(flag) {
        case 0:
            orderArgs = "Book_ReadTime DESC";
            break;
        case 1:
            orderArgs = "Book_CreateTime DESC";
            break;
        case 2:
            orderArgs = "Book_Name";
            break;
        case 3:
            orderArgs = "Book_Size DESC";
            break;
        case 4:
            orderArgs = "Book_Author";
            break;
        }
        Log.e("test", "---------orderArgs: "+orderArgs+"------");
        switch(mShelfMode){ 
           case -1:
               selection = "Account_id = ?";
               selectionArgs = new String[]{new StringBuilder().append(accountId).toString() };
               break;
           case -3:
               selection = "Class_id = ? AND " +"Account_id = ?";
               selectionArgs = new String[]{new StringBuilder().append(classid).toString(),new StringBuilder().append(accountId).toString() };
               break;
           case -2:
               selection = " DownLoad_Tag = ? and Account_id = ? ";
               selectionArgs = new String[]{"1",new StringBuilder().append(accountId).toString() };
               break;
        }
        fetchBooks(selection, selectionArgs, orderArgs);         
    }
    
    /**
     * 下载状态刷新后重新获取数据
     */
    private void getDownloadRefreshData(){
        String orderArgs = getSortArgs();
        String selection = null;
        String[] selectionArgs = null;
        int accountId = BookMarketCommonTool.getAccountId(this);
        switch(mShelfMode){ 
           case -1:
               selection = "Account_id = ?";
               selectionArgs = new String[]{new StringBuilder().append(accountId).toString() };
               break;
           case -3:
               selection = "Class_id = ? AND " +"Account_id = ?";
               selectionArgs = new String[]{new StringBuilder().append(classid).toString(),new StringBuilder().append(accountId).toString() };
               break;
           case -2:
               selection = " DownLoad_Tag = ? and Account_id = ? ";
               selectionArgs = new String[]{"1",new StringBuilder().append(accountId).toString() };
               break;
        }
        fetchBooks(selection, selectionArgs, orderArgs);         
    }
    
    /**
     * Runs on every onCreate and sets only the epub, mp3 and mp4 capability flags to true; the txt
     * and pdf flags are left as they are.
     */
    private void initSharedPreferences() {
        SharedPreferences mSharedPreferences = getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("isEPUBsupported", true);
        mEditor.putBoolean("isMP3supported", true);
        mEditor.putBoolean("isMP4supported", true);
        mEditor.commit();
    }
    
    /**
     * Created with the main thread's looper when the activity is built, so messages from worker
     * threads are handled on the UI thread.
     */
    private Handler mBookShelfHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
              
                case -268042235:
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    toastUtil.showToast(R.string.bm_net_error);
                    break;
                // Falls back to the all-books query for the current account.
                case BM_DEFAULT_SHOW:
                    int accountId = BookMarketCommonTool.getAccountId(BookShelfMainActivity.this);
                    showAllShelfMode(accountId);
                    break;
                // When an adapter exists, its list is swapped and the rows are redrawn. For flag 2
                // a collator-sorted copy replaces the SQL "Book_Name" order. When no adapter
                // exists yet, one is created and attached, and resumeDownload runs, so download
                // resumption happens only on the load that creates the adapter.
                case LOADING_DONE:
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }   
                    mScanProgress.dismiss();
                    if(mBookShelfAdapter != null){
                        if(flag == 2){
                           mBookShelfAdapter.mBooks = sortLocation(mScanBooks);
                        }else{
                           mBookShelfAdapter.mBooks = mScanBooks;
                        }
                        mBookShelfAdapter.notifyDataSetChanged();
                    }else{
                        mBookShelfAdapter = new BookShelfListAdapter(BookShelfMainActivity.this,
                                flag == 2 ? sortLocation(mScanBooks) : mScanBooks);
                        mBookShelfListView.setAdapter(mBookShelfAdapter);
                        resumeDownload();
                    }
                    break;
                case READLOADING_DONE:
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    // The decrypted copy is opened by bookType, with the original path and the
                    // saved page index; the mp3 reader takes no index. A null tmpFilePath just
                    // dismisses the dialog.
                    if (tmpFilePath != null) {
                        if ("pdf".equalsIgnoreCase(bookType)) {
                            mBookMarketPlugInTool.mOpenPDFFile(filePath,
                                    tmpFilePath, Integer.parseInt(PageIndex));
                        }

                        else if ("txt".equalsIgnoreCase(bookType)) {
                            mBookMarketPlugInTool.mOpenTXTFile(filePath,
                                    tmpFilePath, Integer.parseInt(PageIndex));

                        }

                        else if ("epub".equalsIgnoreCase(bookType)) {
                            mBookMarketPlugInTool.mOpenEPUBFile(filePath,
                                    tmpFilePath, Integer.parseInt(PageIndex));
                        }

                        else if ("mp3".equalsIgnoreCase(bookType)) {
                            mBookMarketPlugInTool.mOpenMP3File(filePath,
                                    tmpFilePath);
                        }

                        else if ("mp4".equalsIgnoreCase(bookType)) {
                            mBookMarketPlugInTool.mOpenMP4File(filePath,
                                    tmpFilePath, Integer.parseInt(PageIndex));
                        }
                    }

                    break;
                case READLOADING_FAIL:
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    toastUtil.showToast(R.string.bm_decrypt_fail);
                    break;
                case GET_BANNER_FAIL:
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    toastUtil.showToast(R.string.bm_getbanner_fail);
                    break;
                // Hides the banner and starts InsertDbThread to store the received books; that
                // thread ends with a shelf reload.
                case GET_BANNER_SUCESS:
                    mBanner.setVisibility(View.GONE);
                    new InsertDbThread().start();
                    toastUtil.showToast("获取书籍成功");
                    break;
                }
            }
    };
    
    /**
     * Builds the rights file path as contentDir() + "ro/" + the file name between the last "/" and
     * the last ".", then "_" + the device id + ".oro". For example, ".../abc.dcf" gives
     * "ro/abc_<deviceId>.oro". The device cert and key paths come from app-private files. Any
     * exception sends READLOADING_FAIL, and isScaning then stays true.
     */
    private class GetTmpPathThread extends Thread {
        public void run() {
            if (isScaning) {
                try {
                    String certpath = getFileStreamPath("DeviceCert").getAbsolutePath();
                    String keypath = getFileStreamPath("DeviceKey").getAbsolutePath();
                    String roFilePath = DownloadUtil.contentDir() + "ro/" + 
                            filePath.substring(filePath.lastIndexOf("/") + 1,
                                    filePath.lastIndexOf("."))
                                    + "_" + mBookMarketCommonTool.mGetDeviceId()
                                    + ".oro";
                    tmpFilePath = DRMAgentUtil.getInstance().decryptFile(filePath,
                            roFilePath, certpath, keypath, null);
                    isScaning = false;
                    Message msg = new Message();
                    msg.what = READLOADING_DONE;
                    mBookShelfHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = READLOADING_FAIL;
                    mBookShelfHandler.sendMessage(msg);
                }
             }
            }
    }
    
    /**
     * isScaning must be set before the thread starts or it does nothing. The progress dialog stays
     * up until READLOADING_DONE or READLOADING_FAIL dismisses it.
     */
    private void mBeginGetTmpPath() {
        isScaning = true;
        mProgress.setTitle(null);
        mProgress.setMessage(getResources().getString(R.string.bm_please_wait));
        mProgress.show();
        new GetTmpPathThread().start();

    }
    
    /**
     * Opens the plug-in detail screen for the given type name, such as "pdf".
     */
    private void mGotoPlugInActivity(String whichUnSupported){
        
        Intent intent = new Intent(BookShelfMainActivity.this,BookMarketPlugInDetailActivity.class);
        intent.putExtra("typename", whichUnSupported);
        startActivity(intent);
    }
    
    private void showSearchView(){
        mBookShelfSearchLayout.setVisibility(View.VISIBLE);
        mIsShowSearch = true;
    }
    
    private void hideSearchView(){
        mBookShelfSearchLayout.setVisibility(View.GONE);
        mIsShowSearch = false;
    }
    
    /**
     * Cancels any toast still showing and drops the helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toastUtil!=null) {
            toastUtil.cancelToast();
            toastUtil = null;
        }
    }
    
    /**
     * The return values of these callbacks have no effect, because dispatchTouchEvent ignores the
     * result of onTouchEvent.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Raw Y coordinates are compared with a 100 px threshold. A downward fling that started on row
     * 0 shows the search bar when it is hidden and the menu is closed. An upward fling from any
     * touched row hides it. For example, a start at 300 and end at 450 gives 150 > 100 and shows
     * it. While mTouchPosition is -1 neither branch runs.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Log.e("test", "e1.getRawY(): "+e1.getRawY()+", e2.getRawY(): "+e2.getRawY());
        if( mTouchPosition == 0 && e2.getRawY()-e1.getRawY()> 100 
                && !mIsShowSearch && !mScrollView.getMenuState()){
            showSearchView();
        }else if(mTouchPosition >= 0 && e1.getRawY()-e2.getRawY()> 100 && !mScrollView.getMenuState()){
            hideSearchView();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        System.out.println("ssdff");
    }

    /**
     * Any scroll while the search box has focus clears the focus, hides the keyboard and calls
     * clickMenuBtnToSelectEt, as the menu-button tap does.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
    	
    	if(mSearchEdit.isFocused()){
    		mSearchEdit.clearFocus();
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
    		imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);  
    		mScrollView.clickMenuBtnToSelectEt(isSelectET?false:true);
    	}	
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    /**
     * Every event reaches the gesture detector before normal dispatch, so flings over list rows
     * are seen even when the list consumes them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Runs the fetch for the current mode on the caller's thread; mode -3 with classid -1 falls
     * back to all books through the handler.
     */
    private void refreshShelfModeView(){
        Log.e(TAG, "mShelfMode: "+mShelfMode);
        int accountId = BookMarketCommonTool.getAccountId(this);
        switch(mShelfMode){      
        case -1:
            showAllShelfMode(accountId);
            break;
        case -3:
            showNewCategoryMode(accountId);
            break;
        case -2:
            showMyDownLoadedMode(accountId);
            break;
        }
    }
    
    /**
     * Maps the current status to a DownLoadService request. Status 1 sends tag 1 with "cInfo".
     * Statuses -1, 3 and 4 go through startDownLoadService. Statuses 2 and 6 send tag 2 with
     * "cInfo". Any other status does nothing. All but status 1 first need the network and
     * otherwise show a toast; for example, status 4 with a network sends tag 5.
     */
    private void doDownLoadAction(ContentInfo selectBook) {
        int downloadStatus = selectBook.getStatus();

        Intent intent = new Intent(this, DownLoadService.class);

        Log.e("DownLoadService", "doDownLoadAction = " + downloadStatus);
        switch (downloadStatus) {
        case 1:
            intent.putExtra("tag", 1);
            intent.putExtra("cInfo", selectBook); 
            startService(intent);
            break;
        case -1:
        case 3:
        case 4:
            if (!NetWorkUtil.checkNet(BookShelfMainActivity.this)) {
                toastUtil.showToast(R.string.bm_net_error);
             } else {
                startDownLoadService(selectBook);
             }
            break;
        case 2:
        case 6:
            if (!NetWorkUtil.checkNet(BookShelfMainActivity.this)) {
                toastUtil.showToast(R.string.bm_net_error);
            } else {
                intent.putExtra("tag", 2);
                intent.putExtra("cInfo", selectBook); 
                startService(intent);
            }
            break;
        default:
            break;
       }
    }
    
    /**
     * Uses the "CONTENTINFO" extra key and tag 5, unlike the "cInfo" key that doDownLoadAction and
     * resumeDownload send with tags 1 and 2.
     */
    private void startDownLoadService(ContentInfo contentInfo) {
        Intent intent = new Intent(this, DownLoadService.class);
        intent.putExtra("CONTENTINFO", contentInfo);
        intent.putExtra("tag", 5);
        startService(intent);
    }
    
}
