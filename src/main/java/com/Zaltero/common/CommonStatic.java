/*
 * Holds shared constants and static helpers for a PDF reader: log tags, icon resources, and a
 * pencil palette in which each colour has a plain drawable, a colour value, a control id and a
 * selected drawable. getColorNumByControlID turns a tapped control id into a colour value, and
 * getDrawableIdByColorNum turns that value back into the icon to show, so the two switches must
 * list the same colours. The other helpers stand alone: tab building, buffer reset, size
 * formatting, external storage checks, file copying, filename shortening, time stamps and a
 * file-missing dialog. Every member is static and no state is kept between calls.
 */
package com.Zaltero.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TabHost;

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.weibo.android.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class CommonStatic {
    public static final String DEFAULT_NAME = "unknown";
    public static final String FILE_TYPE = ".pdf";
    public static final int    MAX_ITEM_NUM = 20; 
    /** 文件名显示的最大长度 */
    public static final int MAX_FILE_LONG = 20;
    /**
     * Appended by cutFilenameToAdapter after a name has been cut to MAX_FILE_LONG characters.
     */
    public static final String ETC = "...";
    public static final String UPFOLDER = "..";
    /**
     * Log tag used by the helpers in this class itself; the other tags are for callers elsewhere.
     */
    public static final String COMMON_TAG = "COMMONIMPL";
    public static final String HOBBYMANAGER_TAG = "HOBBYMANAGER";
    public static final String HOMEPAGE_TAG = "HOMEPAGE";
    public static final String FILESCANMANAGER_TAG = "FILESCANMANAGER";
    public static final String CONFIGUREMANAGER_TAG = "CONFIGUREMANAGER";
    public static final String CONFIGURE_TAG = "CONFIGURE";
    public static final String HISTORYMANAGER_TAG = "HISTORYMANAGER";
    public static final String BOOKMARK_TAG = "BOOKMARK";
    public static final String BOOKMARKMANAGER_TAG = "BOOKMARKMANAGER";    
    public static final String OUTLINEMANAGER_TAG = "OUTLINEMANAGER";
    public static final String OPTION_MANAGER_TAG = "OPTIONMANAGER";
    public static final int    DRAW_DIR_DEFAULT_ICON = R.drawable.folder_image;
    public static final int    DRAW_FileScan_UPDIR_DEFAULT_ICON = R.drawable.upfolder_image;
    public static final int    DRAW_OutLine_UPDIR_DEFAULT_ICON = R.drawable.outline_up;
    public static final int    DRAW_PDF_DEFAULT_ICON = R.drawable.default_pdf_draw;
    public static final int    DRAW_FAVOR_IN = R.drawable.favor_in;
    public static final int    DRAW_FAVOR_OUT = R.drawable.favor_out;
    public static final int    DRAW_UNKONW = R.drawable.unknow_file;
    public static final int    DRAW_HASCHILD = R.drawable.has_child;
    /**
     * The default pencil is the red drawable, and DRAW_DEFAULT_COLOR_NUM has the same value as
     * DRAW_COLOR_Red_NUM, so falling back to the default gives the same result as choosing red.
     */
    public static final int    DRAW_DEFAULT_COLOR = R.drawable.pencil_color_red;
    public static final int    DRAW_DEFAULT_COLOR_NUM = -0x10000;
    public static final int    DRAW_DEFAULT_COLOR_Selected = R.drawable.pencil_color_red_selected;
        /**
         * Each palette colour below is a group of four constants: the plain drawable, the colour
         * value stored as NUM, the control id and the selected drawable. A new colour needs all
         * four plus a case in both switch methods below.
         */
        public static final int    DRAW_COLOR_BULENESS = R.drawable.pencil_color_blueness;
        public static final int    DRAW_COLOR_BULENESS_NUM = -15930895;
        public static final int    DRAW_COLOR_BULENESS_Control = R.id.op_main_color_default_blueness;
        public static final int    DRAW_COLOR_BULENESS_Selected = R.drawable.pencil_color_blueness_selected;
        public static final int    DRAW_COLOR_Black = R.drawable.pencil_color_black;
        public static final int    DRAW_COLOR_Black_NUM = -0x1000000;
        public static final int    DRAW_COLOR_Black_Control = R.id.op_main_color_default_black;
        public static final int    DRAW_COLOR_Black_Selected = R.drawable.pencil_color_black_selected;
        public static final int    DRAW_COLOR_Blue = R.drawable.pencil_color_blue;
        public static final int    DRAW_COLOR_Blue_NUM = -16763905;
        public static final int    DRAW_COLOR_Blue_Control = R.id.op_main_color_default_blue;
        public static final int    DRAW_COLOR_Blue_Selected = R.drawable.pencil_color_blue_selected; 
        public static final int    DRAW_COLOR_GREEN = R.drawable.pencil_color_green;
        public static final int    DRAW_COLOR_GREEN_NUM = -14620395;
        public static final int    DRAW_COLOR_GREEN_Control = R.id.op_main_color_default_green;
        public static final int    DRAW_COLOR_GREEN_Selected = R.drawable.pencil_color_green_selected;
        public static final int    DRAW_COLOR_ORANGE = R.drawable.pencil_color_orange;
        public static final int    DRAW_COLOR_ORANGE_NUM = -0x19B00;
        public static final int    DRAW_COLOR_ORANGE_Control = R.id.op_main_color_default_orange;
        public static final int    DRAW_COLOR_ORANGE_Selected = R.drawable.pencil_color_orange_selected;
        public static final int    DRAW_COLOR_PINK = R.drawable.pencil_color_pink;
        public static final int    DRAW_COLOR_PINK_NUM = -130839;
        public static final int    DRAW_COLOR_PINK_Control = R.id.op_main_color_default_pink;
        public static final int    DRAW_COLOR_PINK_Selected = R.drawable.pencil_color_pink_selected;
        public static final int    DRAW_COLOR_PURPLE = R.drawable.pencil_color_purple;
        public static final int    DRAW_COLOR_PURPLE_NUM = -4652802;
        public static final int    DRAW_COLOR_PURPLE_Control = R.id.op_main_color_default_purple;
        public static final int    DRAW_COLOR_PURPLE_Selected = R.drawable.pencil_color_purple_selected;    
        public static final int    DRAW_COLOR_Red = R.drawable.pencil_color_red;
        public static final int    DRAW_COLOR_Red_NUM = -0x10000;
        public static final int    DRAW_COLOR_Red_Control = R.id.op_main_color_default_red;
        public static final int    DRAW_COLOR_Red_Selected = R.drawable.pencil_color_red_selected;
        public static final int    DRAW_COLOR_YELLOW = R.drawable.pencil_color_yellow;
        public static final int    DRAW_COLOR_YELLOW_NUM = -0x11800;
        public static final int    DRAW_COLOR_YELLOW_Control = R.id.op_main_color_default_yellow;
        public static final int    DRAW_COLOR_YELLOW_Selected = R.drawable.pencil_color_yellow_selected;
    public static final int HISTORY_ITEM_LAYOUT =  R.layout.hp_item_history;
    
    
    
    /**
     * 根据R.id.op_main_color_default_XXXX
     * 返回对应的颜色值
     * 如果id不识别，则返回红色的颜色值
     */
    public static int getColorNumByControlID( int id ) {
        // Each case returns the NUM constant of the group whose control id matches. For example,
        // the black control id gives DRAW_COLOR_Black_NUM.
        int    result;
        switch( id ){
            case R.id.op_main_color_default_black:
                result = DRAW_COLOR_Black_NUM;
                break;
            case R.id.op_main_color_default_red:
                result = DRAW_COLOR_Red_NUM;
                break;
            case R.id.op_main_color_default_blue:
                result = DRAW_COLOR_Blue_NUM;
                break;
            case R.id.op_main_color_default_green:
                result = DRAW_COLOR_GREEN_NUM;
                break;
            case R.id.op_main_color_default_purple:
                result = DRAW_COLOR_PURPLE_NUM;
                break;
            case R.id.op_main_color_default_yellow:
                result = DRAW_COLOR_YELLOW_NUM;
                break;
            case R.id.op_main_color_default_pink:
                result = DRAW_COLOR_PINK_NUM;
                break;
            case R.id.op_main_color_default_blueness:
                result = DRAW_COLOR_BULENESS_NUM;
                break;
            case R.id.op_main_color_default_orange:
                result = DRAW_COLOR_ORANGE_NUM;
                break;
            default:
                // An unknown id still gets a usable colour instead of an error: the default value,
                // which equals red. A message about the id is also passed to
                // ZalteroApplication.ef.
                result = DRAW_DEFAULT_COLOR_NUM;
                ZalteroApplication.ef("CommonStatic getColorNumByControlID id is not idetifyed");
                break;
        }
        return result;
    }
    
    
    
    /**
     * 根据颜色值
     * 返回颜色文件的id
     * selected为true时，返回选中过的颜色文件的id
     * 
     */
    public static int getDrawableIdByColorNum( int colorNum,boolean selected ) {
        // The colour value picks the group and the flag picks the plain or selected icon of that
        // group. For example, DRAW_COLOR_GREEN_NUM with selected true gives
        // DRAW_COLOR_GREEN_Selected. Because every NUM is a compile-time constant, any two colours
        // that shared a value would stop this switch from compiling.
        int    result;
            if( selected == true ){
                    switch( colorNum ){
                        case DRAW_COLOR_Blue_NUM:
                            result = DRAW_COLOR_Blue_Selected;
                            break;
                        case DRAW_COLOR_GREEN_NUM:
                            result = DRAW_COLOR_GREEN_Selected;
                            break;
                        case DRAW_COLOR_PURPLE_NUM:
                            result = DRAW_COLOR_PURPLE_Selected;
                            break;
                        case DRAW_COLOR_YELLOW_NUM:
                            result = DRAW_COLOR_YELLOW_Selected;
                            break;
                        case DRAW_COLOR_PINK_NUM:
                            result = DRAW_COLOR_PINK_Selected;
                            break;
                        case DRAW_COLOR_BULENESS_NUM:
                            result = DRAW_COLOR_BULENESS_Selected;
                            break;
                        case DRAW_COLOR_ORANGE_NUM:
                            result = DRAW_COLOR_ORANGE_Selected;
                            break;
                        case DRAW_COLOR_Red_NUM:
                            result = DRAW_COLOR_Red_Selected;
                            break;
                        case DRAW_COLOR_Black_NUM:
                            result = DRAW_COLOR_Black_Selected;
                            break;
                        default:
                            // An unknown value falls back to the selected red icon, so the caller
                            // always gets a drawable id that exists.
                            result = DRAW_DEFAULT_COLOR_Selected;
                            ZalteroApplication.ef("CommonStatic getDrawableIdByColorNum num is not idetifyed,selected =ture");
                            break;
                    }
            } else {
                    switch( colorNum ){
                        case DRAW_COLOR_Blue_NUM:
                            result = DRAW_COLOR_Blue;
                            break;
                        case DRAW_COLOR_GREEN_NUM:
                            result = DRAW_COLOR_GREEN;
                            break;
                        case DRAW_COLOR_PURPLE_NUM:
                            result = DRAW_COLOR_PURPLE;
                            break;
                        case DRAW_COLOR_YELLOW_NUM:
                            result = DRAW_COLOR_YELLOW;
                            break;
                        case DRAW_COLOR_PINK_NUM:
                            result = DRAW_COLOR_PINK;
                            break;
                        case DRAW_COLOR_BULENESS_NUM:
                            result = DRAW_COLOR_BULENESS;
                            break;
                        case DRAW_COLOR_ORANGE_NUM:
                            result = DRAW_COLOR_ORANGE;
                            break;
                        case DRAW_COLOR_Red_NUM:
                            result = DRAW_COLOR_Red;
                            break;
                        case DRAW_COLOR_Black_NUM:
                            result = DRAW_COLOR_Black;
                            break;
                        default:
                            // The same fallback for the unselected case, the plain red icon.
                            result = DRAW_DEFAULT_COLOR;
                            ZalteroApplication.ef("CommonStatic getDrawableIdByColorNum num is not idetifyed,selected = false");
                            break;
                    }
            }
        return result;
    }    

    /**
     * 为一个tabHost创建TAB
     * @param tabHost : 需要生成tab的窗口
     * @param tabNames ： tab上显示的文字，和长度
     * @param ids : tab对应的id，前后需要和tabNames对应
     */
    public static void createTab( TabHost tabHost, 
                                                        String[] tabNames, 
                                                        int[] ids,
                                                        Activity action,
                                                        int[] drawables ) {
        Log.v(COMMON_TAG, "start createTab");
        
        // Each check returns before any tab is added, so bad input leaves the TabHost unchanged
        // rather than half built.
        if( null == tabHost ) {
            Log.e(COMMON_TAG, "createTab : tabHost is null");
            return;
        }
        
        if( tabNames == null || ids == null ) {
            Log.e(COMMON_TAG, "createTab : tabNames and ids is null!");
            return;
        }
        
        if( tabNames.length == 0 || ids.length == 0 ) {
            Log.e(COMMON_TAG, "createTab : tabNames and ids length is  0!");
            return;
        }
        
        // Only tabNames and ids are checked against each other. drawables must also hold at least
        // ids.length entries and action must be non-null, or the loop throws partway through.
        if( tabNames.length != ids.length ) {
            Log.e(COMMON_TAG, "createTab : tabNames and ids length is difference");
            return;
        }
        
        // Each tab's name is used as both its tag and its label, and setContent takes the id of a
        // view already in the TabHost layout.
        for( int i = 0; i < ids.length; i++ ) {
            tabHost.addTab(tabHost
                        .newTabSpec(tabNames[i])
                        .setIndicator(tabNames[i], action.getResources().getDrawable(drawables[i]))
                        .setContent(ids[i]) );
            
        }
    }
    
    
    /**
     * Empties the buffer in place, so every holder of the same StringBuffer sees it cleared. A
     * null buffer is only logged.
     */
    public static void clearStringBuffer ( StringBuffer sb ) {
        if( null == sb ) {
            Log.e(COMMON_TAG, "CommonStatic.clearStringBuffer sb is null");
            return;
        }
        
        // The delete is skipped when the buffer is already empty. When it runs, delete(0, length)
        // removes the whole content.
        if ( !("").equals(sb.toString()) ) {
            sb.delete( 0,sb.length() );
        }        
    }
    
    /**
     * 当int转float的时候，保留两位小数
     */
    public static String intToFloatReturnStringByTwo( int size ) {
        // The pattern forces two decimal places and at least one integer digit and has no
        // grouping, so 5 gives "5.00" and 1234 gives "1234.00". The decimal separator follows the
        // default locale.
        DecimalFormat decimalFormat=new DecimalFormat("#0.00"); 
        return decimalFormat.format(size); 
    }
    
    /**
     * 根据文件的大小和备份的大小，判断sdcard中的字节是否充足
     */
    public static boolean canSdcardSaveDocument( String filename, float fileSizeMultiple ) {
        // The space needed is the file size times fileSizeMultiple, and it has to be strictly less
        // than the free space. Example: 100 MB free, a 40 MB file and a multiple of 2.5 give 100
        // <= 100, so the result is false.
        long availablesize  = sdcardAvaiableSize();
        File file = new File( filename );   
        // File.length() gives 0 for a missing file, so a missing file passes this check whenever
        // any space is free.
        long filesize       = file.length();
        if( availablesize <= ( filesize * fileSizeMultiple ) ) {
            return false;
        }
        return true;
    }
    
    /**
     * 
     * 得到sdcard总的有效空间
     */
    public static long sdcardAvaiableSize() {
        // Returns 0 unless external storage is mounted, which makes canSdcardSaveDocument report
        // false in that state.
        String  status          = Environment.getExternalStorageState();
        long    result          = 0;
        if( Environment.MEDIA_MOUNTED.equals(status) ) {
            File   sdcard      = Environment.getExternalStorageDirectory();
            StatFs    statfs   = new StatFs( sdcard.getPath() );
            //数据块的大小
            long    blocksize  = statfs.getBlockSize();
            //可供程序用的数据块数量;  
            long    availableblocks=statfs.getAvailableBlocks();  
            // Both operands are already long here, so a large card cannot overflow an int product.
            result  = blocksize * availableblocks;
        }        
        return result;
    }
    /**
     * 
     *  复制文件到新路径
     *  目标文件已存在时返回1，失败返回-1，成功返回0
     */
    public static int CopyFile( String    old_path, String new_path ) {
        // Return codes are 0 when the copy succeeds or the two paths are equal, 1 when the target
        // already exists and is left untouched, and -1 when creating, copying or closing fails. A
        // null old_path throws at the equals call.
        int        result;
            // Equal path strings count as done without opening anything, so copying a file onto
            // itself does not truncate it.
            if( old_path.equals( new_path ) ) {
            return 0;
        }
            
            File    a           = new File( old_path );
        File    b           = new File( new_path );
        
        // The target file is created before copying. If reading or writing then fails, that file
        // is deleted, so a later call with the same new_path copies again.
        if( ! b.exists() ) {
            try {
                b.createNewFile();
                Log.v("-------------", "CopyFile.b createNewFile");
            } catch ( IOException ioe ) {
                    Log.e(COMMON_TAG,"CopyFile.b createNewFile is failure");
                    return -1;
            }
        
                InputStream     input   = null;
                OutputStream    output  = null;
                BufferedInputStream     binput      = null;
                BufferedOutputStream    boutput     = null;
                try {
                    input   = new FileInputStream( a );
                    output  = new FileOutputStream( b );
                    binput  = new BufferedInputStream( input );
                    boutput = 
                        new BufferedOutputStream( output );
                    // Copies in chunks of up to 8192 bytes, writing only the count that each read
                    // returned, until read gives -1 at end of file.
                    int count = 8192;
                    byte []buff = new byte[count];
                    int offset = 0;
                    while( ( offset = input.read( buff ) ) != -1 ) {
                        output.write(buff, 0, offset);
                    }
                    result = 0;
                } catch ( Exception e ) {
                        Log.e(COMMON_TAG,"CopyFile reading and writing is failure");
                        b.delete();
                        result = -1;
                } finally {
                        // A return inside finally replaces any result set above, so a failed close
                        // turns even a finished copy into -1 and skips closing the streams after
                        // it.
                        if( null != boutput ) {
                            try {
                                boutput.close();
                        } catch ( Exception ee ) {
                                    Log.e(COMMON_TAG, "CopyFile close is failure");
                                    return -1;
                            }
                    }
                        if( null != output ) {
                            try {
                                output.close();
                        } catch( Exception eo ) {
                                    Log.e(COMMON_TAG, "CopyFile close is failure");
                                    return -1;                            
                            }
                    }
                    
                        if( null != binput ) {
                            try {
                                binput.close();
                        } catch ( Exception eb ) {
                                    Log.e(COMMON_TAG, "CopyFile close is failure");
                                    return -1;                            
                            }
                    }
                        if (null != input) {
                        try {
                            input.close();
                        } catch ( Exception ei ) {
                                Log.e(COMMON_TAG, "CopyFile close is failure");
                                return -1;                                
                        }
                    } 
                }
        } else {
            Log.e(COMMON_TAG,"CopyFile.b is exists");
            // An existing target is never overwritten. Callers must delete it first if they want a
            // fresh copy.
            result = 1;
        }
        
        return result;
    }
    
    
    /**
     * 将文件名转换为自适应于bookmark窗口中的格式
     */
    public static String    cutFilenameToAdapter( String path ){
        // The pattern removes every whitespace character, including spaces inside the name, before
        // the directory part is cut off.
        Pattern    p       = Pattern.compile("\\s*|\t|\r|\n");
        String    temp         = p.matcher( path ).replaceAll( "" );
        String    result;
            // Only the text after the last slash is kept; a path without a slash is used whole.
            int    start        = temp.lastIndexOf( "/" );
        if( start >= 0 ) {
            result   = temp.substring( start+1 );
            }
        else {
            result   = temp;
        }
            // Names longer than MAX_FILE_LONG keep their first 20 characters plus ETC. Example:
            // "/sdcard/My Books/a very long document name.pdf" becomes
            // "averylongdocumentname.pdf", which is 25 characters, and then
            // "averylongdocumentnam...".
            if( result.length() > MAX_FILE_LONG ) {
                    result    = result.substring( 0, MAX_FILE_LONG );
                    result    = result + ETC;
            }
        return result;
    }
    
    /**
     * 得到当前系统的时间
     * @return : 
     *                  yyyy-MM-dd kk:mm:ss
     */
    public static String        getCurrentTimeString() {
        // The time comes from the device clock and is formatted in the default time zone.
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString();
    }
    
    /**
     * 获取文件大小的内容
     */
    public static String GetFileSizeString(String filePath){
        // Sizes are scaled by 1024 per unit and rounded to at most two decimals. Float.toString
        // drops trailing zeros: 1536 bytes gives 1.5 and so "1.5 KB", and 500 bytes gives "500 B".
        String result   = null;;
        File f = new File(filePath);
        if( f.exists() ) {
            long sizeFile = f.length();
            String sizeStr;
            if(sizeFile < 1024){
                sizeStr = Long.toString(sizeFile);
                result = sizeStr + " B";
            } else if (sizeFile < 1024 * 1024){
                float size = sizeFile / 1024f;
                // Multiplying by 100, rounding and then dividing by 100 keeps two decimals. For
                // example, 1.23456 becomes 123 and then 1.23.
                size = java.lang.Math.round(size * 100) / 100f;
                sizeStr = Float.toString(size);
                result = sizeStr + " KB";
            } else if (sizeFile < 1024 * 1024 * 1024){
                float size = sizeFile / ( 1024f * 1024 );
                size = java.lang.Math.round(size * 100) / 100f;
                sizeStr = Float.toString(size);
                result = sizeStr + " MB";
            } else{
                float size = sizeFile / ( 1024f * 1024 * 1024 );
                size = java.lang.Math.round(size * 100) / 100f;
                sizeStr = Float.toString(size);
                result = sizeStr + " GB";
            }
        }else{
            // A missing file gives "0" with no unit, unlike the unit-suffixed strings for existing
            // files.
            result = "0";
        }
        return result;
    }
    
    /**
     * 根据文件名，确定文件是否存在
     * @param filename : 文件的全路径名
     */
    public static boolean isExistsByFilename( String filename ) {
        File file = new File( filename );
        return file.exists();
    }
    
    /**
     * 当资源文件不存在的时候，提示的对话框
     */
    public static void alertDialogByFileNoFound( Context context ) {
        // The context has to be able to show a dialog. The dialog is shown at once, and its only
        // button just cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle(context.getString(R.string.com_warning))
                    .setMessage(context.getString(R.string.com_file_no_existence))
                    .setNegativeButton( context.getString(R.string.com_ok),
                        new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                .create().show();
    }
    
    /**
     * 获取应用files目录的路径
     */
    public static String getAppFilePath() {
        // Built from the running package name, with a trailing slash so callers can append a
        // filename directly. It depends on ZLAndroidApplication.Instance() returning the running
        // application.
        return "/data/data/" +
            ZLAndroidApplication.Instance().getPackageName() + 
            "/files/";
    }
    
    /**
     * 获取可用的证书存放的路劲
     */
    public static String getCertBasePath() {
        // Certificates use the same directory as getAppFilePath, so a change there moves both.
        return getAppFilePath();
    }
    
    /**
     * 获取更新版本的路径
     */
    public static final String uri = "http://img.vendor.example/apk/app.apk";



}
