/*
 * Lists the current account's shelf categories, each with counts of books (pdf, txt, epub), videos
 * (mp4) and audio (mp3): two fixed rows for all items and downloaded items, then one row per user
 * class from Class_INF. Every reload runs getCategories, which queries the database into
 * mNCategories, and then fetchclass, which copies that list into mNClasses and installs a new
 * adapter. Create, rename, delete and the edit toggle all rerun this pair. Edit mode shows
 * checkboxes on user rows, and the chosen rows are kept in mCheckedClasses keyed by list position
 * for the delete and rename buttons. Tapping any row writes static fields on
 * BookShelfMainActivity, starts it and finishes this screen.
 */
package com.Zaltero.bookmarket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fields such as mInflater, mScrollView, mChildren and mActivityState are used here but not
 * declared in this class, so they are inherited from ScrollDemoActivity.
 */
public class BookMarketShowClassActivity extends ScrollDemoActivity {
    /**
     * The list the adapter draws. fetchclass rebuilds it from mNCategories and adds the same map
     * objects, not copies, so both lists hold the same row maps.
     */
    private List<Map<String, String>> mNClasses;
    /**
     * Filled by getCategories in a fixed order. Index 0 is the all-items row, index 1 the
     * downloaded row, and index 2 onward the user classes in cursor order. The adapter picks icons
     * and checkbox visibility from this order.
     */
    private List<Map<String, String>> mNCategories;
    private ClassShowListAdapter mClassShowListAdapter;
    private ListView mNewShowClassList;
    /**
     * The selected user classes, keyed by list position. The two fixed rows are never added, so
     * keys start at 2. A position only means something for the list it was taken from, which is
     * why every reload clears this map.
     */
    private Map<Integer, Map<String, String>> mCheckedClasses;
    /**
     * Holds true for each position in mCheckedClasses. It is added to, removed from and cleared
     * together with that map.
     */
    private Map<Integer, Boolean> mChecked;
    private Button mEdit;
    private Button mPclassDel;
    private Button mPclassRename;
    private Button mPselectAll;
    private Button mReturn;
    /**
     * Read once in initData. Every query and insert in this class filters by or writes this id,
     * always as its decimal string.
     */
    private int Account_id;
    private Button mBtnNewClass;
    /**
     * Flipped by the edit button. While true, the bottom area is visible and rows at position 2
     * and above show their checkbox.
     */
    private boolean isEdited ;
    /**
     * While true, getView draws every checkbox checked whatever mCheckedClasses holds. Select-all
     * sets it, and the checkbox listener sets it when every user class is checked.
     */
    private boolean isAllChecked ;
    private RelativeLayout mRelat;
    private View mShowClassView;
    private BookMarketCommonTool mBookMarketCommonTool;
    private String ClassName;
    /**
     * Set by the rename button to the id of the single selected class. The rename confirm handler
     * reads it later, so it must hold that id until the dialog closes.
     */
    private String ClassId;
    private TextView bm_OldClass;
    private EditText bm_ClassNew;
    /**
     * Holds the new-class dialog so its button handlers can pass it to mDialogNoDismis and
     * mDialogDismis. The delete button builds its own local dialog under the same name.
     */
    private AlertDialog alertDialog_delete;
    private AlertDialog alertDialog_rename;
    private int mComeFrom;
    private ToastUtil toastUtil;
    /**
     * Set on entering edit mode and cleared on leaving it. getCategories reads it, together with
     * isLowResolution, to shorten displayed class names.
     */
    private boolean selectEedit=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mActivityState = 15;
        // Inflated content view. It becomes the second child handed to mScrollView below, and
        // initViews looks up every button and the list inside it.
        mShowClassView = mInflater.inflate(R.layout.bm_personnew_classmanager, null);
        mComeFrom = getIntent().getIntExtra("comefrom", 0);
        // initData must come before the loads at the end, because they need Account_id and the
        // selection maps. initViews must come before them as well, because fetchclass sets the
        // adapter on mNewShowClassList.
        initData();
        initViews();
        // A transparent placeholder becomes the first child of the scroll container, with the
        // class manager view as the second child.
        View leftView = new View(this);
        leftView.setBackgroundColor(Color.TRANSPARENT);
        mChildren = new View[] { leftView, mShowClassView };
        // The back button is given both to the size callback and as the menu button, and the list
        // view is passed along with the children.
        mScrollView.initViews(mChildren, new SizeCallBackForMenu(mReturn),mNewShowClassList);
        mScrollView.setMenuBtn(mReturn);
        bindOnClickListeners();
        
        // getCategories must run before fetchclass. On the first call mNCategories is still null,
        // and fetchclass iterates over it, so the reverse order would throw a
        // NullPointerException.
        refreshCategory();
        fetchclass();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well, so a first start loads the lists twice. Selections are
        // dropped because the class rows may have changed elsewhere, which would shift positions.
        // isEdited is not reset, so a screen left in edit mode comes back with checkboxes shown
        // and none checked.
        super.onResume();
        mCheckedClasses.clear();
        mChecked.clear();
        isAllChecked = false;
        refreshCategory();
        fetchclass();
    }

    private void initData() {
        mBookMarketCommonTool = new BookMarketCommonTool(this);
        Account_id = mBookMarketCommonTool.mFindAccountId();
        mCheckedClasses = new HashMap<Integer, Map<String, String>>();
        mChecked = new HashMap<Integer, Boolean>();
        isEdited = false;
        isAllChecked = false;
    }


    /**
     * Rebuilds mNCategories in place and returns it. refreshCategory ignores the return value, and
     * other code reads the field instead. It opens its own helper and closes it at the end, so
     * each call is self-contained.
     */
    private List<Map<String, String>> getCategories() {

        if (mNCategories == null) {
            mNCategories = new ArrayList<Map<String, String>>();
        } else {
            mNCategories.clear();
        }
        BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
        dbHelper.open();
        int mAllBooksNum;
        int mAllVideoNum;
        int mAllVoiceNum;
        int mDownloadBooksNum;
        int mDownloadVideoNum;
        int mDownloadVoiceNum;

        // Each filter uses "?" placeholders, with the values in the matching array below. Book
        // rows cover three types, so the book filter has an IN list with three placeholders, while
        // video and voice match a single type each. For account 7 the book values are
        // {"7","pdf","txt","epub"}.
        String selectionAllBooks = " Account_id = ? " + "and Book_Type in (?,?,?) " ;
        String selectionAllVideos = " Account_id = ? " + "and Book_Type = ? " ;
        String selectionAllVoices = " Account_id = ? "+ "and Book_Type = ? ";
        String[] selectionAllBookValue = new String[] {new StringBuilder().append(Account_id).toString(),
                "pdf","txt","epub"};
        String[] selectionAllVideosValue = new String[] {new StringBuilder().append(Account_id).toString(),"mp4"};
        String[] selectionAllVoicesValue = new String[] {new StringBuilder().append(Account_id).toString(),"mp3"};

        // Each call stores what RowCount returns for table Book_INF, column Book_id and one
        // filter. These three filters cover all of the account's items.
        mAllBooksNum = dbHelper.RowCount("Book_INF", "Book_id",selectionAllBooks, selectionAllBookValue, null);
        mAllVideoNum = dbHelper.RowCount("Book_INF", "Book_id", selectionAllVideos, selectionAllVideosValue, null);
        mAllVoiceNum = dbHelper.RowCount("Book_INF", "Book_id",selectionAllVoices, selectionAllVoicesValue, null);

        // The downloaded counts repeat the same filters with one more condition, Download_Tag =
        // "1", appended last so "1" is the last value in each array.
        String selectionDownloadBooks = " Account_id = ? " + "and Book_Type in (?,?,?) " + "and Download_Tag = ? " ;
        String selectionDownloadVideos = " Account_id = ? " + "and Book_Type = ? " + "and Download_Tag = ? " ;
        String selectionDownloadVoices = " Account_id = ? " + "and Book_Type = ? " + "and Download_Tag = ? " ;
        String[] selectionDownloadBookValue = new String[] {
                new StringBuilder().append(Account_id).toString(),
                "pdf",
                "txt",
                "epub",
                "1"};
        String[] selectionDownloadVideosValue = new String[] {
                new StringBuilder().append(Account_id).toString(),
                "mp4",
                "1"};
        String[] selectionDownloadVoicesValue = new String[] {
                new StringBuilder().append(Account_id).toString(),
                "mp3",
                "1"};

        mDownloadBooksNum = dbHelper.RowCount("Book_INF", "Book_id",selectionDownloadBooks, selectionDownloadBookValue, null);
        mDownloadVideoNum = dbHelper.RowCount("Book_INF", "Book_id",selectionDownloadVideos, selectionDownloadVideosValue, null);
        mDownloadVoiceNum = dbHelper.RowCount("Book_INF", "Book_id",selectionDownloadVoices, selectionDownloadVoicesValue, null);

        // The all-items row uses class_id "-1" and the downloaded row uses "-2". The row click
        // listener parses these into ints, so they must stay numeric. Neither fixed row has a
        // class_fullname key, and getView falls back to class_name for them.
        Map<String, String> Categoryone = new HashMap<String, String>();
        Categoryone.put("class_name", getResources().getString(R.string.bm_bookshelf_category_all));
        Categoryone.put("class_id", "-1");
        // add books,video,voice numbers
        Categoryone.put("book_num", new StringBuilder().append(mAllBooksNum).toString());
        Categoryone.put("video_num", new StringBuilder().append(mAllVideoNum).toString());
        Categoryone.put("voice_num", new StringBuilder().append(mAllVoiceNum).toString());

        mNCategories.add(Categoryone);
        // ALL Download Class

        Map<String, String> Categorytwo = new HashMap<String, String>();
        Categorytwo.put("class_name", getResources().getString(R.string.bm_bookshelf_category_downloaded));
        Categorytwo.put("class_id", "-2");
        // add books,video,voice numbers
        Categorytwo.put("book_num", new StringBuilder().append(mDownloadBooksNum).toString());
        Categorytwo.put("video_num", new StringBuilder().append(mDownloadVideoNum).toString());
        Categorytwo.put("voice_num", new StringBuilder().append(mDownloadVoiceNum).toString());
        mNCategories.add(Categorytwo);

        // Loads every class of this account. Column 0 is Class_Name and column 1 is Class_id,
        // which is why the loop reads getString(0) and getInt(1).
        Cursor mCursor = dbHelper.fetchNiceData("Class_INF", new String[] {
                "Class_Name", "Class_id" }, "Account_id=?", new String[] { new StringBuilder().append(Account_id).toString() }, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                ClassName = mCursor.getString(0);
                // ClassName is a field, not a local, so each refresh overwrites it. ClassId here is
                // a local, so the id the rename handler stores in the ClassId field is kept.
                String ClassId = new StringBuilder().append(mCursor.getInt(1)).toString();

                // For each class, the three type filters run again, narrowed by Class_id. With N
                // classes one reload makes 6 + 3N RowCount calls plus the class query, for example
                // 18 counts for 4 classes.
                String selectionBooks = " Account_id = ? " + "and Book_Type in (?,?,?) " + "and Class_id = ? " ;
                String selectionVideos = " Account_id = ? " + "and Book_Type = ? " + "and Class_id = ? " ;
                String selectionVoices = " Account_id = ? " + "and Book_Type = ? " + "and Class_id = ? " ;
                String[] selectionBookValue = new String[] {
                        new StringBuilder().append(Account_id).toString(),
                        "pdf",
                        "txt",
                        "epub",
                        ClassId };
                String[] selectionVideosValue = new String[] {
                        new StringBuilder().append(Account_id).toString(),
                        "mp4",
                        ClassId };
                String[] selectionVoicesValue = new String[] {
                        new StringBuilder().append(Account_id).toString(),
                        "mp3",
                        ClassId };

                mAllBooksNum = dbHelper.RowCount("Book_INF", "Book_id",selectionBooks, selectionBookValue, null);
                mAllVideoNum = dbHelper.RowCount("Book_INF", "Book_id", selectionVideos, selectionVideosValue, null);
                mAllVoiceNum = dbHelper.RowCount("Book_INF", "Book_id",selectionVoices, selectionVoicesValue, null);

                Map<String, String> Class = new HashMap<String, String>();
                // Names are shortened only in edit mode on a screen no larger than 320 by 480. A
                // name longer than three characters keeps its first three and gains "..", so
                // "Novels" is shown as "Nov..", while "Art" stays as it is.
                if(selectEedit&&isLowResolution()){
                    if(ClassName.length()>3){
                        ClassName=new StringBuilder()
                        .append(ClassName.substring(0, 3)).append("..").toString();
                    }
                }
                
                // class_name is the text drawn in the row and may be shortened. class_fullname is
                // always the untouched cursor value, and rename prefill and row taps use it.
                Class.put("class_name",ClassName);
                Class.put("class_fullname", mCursor.getString(0));
                Class.put("class_id", ClassId);

                Class.put("book_num", new StringBuilder().append(mAllBooksNum)
                        .toString());
                Class.put("video_num", new StringBuilder()
                        .append(mAllVideoNum).toString());
                Class.put("voice_num", new StringBuilder()
                        .append(mAllVoiceNum).toString());

                mNCategories.add(Class);

            }
        }
        // The cursor and the helper are closed on every call, so no connection is held between
        // reloads.
        mCursor.close();
        dbHelper.close();
        return mNCategories;
    }
    
    private void refreshCategory(){
        getCategories();
    }
    /**
     * Returns true only when both the width is at most 320 and the height is at most 480 pixels. A
     * 320x480 portrait screen qualifies, but the same screen in landscape (480x320) fails the
     * width test and returns false.
     */
    private boolean isLowResolution(){
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
 
        if(dm.widthPixels<=320
                &&dm.heightPixels<=480){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Reuses the mNClasses list object, refills it with the current category maps and sets a
     * brand-new adapter on the list. This does not assign mClassShowListAdapter; only the click
     * handlers assign that field.
     */
    private void fetchclass() {
        if (mNClasses != null){
        	mNClasses.clear();
        } else {
        	mNClasses = new ArrayList<Map<String, String>>();
        }
        for (Map<String, String> ClassEntry:mNCategories){
        	mNClasses.add(ClassEntry);
        }
        mNewShowClassList.setAdapter(new ClassShowListAdapter(this, mNClasses));
    }

    /**
     * Must run after mShowClassView is inflated, because every view is looked up inside it rather
     * than in the activity's content view. mRelat is the bottom area, shown only in edit mode.
     */
    private void initViews() {
        mRelat = (RelativeLayout) mShowClassView.findViewById(R.id.classmanager_bottom);
        mNewShowClassList = (ListView) mShowClassView.findViewById(R.id.bm_personnewclassmanager_list);
        mEdit = (Button) mShowClassView.findViewById(R.id.bm_pnewclassmanager_edit);
        mPclassDel = (Button) mShowClassView.findViewById(R.id.bm_pnewclass_del);
        mReturn = (Button) mShowClassView.findViewById(R.id.bm_pnewclassmanager_back);
        mPclassRename = (Button) mShowClassView.findViewById(R.id.bm_pnewclass_rename);
        mBtnNewClass = (Button) mShowClassView.findViewById(R.id.book_new_class);
        mPselectAll = (Button) mShowClassView.findViewById(R.id.book_select_all);
        toastUtil=new ToastUtil(this);
    }

    /**
     * Every button gets its own instance of the same listener class, which dispatches on the
     * clicked view's id. A new button needs both a binding here and a case in that switch.
     */
    private void bindOnClickListeners() {
        mPclassDel.setOnClickListener(new BookMarketShowClassOnClickListener());
        mReturn.setOnClickListener(new BookMarketShowClassOnClickListener());
        mPclassRename.setOnClickListener(new BookMarketShowClassOnClickListener());
        mEdit.setOnClickListener(new BookMarketShowClassOnClickListener());
        mBtnNewClass.setOnClickListener(new BookMarketShowClassOnClickListener());
        mPselectAll.setOnClickListener(new BookMarketShowClassOnClickListener());
        
    }

    /* handles the class manager buttons */
    private class BookMarketShowClassOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.bm_pnewclassmanager_edit:
                    // Entering edit mode. selectEedit is set before the reload so getCategories
                    // can shorten names on small screens. The new-class and back buttons are
                    // hidden while the bottom area is shown, and the edit button switches
                    // drawable.
                    if(isEdited==false){
                        selectEedit = true;
                        mCheckedClasses.clear();
                        mChecked.clear();
                        refreshCategory();
                        fetchclass();
                        isAllChecked = false;
                        mBtnNewClass.setVisibility(View.GONE);
                        mRelat.setVisibility(View.VISIBLE);
                        isEdited = !isEdited;
                        mEdit.setBackgroundResource(R.drawable.button_queren_selector);
                        mReturn.setVisibility(View.GONE);
                        mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                        mClassShowListAdapter.notifyDataSetChanged();
                        mNewShowClassList.setAdapter(mClassShowListAdapter);
                    }else{
                        // Leaving edit mode. selectEedit is cleared before the reload so full
                        // names return, and the buttons hidden on entry are shown again.
                        selectEedit = false;
                        mCheckedClasses.clear();
                        mChecked.clear();
                        refreshCategory();
                        fetchclass();
                        mRelat.setVisibility(View.GONE);
                        mBtnNewClass.setVisibility(View.VISIBLE);
                        mCheckedClasses.clear();
                        mChecked.clear();
                        isEdited = !isEdited;
                        mEdit.setBackgroundResource(R.drawable.class_edit_selector);
                        mReturn.setVisibility(View.VISIBLE);
                        mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                        mClassShowListAdapter.notifyDataSetChanged();
                        mNewShowClassList.setAdapter(mClassShowListAdapter);
                    }
                    
                    break;
                // The back button does not finish the activity; it asks the scroll container to
                // act as if its menu button was pressed.
                case R.id.bm_pnewclassmanager_back: 
                    mScrollView.clickMenuBtn();
                    break;
                case R.id.book_select_all:
                    // The first press sets the flag, redraws and then fills mCheckedClasses with
                    // every user class. The counter still advances past rows 0 and 1 without
                    // storing them, so keys match list positions. With 2 fixed rows and 3 classes
                    // the keys are 2, 3 and 4.
                    if (!isAllChecked) {
                        isAllChecked = !isAllChecked;
                        mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                        mClassShowListAdapter.notifyDataSetChanged();
                        mNewShowClassList.setAdapter(mClassShowListAdapter);
                        int i = 0;
                        for (Map<String, String> checkedClass : mNClasses) {
                            if (i < 2) {
                                i++;
                                continue;
                            }
                            mCheckedClasses.put(i++, checkedClass);
                        }
                    } else {
                        // The second press clears the selection and the flag and redraws, so every
                        // checkbox is drawn from the now-empty map and shows unchecked.
                        mCheckedClasses.clear();
                        isAllChecked = !isAllChecked;
                        mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                        mClassShowListAdapter.notifyDataSetChanged();
                        mNewShowClassList.setAdapter(mClassShowListAdapter);
                    }
                    break;
                case R.id.book_new_class:
                    // Builds the new-class dialog from a layout holding one text field, which is
                    // stored in bm_ClassNew so the OK handler can read it.
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.bm_personclassnew_dialog, null);
                    bm_ClassNew = (EditText) view.findViewById(R.id.bm_classnew);
                    alertDialog_delete = new AlertDialog.Builder(BookMarketShowClassActivity.this)
                            .setTitle(getString(R.string.bm_class_new))
                            .setView(view)
                            .setPositiveButton(getString(R.string.bm_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // mDialogNoDismis is called before any check, and
                                            // mDialogDismis only after a successful insert, so
                                            // each early return below skips mDialogDismis.
                                            mBookMarketCommonTool.mDialogNoDismis(alertDialog_delete);
                                            String newClassname = bm_ClassNew.getText().toString().trim();
                                            // The limit is checked after trimming. "  Poetry  "
                                            // trims to six characters and passes, while "Classics"
                                            // has eight and is rejected.
                                            if(newClassname.length()>6){
                                                toastUtil.showToast(R.string.bm_class_name_length);
                                                return;
                                            }
                                            if (!(newClassname.equals(""))) {
                                                // mDuplicate returns false when the account already
                                                // has a class with this exact name, so the name is
                                                // refused with bm_wrongope.
                                                if (!mDuplicate(newClassname)) {
                                                    toastUtil.showToast(R.string.bm_wrongope);
                                                    return;
                                                }
                                                
                                                BookMarketDBHelper dbHelper = new BookMarketDBHelper(BookMarketShowClassActivity.this);
                                                dbHelper.open();
                                                String[] fields = {"Account_id","Class_Name",
                                                        "OPE_Tag"};
                                                // The new row carries the account id, the trimmed
                                                // name and OPE_Tag "2". No Class_id is supplied in
                                                // the field list.
                                                String[] data = {String.valueOf(Account_id),newClassname,"2"};
                                                dbHelper.insertData("Class_INF", fields, data);
                                                dbHelper.close();
                                                mBookMarketCommonTool.mDialogDismis(alertDialog_delete);
                                                dialog.dismiss();
                                                // Selections are cleared before the reload because a
                                                // new class can change which position each existing
                                                // class lands on.
                                                mCheckedClasses.clear();
                                                mChecked.clear();
                                                refreshCategory();
                                                fetchclass();
                                                mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                                                mClassShowListAdapter.notifyDataSetChanged();
                                                mNewShowClassList.setAdapter(mClassShowListAdapter);
                                            }else{
                                                toastUtil.showToast(R.string.bm_newclass);
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(R.string.bm_cancle),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel inserts nothing and leaves the list and
                                            // selections as they were.
                                            mBookMarketCommonTool.mDialogDismis(alertDialog_delete);
                                            dialog.dismiss();
                                        }
                                    }).create();
                    Window window_delete = alertDialog_delete.getWindow();
                    WindowManager.LayoutParams lp_delete = window_delete.getAttributes();
                    window_delete.setAttributes(lp_delete);
                    alertDialog_delete.show();
                    break;
                case R.id.bm_pnewclass_del:
                    // Needs at least one selected class. Otherwise only the bm_wrongdelete toast
                    // appears.
                    if (mCheckedClasses.size() > 0) {
                        // The message puts the selection count between two strings, so three
                        // selected classes give the left text, then "3", then the right text.
                        AlertDialog alertDialog_delete = new AlertDialog.Builder(BookMarketShowClassActivity.this)
                                .setTitle(getString(R.string.bm_class_delete))
                                .setMessage(getString(R.string.bm_class_delete_left) + mCheckedClasses.size() + getString(R.string.bm_class_delete_right))
                                .setPositiveButton(getString(R.string.bm_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                BookMarketDBHelper dbHelper = new BookMarketDBHelper(BookMarketShowClassActivity.this);
                                                dbHelper.open();
                                                // Class names are looked up only until one matches
                                                // BookShelfMainActivity.classname. After that match,
                                                // BookShelfMainActivity.classid is set to -1, the
                                                // same id the all-items row uses, and later classes
                                                // skip the lookup.
                                                Boolean findIt=false;
                                                for (Map.Entry<Integer, Map<String, String>> checkedbookEntry : mCheckedClasses.entrySet()) {
                                                    Map<String, String> checkedBook = checkedbookEntry.getValue();
                                                    if (checkedBook != null) {
                                                        String classid = checkedBook.get("class_id");
                                                        String name="";
                                                        if(!findIt){
                                                            Cursor nameCursor=dbHelper.fetchNiceData("Class_INF", 
                                                                    new String[] {"Class_Name"},
                                                                    "Class_id=?",
                                                                    new String[] { new StringBuilder().append(classid).toString() },null, null, null);
                                                            if (nameCursor != null) {
                                                                if (nameCursor.moveToFirst()) {
                                                                    name=nameCursor.getString(0);
                                                                }else{
                                                                    // A class id with no row sets name to null, which
                                                                    // skips the comparison below.
                                                                    name=null;
                                                                }
                                                                nameCursor.close();
                                                            }
                                                            if(name != null && name.equals(BookShelfMainActivity.classname)){
                                                                findIt=true;
                                                                BookShelfMainActivity.classid=-1;
                                                            }
                                                        }
                                                        // Books of the class are not deleted. Their Class_id
                                                        // is updated with the single element of new
                                                        // String[1], which is null, and only then is the
                                                        // class row itself deleted.
                                                        dbHelper.updateDBData("Book_INF",
                                                                new String[] {"Class_id"},
                                                                new String[1],
                                                                " Class_id = ? ", 
                                                                new String[] {new StringBuilder().append(classid).toString()});
                                                        dbHelper.deleteEachData("Class_INF", " Class_id = ? ",
                                                                new String[] {new StringBuilder().append(classid).toString()});
                                                    }
                                                }
                                                dbHelper.close();
                                                dialog.dismiss();
                                                // The reload happens before the selection is
                                                // cleared, and edit mode stays on, so the remaining
                                                // classes are shown with checkboxes, all unchecked.
                                                refreshCategory();
                                                fetchclass();
                                                mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                                                mClassShowListAdapter.notifyDataSetChanged();
                                                mNewShowClassList.setAdapter(mClassShowListAdapter);
                                                mCheckedClasses.clear();
                                                mChecked.clear();
                                                isAllChecked = false;
                                            }
                                        })
                                .setNegativeButton(getString(R.string.bm_cancle),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                        Window window_deletee = alertDialog_delete.getWindow();
                        WindowManager.LayoutParams lp_deletee = window_deletee.getAttributes();
                        window_deletee.setAttributes(lp_deletee);
                        alertDialog_delete.show();
                    } else {
                        toastUtil.showToast(R.string.bm_wrongdelete);
                    }
                    break;
                case R.id.bm_pnewclass_rename:
                    // Rename needs exactly one selected class. More than one gives bm_wrongrenem,
                    // and none gives bm_selectone_rename.
                    if (mCheckedClasses.size() == 1) {
                        // Replaces the tool created in initData with a new instance, which the
                        // dialog handlers below use.
                        mBookMarketCommonTool = new BookMarketCommonTool(BookMarketShowClassActivity.this);
                        LayoutInflater inflaterr = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View vieww = inflaterr.inflate(R.layout.bm_personclassrename_dialog, null);
                        bm_OldClass = (TextView) vieww.findViewById(R.id.bm_classoldname_value);
                        bm_ClassNew = (EditText) vieww.findViewById(R.id.bm_classnewname_value);
                        String oldClassname="";
                        // The map has exactly one entry here. Its full name fills the old-name
                        // label and the edit box, and its id goes into the ClassId field for the
                        // confirm handler.
                        for (Iterator<Map.Entry<Integer, Map<String, String>>> iterator = mCheckedClasses.entrySet().iterator(); iterator.hasNext();) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            Map<String, String> checkedclass = (Map<String, String>) entry
                                    .getValue();
                            if (checkedclass != null) {
                                oldClassname=checkedclass.get("class_fullname");
                                ClassId = checkedclass.get("class_id");
                            }
                        }
                        bm_OldClass.setText(oldClassname);
                        // Prefills the edit box with the full name, never the one shortened for
                        // small screens, and places the cursor at its end.
                        bm_ClassNew.setText(oldClassname);
                        bm_ClassNew.setSelectAllOnFocus(true);
                        bm_ClassNew.setSelection(oldClassname.length());
                        alertDialog_rename = new AlertDialog.Builder(BookMarketShowClassActivity.this)
                                .setTitle(getString(R.string.bm_class_rename))
                                .setView(vieww)
                                .setPositiveButton(
                                        getString(R.string.bm_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                
                                                mBookMarketCommonTool.mDialogNoDismis(alertDialog_rename);
                                                String ClassNewName = bm_ClassNew.getText().toString().trim();
                                                // Checks run in this order: empty name, then more
                                                // than six characters, then a name the account
                                                // already uses. Keeping the old name unchanged also
                                                // fails the last check, because the class itself
                                                // matches, so "Novels" renamed to "Novels" gives
                                                // bm_wrongope.
                                                if(!ClassNewName.equals("")){
                                                    if(ClassNewName.length()>6){
                                                        toastUtil.showToast(R.string.bm_class_name_length);
                                                        return;
                                                    }
                                                    if(mDuplicate(ClassNewName)){
                                                        BookMarketDBHelper dbHelper=new BookMarketDBHelper(BookMarketShowClassActivity.this);
                                                        dbHelper.open();
                                                        String[] fields={"Class_Name"};
                                                        String[] data={ClassNewName};
                                                        // Updates Class_Name only on the row whose Class_id
                                                        // equals the stored ClassId.
                                                        dbHelper.updateDBData("Class_INF",fields,data,
                                                                " Class_id = ? ",
                                                                new String[] {ClassId});
                                                        dbHelper.close();
                                                        mBookMarketCommonTool.mDialogDismis(alertDialog_rename);
                                                        dialog.dismiss();
                                                        refreshCategory();
                                                        fetchclass();
                                                        mClassShowListAdapter = new ClassShowListAdapter(BookMarketShowClassActivity.this, mNClasses);
                                                        mClassShowListAdapter.notifyDataSetChanged();
                                                        mNewShowClassList.setAdapter(mClassShowListAdapter);
                                                        // After a successful rename the selection and
                                                        // select-all flag are cleared, but edit mode stays
                                                        // on.
                                                        mCheckedClasses.clear();
                                                        mChecked.clear();
                                                        isAllChecked = false;
                                                    }else{
                                                        toastUtil.showToast(R.string.bm_wrongope);
                                                        return;
                                                    }
                                                }else{
                                                    toastUtil.showToast(R.string.bm_noneclassname);
                                                    return;
                                                }
                                                
                                            }
                                        })
                                .setNegativeButton(getString(R.string.bm_cancle),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mBookMarketCommonTool.mDialogDismis(alertDialog_rename);
                                                dialog.dismiss();
                                            }
                                        }).create();
                        Window window = alertDialog_rename.getWindow();
                        WindowManager.LayoutParams lp_rename = window.getAttributes();
                        window.setAttributes(lp_rename);
                        alertDialog_rename.show();
                    } else if (mCheckedClasses.size() > 1) {
                        toastUtil.showToast(R.string.bm_wrongrenem);
                    } else if (mCheckedClasses.size() == 0) {
                        toastUtil.showToast(R.string.bm_selectone_rename);
                    }
                    break;
            }
        }

    }
    
    /**
     * Counts this account's Class_INF rows whose Class_Name equals the argument. It returns true
     * when the count is 0, so true means the name is free to use and false means it is already
     * taken.
     */
    private boolean mDuplicate(String classname){
        BookMarketDBHelper dbHelper = new BookMarketDBHelper(this);
        dbHelper.open();
        int mCount = 0;
        String selectionOldClass = "Class_Name = ? " + "and Account_id = ?" ;
        String[] selectionOldClassValue = new String[]{classname,new StringBuilder().append(Account_id).toString()};
        mCount = dbHelper.RowCount("Class_INF", "Class_id", selectionOldClass, selectionOldClassValue, null);
        dbHelper.close();
        if(mCount>0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Caches each row's child views on the row through setTag, so a recycled row is bound without
     * calling findViewById again.
     */
    private class ViewHolder {
        private ImageView mNewClassImage;
        private TextView mNewClassNameTxt;
        private CheckBox mClassBox;
        private TextView mBookNumTxt;
        private TextView mVidioNumTxt;
        private TextView mVoiceNumTxt;
    }

    /**
     * Wraps the list it is given, not a copy, so it shows whatever mNClasses holds when it draws.
     * Item ids are plain positions.
     */
    private class ClassShowListAdapter extends BaseAdapter {
        private List<Map<String, String>> mClasses = new ArrayList<Map<String, String>>();

        private Context mContext;

        public ClassShowListAdapter(Context context, List<Map<String, String>> Classes) {
            mClasses = Classes;
            mContext = context;
        }

        public int getCount() {
            return mClasses.size();
        }

        public Object getItem(int position) {
            return mClasses.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is passed in. Otherwise the holder
            // stored on the recycled view is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.bm_personnew_class_listitem, null);
                holder = new ViewHolder();
                holder.mNewClassImage = (ImageView) convertView
                        .findViewById(R.id.bm_personnew_Icon);
                holder.mNewClassNameTxt = (TextView) convertView
                        .findViewById(R.id.bm_textview_drawable);
                holder.mClassBox = (CheckBox) convertView
                        .findViewById(R.id.bm_class_box);
                holder.mBookNumTxt = (TextView) convertView
                        .findViewById(R.id.bm_class_booknum);
                holder.mVidioNumTxt = (TextView) convertView
                        .findViewById(R.id.bm_class_videonum);
                holder.mVoiceNumTxt = (TextView) convertView
                        .findViewById(R.id.bm_class_voicenum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mNewClassImage.setBackgroundResource(R.drawable.bm_book);
            // The listener is detached first so that redrawing a recycled row does not change the
            // selections. The checkbox state comes from isAllChecked or this row's own check.
            holder.mClassBox.setOnCheckedChangeListener(null);
            if (isAllChecked) {
                holder.mClassBox.setChecked(true);
            } else {
                holder.mClassBox.setChecked(mCheckedClasses.containsKey(position));
            }
            // Icons depend only on position, based on the order getCategories builds: the
            // all-items icon first, the downloaded icon second, and the custom icon for every user
            // class.
            if (position == 0) {
                holder.mNewClassImage
                        .setBackgroundResource(R.drawable.class_all);
            } else if (position == 1) {
                holder.mNewClassImage
                        .setBackgroundResource(R.drawable.class_new_download);
            } else {
                holder.mNewClassImage
                        .setBackgroundResource(R.drawable.class_zidingyi);
            }
            // Checkboxes appear only in edit mode and never on the two fixed rows, so those rows
            // cannot be selected.
            if (isEdited && position > 1) {
                holder.mClassBox.setVisibility(View.VISIBLE);
            } else {
                holder.mClassBox.setVisibility(View.GONE);
            }
            holder.mNewClassNameTxt.setText(mClasses.get(position).get(
                    "class_name"));
            holder.mBookNumTxt.setText(mClasses.get(position).get("book_num"));
            holder.mVidioNumTxt.setText(mClasses.get(position).get("video_num"));
            holder.mVoiceNumTxt.setText(mClasses.get(position).get("voice_num"));
            // User rows carry the full name. The fixed rows lack class_fullname, so their
            // displayed class_name is passed on instead.
            String shelfName = mClasses.get(position).containsKey("class_fullname")
                    ? mClasses.get(position).get("class_fullname")
                    : mClasses.get(position).get("class_name");
            // Rebuilt on every bind because a recycled view may last have shown a different row.
            // Rows stay clickable in edit mode too, so tapping a row there leaves the screen.
            convertView.setOnClickListener(new BookListItemOnClickListener(
                    mClasses.get(position).get("class_id"), shelfName));
            // Attached only after setChecked has run with no listener, so drawing a row never adds
            // to or removes from the selection.
            holder.mClassBox
                    .setOnCheckedChangeListener(new ClassesOnCheckedChangedListener(
                            mClasses.get(position), position));
            // Even positions get the white row drawable and odd positions the black one, so the
            // rows alternate.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.listitem_white);
            } else {
                convertView.setBackgroundResource(R.drawable.listitem_black);
            }
            return convertView;
        }
    }

    /**
     * Bound to one row's map and position, so toggling the box updates exactly that position's
     * entries in the selection maps.
     */
    private class ClassesOnCheckedChangedListener implements
            CompoundButton.OnCheckedChangeListener {
        private int mPosition;
        private Map<String, String> mClass;

        public ClassesOnCheckedChangedListener(Map<String, String> mclass,
                int position) {
            mClass = mclass;
            mPosition = position;
        }

        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                mCheckedClasses.put(mPosition, mClass);
                mChecked.put(mPosition, true);
                // The number of user classes is the category count minus the two fixed rows. With
                // 5 rows, checking the third user class gives 3 == 5 - 2 and sets isAllChecked.
                if (mCheckedClasses.size() == mNCategories.size() - 2) {
                    isAllChecked = true;
                }
            } else {
                // Any uncheck clears isAllChecked at once, so getView goes back to reading each
                // row's own entry.
                isAllChecked = false;
                if (mCheckedClasses.containsKey(mPosition)) {
                    mCheckedClasses.remove(mPosition);
                }
                if (mChecked.containsKey(mPosition)) {
                    mChecked.remove(mPosition);
                }
            }
        }
    }

    /**
     * Carries the parsed class id and the shelf name for one row. Every class_id built in
     * getCategories comes from an int or is "-1" or "-2", so parseInt gets a valid number.
     */
    private class BookListItemOnClickListener implements View.OnClickListener {

        private int mClassId;
        private String mClassName;

        public BookListItemOnClickListener(String classid, String classname) {
            mClassId = Integer.parseInt(classid);
            mClassName = classname;
        }

        public void onClick(View v) {
            // The destination reads its class from these static fields, not from intent extras, so
            // they are written before the activity starts. FLAG_ACTIVITY_CLEAR_TOP is used, then
            // the custom slide transition runs and this screen finishes.
            BookShelfMainActivity.classid=mClassId;
            BookShelfMainActivity.classname=mClassName;
            Intent intent = new Intent(BookMarketShowClassActivity.this, BookShelfMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.push_new_right_in, R.anim.push_new_left_out);
            finish();
        }
    }
}
