/*
 * Serializable holder for the app-level row, with a getter and setter per column and defaults of 0
 * or the empty string.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * The app's one row (appInfoId 0): launch time, version, launch count and free extras.
 */
public class AppInfo implements Serializable
{
	/**
	 * Defaults to 0, so a new object already carries the row's key.
	 */
	private int _appInfoId = 0;
	public int getAppInfoId()
	{
		return _appInfoId;
	}
	public void setAppInfoId(int value)
	{
		_appInfoId = value;
	}


	/**
	 * Launch time as a long, 0 until set.
	 */
	private long _startTime = 0;
	public long getStartTime()
	{
		return _startTime;
	}
	public void setStartTime(long value)
	{
		_startTime = value;
	}


	/**
	 * Starts as the empty string rather than null, like every String field here, so reads made
	 * before any set do not return null.
	 */
	private String _version = "";
	public String getVersion()
	{
		return _version;
	}
	public void setVersion(String value)
	{
		_version = value;
	}


	/**
	 * Launch count, 0 until set; nothing here increments it, so callers store the new count
	 * themselves.
	 */
	private int _startCount = 0;
	public int getStartCount()
	{
		return _startCount;
	}
	public void setStartCount(int value)
	{
		_startCount = value;
	}


	/**
	 * First of ten text columns that default to empty; this class gives them no fixed meaning.
	 */
	private String _extra1 = "";
	public String getExtra1()
	{
		return _extra1;
	}
	public void setExtra1(String value)
	{
		_extra1 = value;
	}


	private String _extra2 = "";
	public String getExtra2()
	{
		return _extra2;
	}
	public void setExtra2(String value)
	{
		_extra2 = value;
	}


	private String _extra3 = "";
	public String getExtra3()
	{
		return _extra3;
	}
	public void setExtra3(String value)
	{
		_extra3 = value;
	}


	private String _extra4 = "";
	public String getExtra4()
	{
		return _extra4;
	}
	public void setExtra4(String value)
	{
		_extra4 = value;
	}


	private String _extra5 = "";
	public String getExtra5()
	{
		return _extra5;
	}
	public void setExtra5(String value)
	{
		_extra5 = value;
	}


	private String _extra6 = "";
	public String getExtra6()
	{
		return _extra6;
	}
	public void setExtra6(String value)
	{
		_extra6 = value;
	}


	private String _extra7 = "";
	public String getExtra7()
	{
		return _extra7;
	}
	public void setExtra7(String value)
	{
		_extra7 = value;
	}


	private String _extra8 = "";
	public String getExtra8()
	{
		return _extra8;
	}
	public void setExtra8(String value)
	{
		_extra8 = value;
	}


	private String _extra9 = "";
	public String getExtra9()
	{
		return _extra9;
	}
	public void setExtra9(String value)
	{
		_extra9 = value;
	}


	private String _extra10 = "";
	public String getExtra10()
	{
		return _extra10;
	}
	public void setExtra10(String value)
	{
		_extra10 = value;
	}
}
