/*
 * Small file helpers for downloads: one makes sure a file exists in a directory, creating both as
 * needed, one reads a file's length, and downloadRo returns a fixed 0.
 */
package com.Zaltero.bookmarket.download;

import com.Zaltero.bookmarket.ContentInfo;

import java.io.File;
import java.io.IOException;

public class FileUtil
{
    /**
     * Creates the file in the given directory, creating the directory if needed
     */
    public static void creatFileByFilename(String filename,String savePath) 
    {
        try 
        {
        	File savePathFile = new File(savePath);
        	if(!savePathFile.exists())
        	{
        		savePathFile.mkdirs();
        	}
        	File saveFile = new File(savePathFile, filename);
        	if(!saveFile.exists())
        	{
        		saveFile.createNewFile();
        	}
        }
        catch (IOException e)
        {
               // The IOException is only printed, and the caller gets no sign that the file was
               // not created.
               e.printStackTrace();
        }
    }
    
    public static long getFileSize(String savePath)
    {
    	File file = new File(savePath);
    	if(file.exists())
    	{
    		return file.length();
    	}
    	// A missing file reports 0, the same as an empty one.
    	return 0;
    }
   
	/**
	 * Always returns 0.
	 */
	public static int downloadRo(ContentInfo bookInfo)
	{
		return 0;
	}
    
}
