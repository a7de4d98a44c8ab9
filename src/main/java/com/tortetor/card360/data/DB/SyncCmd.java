/*
 * Serializable record describing one sync command. It names the user, the data table and the
 * primary key it targets, and carries a numeric action code, string payloads for a resource id,
 * modified items and XML data, and an update time. It only stores values; nothing here parses or
 * validates them.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class SyncCmd implements Serializable
{
	private String _userId = "";
	public String getUserId()
	{
		return _userId;
	}
	public void setUserId(String value)
	{
		_userId = value;
	}


	private String _dataTable = "";
	public String getDataTable()
	{
		return _dataTable;
	}
	public void setDataTable(String value)
	{
		_dataTable = value;
	}


	/**
	 * Numeric action code whose meanings are not defined here; 0 is the default.
	 */
	private int _action = 0;
	public int getAction()
	{
		return _action;
	}
	public void setAction(int value)
	{
		_action = value;
	}


	private String _dataPK = "";
	public String getDataPK()
	{
		return _dataPK;
	}
	public void setDataPK(String value)
	{
		_dataPK = value;
	}


	private String _resId = "";
	public String getResId()
	{
		return _resId;
	}
	public void setResId(String value)
	{
		_resId = value;
	}


	private String _modItems = "";
	public String getModItems()
	{
		return _modItems;
	}
	public void setModItems(String value)
	{
		_modItems = value;
	}


	private String _dataXml = "";
	public String getDataXml()
	{
		return _dataXml;
	}
	public void setDataXml(String value)
	{
		_dataXml = value;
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
