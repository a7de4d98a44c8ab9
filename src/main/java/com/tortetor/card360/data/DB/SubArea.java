/*
 * Plain serializable holder for one sub-area row: three string codes, a display name, a sort
 * number and an update time. Each value is read and written only through its own getter and setter
 * pair, and no logic links them.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class SubArea implements Serializable
{
	/**
	 * String fields are initialized, so a fresh object returns non-null strings. Each setter
	 * stores whatever it is given, null included.
	 */
	private String _cityCd = "";
	public String getCityCd()
	{
		return _cityCd;
	}
	public void setCityCd(String value)
	{
		_cityCd = value;
	}


	private String _areaCd = "";
	public String getAreaCd()
	{
		return _areaCd;
	}
	public void setAreaCd(String value)
	{
		_areaCd = value;
	}


	private String _subAreaCd = "";
	public String getSubAreaCd()
	{
		return _subAreaCd;
	}
	public void setSubAreaCd(String value)
	{
		_subAreaCd = value;
	}


	private String _subAreaName = "";
	public String getSubAreaName()
	{
		return _subAreaName;
	}
	public void setSubAreaName(String value)
	{
		_subAreaName = value;
	}


	/**
	 * Defaults to 0. Any ordering by this number is done by callers, not here.
	 */
	private int _sortNum = 0;
	public int getSortNum()
	{
		return _sortNum;
	}
	public void setSortNum(int value)
	{
		_sortNum = value;
	}


	private long _updateTime = 0;
	public long getUpdateTime()
	{
		return _updateTime;
	}
	public void setUpdateTime(long value)
	{
		_updateTime = value;
	}

}
