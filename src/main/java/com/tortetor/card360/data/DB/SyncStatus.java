/*
 * Serializable row keyed by user id and data table name, holding a last sync time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * The last sync time of a user's data table.
 */
public class SyncStatus implements Serializable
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
	 * 0 until set, so a table never synced reads as time 0.
	 */
	private long _lastSyncTime = 0;
	public long getLastSyncTime()
	{
		return _lastSyncTime;
	}
	public void setLastSyncTime(long value)
	{
		_lastSyncTime = value;
	}
}
