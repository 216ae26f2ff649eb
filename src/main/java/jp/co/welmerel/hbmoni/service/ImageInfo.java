/*
 * Holds the file name and date of one stored image; a new or reset entry has an empty name and the
 * current time.
 */
package jp.co.welmerel.hbmoni.service;

import java.util.Date;

public class ImageInfo {
	private Date		datetime;
	private String		fName;
	
	public ImageInfo()
	{
		setDefault();
	}
	
	public void setDefault()
	{
		fName="";
		datetime=new Date();
	}

	public void setFileName(String name)
	{
		fName=name;
	}
	
	public void setDate(Date dt)
	{
		datetime=dt;
	}
	
	public String getFileName()
	{
		return fName;
	}
	
	public Date getDateTime()
	{
		return datetime;
	}
}
