package com.Zaltero.bookmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class BookMarketDBHelper {
    
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "BookMarket.db";

    private static final String TAG = "BookMarketDataAdapter";

    /**
     * Value information belongs to the native local book
     */
    private static final String DB_CREATE_Book = "CREATE TABLE IF NOT EXISTS Book_INF (Book_id INTEGER PRIMARY KEY,Account_id INTEGER,Class_id INTERGER,Book_Name TEXT,Book_Type TEXT,Book_Author TEXT,Book_Size LONG, Book_Breakpoint LONG, Book_Address TEXT, Book_CreateTime LONG, Book_ReadTime LONG, Read_Index INTERGER, Total_Index INTERGER, Book_Image TEXT, Book_Web_Image TEXT, Product_Guid TEXT, Content_Source TEXT, Download_Time LONG,Download_State INTEGER, Download_Progress INTEGER, Download_Url TEXT, Download_Tag INTEGER, Book_ProductId INTEGER, Book_OpenTime INTEGER, Book_TotalReadTime LONG, Book_SizeFromXml LONG)";

    private static final String DB_CREATE_Class = "CREATE TABLE IF NOT EXISTS Class_INF (Class_id INTEGER PRIMARY KEY,Account_id INTEGER,Class_Name TEXT,OPE_Tag INTERGER)";

    private static final String DB_CREATE_Account = "CREATE TABLE IF NOT EXISTS Account_INF (Account_id INTEGER PRIMARY KEY,User_Name TEXT,v8Name TEXT,v8Ico TEXT,Login_Time TEXT, v8Id TEXT, Sina_OtherplatformUid TEXT, Sina_Accesstoken TEXT, Sina_Efectivetime TEXT, QQ_OtherplatformUid TEXT, QQ_Accesstoken TEXT, PointBanner INTERGER)";

    private static SQLiteDatabase mSQLiteDatabase = null;

    private static DatabaseHelper mDatabaseHelper = null;

    private Context mContext = null;

    /**
     * Constructor of the BookMarketDBHelper class
     * 
     * @param context
     */
    public BookMarketDBHelper(Context context) {
        mContext = context;
    }

    /**
     * Method - Open database
     */
    public void open() throws SQLException {
        synchronized (BookMarketDBHelper.class) {
            if (mContext == null) {
                Log.i("mContext", "open error");
            }

            if (mDatabaseHelper == null) {
                mDatabaseHelper = new DatabaseHelper(mContext);
            }

            if (mSQLiteDatabase == null) {
                mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            }
        }
    }
    
    public void closeTransaction() {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
            mSQLiteDatabase.endTransaction();
        }
    }

    public void openTransaction() throws SQLException {
        synchronized (BookMarketDBHelper.class) {
            if (mContext == null) {
                Log.i("mContext", "open error");
            }

            if (mDatabaseHelper == null) {
                mDatabaseHelper = new DatabaseHelper(mContext);
            }

            if (mSQLiteDatabase == null) {
                mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            }
            mSQLiteDatabase.beginTransaction();
        }
    }
    
    public void setTransactionSuccessful() throws SQLException {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
            mSQLiteDatabase.setTransactionSuccessful();
        }
    }
    
    public void close() {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
        }
    }
    
    public void closeDb() {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
            if (mDatabaseHelper != null) {
                mDatabaseHelper.close();
            }
            mSQLiteDatabase = null;
        }
        
    }

    /**
     * Method - Execute the SQL query
     * 
     * @param sqlstring SQL string
     */
    public void execSQL(String sqlstring) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "open error");
            }
            mSQLiteDatabase.execSQL("PRAGMA synchronous = OFF;");
            mSQLiteDatabase.execSQL(sqlstring);
        }
    }

    /**
     * Method - Insert the information into the database
     * @param tablename  The name of the database table
     * @param fields   The field in database table
     * @param data     The value
     * @return true is success,while false is fail
     */
    public boolean insertData(String tablename, String[] fields, String[] data) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "open error");
            }

            ContentValues initialValues = new ContentValues();

            for (int i = 0; i < fields.length; i++) {
                initialValues.put(fields[i], data[i]);
            }

            return mSQLiteDatabase.insert(tablename, "Account_id",
                    initialValues) > 0;
        }
    }
    
    /**
     * Method - Insert the information into the database
     * 
     * @param tablename  The name of the database table
     * @param fields   The field in database table
     * @param data     The value
     * @return true is success,while false is fail
     */
    public boolean insertDataShelf(String tablename, String[] fields, String[] data) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
            ContentValues initialValues = new ContentValues();
            for (int i = 0; i < fields.length; i++) {
                initialValues.put(fields[i], data[i]);
            }
            
            return mSQLiteDatabase.insert(tablename, "Account_id",
                    initialValues) > 0;
        }
    }

    /**
     * Method - Delete the information accound the where parameter
     * 
     * @param tablename The name of the database table
     * @param where  The where parameter
     * @param whereArgs  whereArgs corrspond the where
     * @return true is ueccess,while false is fail
     */
    public boolean deleteEachData(String tablename, String where,
            String[] whereArgs) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "open error");
            }

            return mSQLiteDatabase.delete(tablename, where, whereArgs) > 0;
        }
    }

    /**
     * Method - Update the information accound the where parameter
     * @param tablename The name of the database table
     * @param fields   The fields
     * @param data       The value
     * @param where   The where parameter
     * @param whereArgs  whereArgs corrspond the where
     * @return true is ueccess,while false is fail
     */
    public boolean updateDBData(String tablename, String[] fields,
            String[] data, String where, String[] whereArgs) {

        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "open error");
            }

            ContentValues initialValues = new ContentValues();

            for (int i = 0; i < fields.length; i++) {
                initialValues.put(fields[i], data[i]);
            }

            return mSQLiteDatabase.update(tablename, initialValues, where,
                    whereArgs) > 0;
        }
    }

    /**
     * Method - Query the all data of one table according to the field
     * @param tablename The name of the database table
     * @param fields   The field in database table
     * @return A Cursor 
     */
    public Cursor fetchAllData(String tablename, String[] fields) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
            return mSQLiteDatabase.query(tablename, fields, null, null, null,
                    null, null);
        }
    }

    /**
     * Method - Query the information according to the rowID and field
     * @param tablename The name of the database table
     * @param rowID ROW ID
     * @param fields   The field in database table
     * @return A Cursor
     */
    public Cursor fetchData(String tablename, long rowID, String[] fields)
            throws SQLException {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }
            return mSQLiteDatabase.query(tablename, fields, "rowID = " + rowID,
                    null, null, null, null);
        }
    }

    /**
     * Method - Query the information accounding the where parameter
     * 
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @return A Cursor
     */
    public Cursor fetchNiceData(String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }

            return mSQLiteDatabase.query(table, columns, selection,
                    selectionArgs, groupBy, having, orderBy);
        }
    }

    /**
     * Method - Query the row count accounding the where parameter
     * 
     * @param table
     * @param column
     * @param selection
     * @param selectionArgs
     * @param having
     * @return The row count
     */
    public int RowCount(String table, String column, String selection,
            String[] selectionArgs, String having) {
        String[] mColumns = { column };
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }

            Cursor c = mSQLiteDatabase.query(table, mColumns, selection,
                    selectionArgs, null, having, null);
            int length = c.getCount();
            c.close();
            return length;
        }

    }

    /**
     * Method - Update the download state accounding the where parameter
     */
    public void updateDownLoadState(String tableName, ContentInfo contentInfo) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadState error");
            }

            ContentValues updateValue = new ContentValues();
            int downLoadState = contentInfo.getStatus();
            String savePath = contentInfo.getmSavePath();

            updateValue.put("Download_State", downLoadState);

            mSQLiteDatabase.update(tableName, updateValue, "Book_Address = ?",
                    new String[] { savePath });
        }
    }

    /**
     * Method - Update the file size accounding the where parameter
     * @param tableName
     * @param contentInfo
     */
    public void updateContentSize(String tableName, ContentInfo contentInfo) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateContentSize error");
            }

            ContentValues updateValue = new ContentValues();
            String savePath = contentInfo.getmSavePath();

            updateValue.put("Book_Size", contentInfo.getContentSize());

            mSQLiteDatabase.update(tableName, updateValue, "Book_Address = ?",
                    new String[] { savePath });
        }
    }

    /**
     * Method - Update the file break point accounding the where parameter
     * @param tableName
     * @param contentInfo
     */
    public void updateBreakPoint(String tableName, ContentInfo contentInfo) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateBreakPoint error");
            }

            ContentValues updateValue = new ContentValues();
            String savePath = contentInfo.getmSavePath();

            updateValue.put("Book_Breakpoint", contentInfo.getBreakPoint());

            mSQLiteDatabase.update(tableName, updateValue, "Book_Address = ?",
                    new String[] { savePath });
        }
    }

    /**
     * Method - Update the download progress accounding the where parameter
     * @param tableName
     * @param contentInfo
     */
    public void updateDownLoadProgress(String tableName, ContentInfo contentInfo) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadProgress error");
            }

            ContentValues updateValue = new ContentValues();
            String savePath = contentInfo.getmSavePath();

            updateValue.put("Download_Progress", contentInfo.getProgress());

            mSQLiteDatabase.update(tableName, updateValue, "Book_Address = ?",
                    new String[] { savePath });
        }
    }

    /**
     * Method - Update the book download time accounding the where parameter
     * @param tableName
     * @param contentInfo
     * @param downLoadedTime
     */
    public void updateDownLoadedTime(String tableName, ContentInfo contentInfo,
            long downLoadedTime) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateDownLoadedTime error");
            }

            ContentValues updateValue = new ContentValues();
            String savePath = contentInfo.getmSavePath();

            updateValue.put("Download_Time", downLoadedTime);

            mSQLiteDatabase.update(tableName, updateValue, "Book_Address = ?",
                    new String[] { savePath });
        }
    }

    /**
     * Method - get all download information accounding the where parameter
     * @param tableName
     * @param state
     * @return The matching download information
     */
    public ArrayList<ContentInfo> getDownLoadContentInfos(String tableName,
            int state) {
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "getDownLoadContentInfos error");
            }

            ArrayList<ContentInfo> downLoadContentInfos = new ArrayList<ContentInfo>();
            ContentInfo contentInfo;
            String[] columns = { "Book_Name", "Book_Author", "Book_Size",
                    "Book_CreateTime", "Book_Address", "Book_id", "Book_Type",
                    "Book_Image", "Download_Progress", "Product_Guid",
                    "Download_State", "Content_Source", "Download_Url",
                    "Book_Breakpoint", "Book_ProductId", "Book_Web_Image" };
            Cursor downLoadingBooks = mSQLiteDatabase.query(tableName, columns,
                    "Download_State = ?", new String[] { state + "" }, null,
                    null, null);

            while (downLoadingBooks.moveToNext()) {
                contentInfo = new ContentInfo();
                contentInfo.setProductName(downLoadingBooks.getString(0));
                contentInfo.setAuthor(downLoadingBooks.getString(1));
                contentInfo.setContentSize(downLoadingBooks.getLong(2));
                contentInfo.setmCreateTime(downLoadingBooks.getLong(3));
                contentInfo.setmSavePath(downLoadingBooks.getString(4));
                contentInfo.setmBookId(downLoadingBooks.getInt(5));
                contentInfo.setOriginFileType(downLoadingBooks.getString(6));
                contentInfo.setThumbUrl(downLoadingBooks.getString(7));
                contentInfo.setProgress(downLoadingBooks.getInt(8));
                contentInfo.setProductGuid(downLoadingBooks.getString(9));
                contentInfo.setStatus(downLoadingBooks.getInt(10));
                contentInfo.setContentSource(downLoadingBooks.getString(11));
                contentInfo.setCoUrl(downLoadingBooks.getString(12));
                contentInfo.setBreakPoint(downLoadingBooks.getLong(13));
                contentInfo.setProductId(downLoadingBooks.getInt(14));
                contentInfo.setWebThumbUrl(downLoadingBooks.getString(15));

                downLoadContentInfos.add(contentInfo);
            }

            downLoadingBooks.close();

            return downLoadContentInfos;
        }
    }

    public void updateAccountBanner(String tableName, int acountId) {
        
        synchronized (mContext) {
            if (mContext == null) {
                Log.i("mContext", "updateAccountBanner error");
            }
        ContentValues updateValue = new ContentValues();
        updateValue.put("PointBanner", 1);
        mSQLiteDatabase.update(tableName, updateValue, "Account_id=?", new String []{acountId+""});
        }
       
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_Book);
            db.execSQL(DB_CREATE_Account);
            db.execSQL(DB_CREATE_Class);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
            db.execSQL("DROP TABLE IF EXITES notes");
            onCreate(db);
        }
    }
}
