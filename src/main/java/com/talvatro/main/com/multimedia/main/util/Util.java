/*
 * Small helpers for a file list: merging string lists, formatting byte counts, and choosing an
 * icon for a file.
 */
package com.talvatro.main.com.multimedia.main.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weibo.android.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Util
{
	
	/**
	 * Mutates and returns arrayList1 rather than building a new list.
	 */
	public static ArrayList<String> combineArrayList(ArrayList<String> arrayList1,ArrayList<String> arrayList2)
	{
		for (String str : arrayList2) {
			arrayList1.add(str);
		}   
		return  arrayList1;
		
	}
		
	/**
	 * Returns a String typed as Object. Kilobytes use integer division, so 1536 gives "1K", while
	 * megabytes keep two decimals, so 1572864 gives "1.50M".
	 */
	public static Object convertfilesize(long size)
	{
		String strdouble;
		if(size<1024)
		{
			strdouble=size+"B";
		}
		else
		{
			if(size>=1024&&size<1024*1024)
			{
				strdouble=String.valueOf(size/1024)+"K";
			}
			else
			{
				DecimalFormat df = new DecimalFormat("0.00");
				double data = size/(1024*1024.0);
				String result = df.format(data);
				strdouble=result+"M";	
			}
		}
		return strdouble;
	}
	
	/**
	 * Directories and files alike get R.drawable.icon; the directory case just returns early.
	 */
	public static Bitmap getFileIcon(Context context,File file) 
	{
		Bitmap icon=null;
		if (file.isDirectory()) 
		{   //如果是文件夹，则加载图片后，立即返回
	    	icon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
	    	return icon;
		}
		
	    String fileName=file.getName();
	    icon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
	    String type=fileName.substring(fileName.lastIndexOf(".") + 1,fileName.length()).toLowerCase();
		return icon;
	}
	
}
