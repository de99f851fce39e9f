/*
 * Starts a native HTTP server on the device's Wi-Fi address after copying the web pages it serves
 * out of the app's assets. The Java httpStart overload reads the Wi-Fi IP, records the page
 * directory in mHtmlPath, copies the "tmp" assets there, then calls the native httpStart; the
 * other native methods query or stop that server. copyResourceFile reads the shared mHtmlPath, so
 * httpStart must run before it for subfolders to land in the right place.
 */
package com.nd.miniserver;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class JNIInterface {

	private final static String TAG = "JNIInterface";
	private static String mStrIP = null;
    private static int  misCopyFile = 0;
    private final static String mHTMLDIR = "tmp";
    private static String mHtmlPath = null;
    private native static int httpStart( String root, String certfile, String ipstr, String port, int type );
    public native static int httpIsUploadfile();
    public native static int getListeningPort();
    public native static void httpStop( boolean bStop );
	 
    public static boolean httpStart(String rootPath, String certfile, Activity cate, int type)
    {
    	WifiManager wifiManager = (WifiManager)cate.getSystemService(Context.WIFI_SERVICE);   
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();   
    	int ipAddress = wifiInfo.getIpAddress();     
    	mStrIP =(ipAddress & 0xFF) + "." +   ((ipAddress >> 8 ) & 0xFF) + "." +   ((ipAddress >> 16 ) & 0xFF) + "."    + ( ipAddress >> 24 & 0xFF) ;
        // Saved before copying because copyResourceFile builds subfolder targets from this field
        // rather than from its argument.
        mHtmlPath = new String(rootPath+File.separator+mHTMLDIR);
        copyResourceFile(cate, rootPath+File.separator+mHTMLDIR);  //copy htmls file to directory
    	// The port argument is the decimal text of misCopyFile, which nothing here changes from 0,
    	// so "0" is passed; a native result of 0 maps to true.
    	return ( 0 == httpStart( rootPath, certfile, mStrIP, String.format("%d", misCopyFile) , type ) ) ;
    }

    /*
     *  copy HTML from resource to the root path, using asset manager 
     */
    public static void copyResourceFile(Context context, String rootPath) {  
       
        int i = 0;
        int j = 0;
        // mkdirs also creates any missing parent directories.
        createDir(rootPath);  
        AssetManager assetManager = context.getAssets();
        try {
			// Only one level is copied: a top-level entry with children is treated as a folder and
			// its children are copied as files.
			while(j < assetManager.list(mHTMLDIR).length)
			{
				final String fileName = assetManager.list(mHTMLDIR)[j];
				final String filePath = mHTMLDIR + File.separator + fileName;
				if(assetManager.list(filePath).length>0)
				{		//for folder		               

						// Subfolders go under mHtmlPath, which is only set by httpStart.
						createDir(mHtmlPath+File.separator+fileName);  

					for(i = 0; i< assetManager.list(filePath).length; i++){
						String childName = assetManager.list(filePath)[i];
						InputStream childInputStream = context.getAssets().open(filePath+"/"+childName);
							
						copyFile(new File(mHtmlPath+File.separator+fileName), childName, childInputStream);
					} 
				}
				else{		//for files
				   
				    InputStream inputStream = context.getAssets().open(mHTMLDIR + File.separator + fileName);
						
				    // Top-level files go straight into rootPath.
				    copyFile(new File(rootPath),  fileName, inputStream);
				}	
				j++; 				
			}
		} catch (Exception e) {
			
			// Any failure ends the whole loop, so assets after the failing one are not copied.
			Log.e("CopyFile","error");
		} 
    } 
    private static   void  copyFile(final File directory, final String fileName, final InputStream inputStream) {
        FileOutputStream fileOutputStream = null;  
        try {  
                final File file = new File(directory,fileName);  
                // Existing files are never overwritten, so changed assets are not refreshed; the
                // finally block still closes the stream.
                if(file.exists()) {
                   return;  

                }  

                file.createNewFile();  
                fileOutputStream = new FileOutputStream(file);
               
                final byte[] b = new byte[1024];  
                int j = 0;  

                while ((j = inputStream.read(b)) != -1) {  
                        fileOutputStream.write(b,0,j);  
                }  
                  
                fileOutputStream.flush();
        } catch (Exception e) {  
                e.printStackTrace();
                // Removes a partly written file so the exists check does not skip it next time.
                new File(directory, fileName).delete();

        }  finally {  
	        try{  
	        		
	                if (fileOutputStream != null){
	                    fileOutputStream.close();
	                }
	                if (inputStream != null) 
	                    inputStream.close();
	                
	        } catch (Exception e) {  
	    		e.printStackTrace();
	        }  
        } 

	} 
    public static void createDir(final String path){  
        final File file = new File(path);  
        if(!file.exists()) {  
                file.mkdirs();

        }  
    } 

}
