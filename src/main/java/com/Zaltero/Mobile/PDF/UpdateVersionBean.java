/*
 * Holds one VersionInfo entry: its vid attribute plus its path, description and detail text.
 */
package com.Zaltero.Mobile.PDF;

public class UpdateVersionBean 
{
	
	public String vid;
	public String path;
	public String updateDescripte;
	public String moreDetail;

	public UpdateVersionBean()
	{
		
	}

}
