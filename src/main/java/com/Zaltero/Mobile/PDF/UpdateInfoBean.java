/*
 * Collects what the update XML yields: the push notice list, four version strings and the
 * VersionInfo entries, all filled through setters and addUpdateVersionBean during parsing. The
 * lookups pick the VersionInfo whose vid equals readerNewestVersion or the derived must-update
 * version, returning the first match in list order. Every version comparison uses
 * String.compareTo, so versions are ordered character by character rather than numerically.
 * Callers pass the running version to currentReaderMustUpdate and currentReaderCanUpdate, which
 * answer false whenever either side is null.
 */
package com.Zaltero.Mobile.PDF;

import java.util.ArrayList;
import java.util.List;

public class UpdateInfoBean 
{
	/*
	 * <PushInfoList>
	 */
	public PushInfoList pushInfoList = new PushInfoList();
	
	/*
	 * <UpdateInfo>
	 */
	private  String xmlVersion;
	private  String xmlMinReaderVersion;
	private  String readerNewestMustUpdateVersion;
	private  String readerNewestVersion;
	
	/*
	 * <VersionInfo>(multi)
	 */
	private List<UpdateVersionBean> versionInfoList = new ArrayList<UpdateVersionBean>();
	
	public UpdateInfoBean()
	{
		
	}
	
	public void addUpdateVersionBean(UpdateVersionBean updateVersionBena)
	{
		// Null arguments are ignored, so this method only ever adds non-null beans to the list.
		if (updateVersionBena != null) 
		{
			versionInfoList.add(updateVersionBena);
		}
	}
	
	public void setXmlVersion(String xmlVersion)
	{
		this.xmlVersion = xmlVersion;
	}
	
	public void setXmlMinReaderVersion(String xmlMinReaderVersion)
	{
		this.xmlMinReaderVersion = xmlMinReaderVersion;
	}
	
	public void setReaderNewestMustUpdateVersion(String readerNewestMustUpdateVersion)
	{
		this.readerNewestMustUpdateVersion = readerNewestMustUpdateVersion;
	}
	
	public void setReaderNewestVersion(String readerNewestVersion)
	{
		this.readerNewestVersion = readerNewestVersion;
	}
	
	/**
	 * 
	 * @return  When versionInfoList is null or can not find vid ,return null
	 */
	public UpdateVersionBean getNewestVersionInfo()
	{
		if (versionInfoList == null) 
		{
			return null;
		}
		
		UpdateVersionBean updateVersionBean;
		int count = versionInfoList.size();
		
		// With no newest version set, the loop is skipped and null is returned; when several
		// entries share this vid, the earliest one wins.
		String readerNewestVersion_tmp = readerNewestVersion;
		if (readerNewestVersion_tmp != null) 
		{
			for (int i = 0; i < count; i++)
			{
				updateVersionBean = versionInfoList.get(i);
				if (updateVersionBean != null
						&& readerNewestVersion_tmp.equals(updateVersionBean.vid) )
				{
					return updateVersionBean;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @return  When versionInfoList is null or can not find vid ,return null
	 */
	public UpdateVersionBean getTheNewestMustUpdateVersionInfo() 
	{
		if (versionInfoList == null) 
		{
			return null;
		}
		
		UpdateVersionBean updateVersionBean;
		int count = versionInfoList.size();
		
		// Matches against the larger of xmlMinReaderVersion and readerNewestMustUpdateVersion, not
		// against either field alone.
		String readerNewestMustUpdateVersion_tmp = getTheNewestMustUpdateVersion();
		if (readerNewestMustUpdateVersion_tmp != null) 
		{
			for (int i = 0; i < count; i++)
			{
				updateVersionBean = versionInfoList.get(i);
				if (updateVersionBean != null
						&& readerNewestMustUpdateVersion_tmp.equals(updateVersionBean.vid) )
				{
					return updateVersionBean;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @return the higher of the two minimum versions, or null when neither is set
	 */
	public String getTheNewestMustUpdateVersion()
	{
		if (xmlMinReaderVersion == null) 
		{
			return readerNewestMustUpdateVersion;
		}	
		else
		{
			if (readerNewestMustUpdateVersion == null) 
			{
				return xmlMinReaderVersion;
			}
			else if (xmlMinReaderVersion.compareTo(readerNewestMustUpdateVersion) <= 0)
			{
				return readerNewestMustUpdateVersion;
			}
			else
			{
				return xmlMinReaderVersion;
			}
		}
	}
	
	/**
	 * 判断版本要不要强制更新
	 * @param oldVersion	旧版本
	 * @return	是否要强制更新
	 */
	public boolean currentReaderMustUpdate(String oldVersion)
	{
		boolean currentReaderMustUpdate = false;
		
		if (oldVersion != null) 
		{
			String newestMustUpdateVersion = getTheNewestMustUpdateVersion();
			if (newestMustUpdateVersion != null )
			{
				// The test is strictly less, so a reader already at the must-update version, e.g.
				// "2.0" against "2.0", is not forced.
				if (oldVersion.compareTo(newestMustUpdateVersion) < 0) 
				{
					currentReaderMustUpdate = true;
				}
			}
		}
		
		return currentReaderMustUpdate;
	}
	
	/**
	 * 判断版本可不可以更新
	 * @param currentApplicationVersion	旧版本
	 * @return	该版本是否可以升级
	 */
	public boolean currentReaderCanUpdate(String currentApplicationVersion)
	{
		boolean currentReaderCanUpdate = false;
		
		if (currentApplicationVersion != null) 
		{
			if (readerNewestVersion != null	) 
			{
				// Same strict rule as the must-update check: a reader equal to readerNewestVersion
				// reports no update available.
				if (currentApplicationVersion.compareTo(readerNewestVersion) < 0) 
				{
					currentReaderCanUpdate = true;
				}
			}
		}
		
		return currentReaderCanUpdate;
	}


}
