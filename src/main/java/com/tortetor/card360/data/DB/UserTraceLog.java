/*
 * Serializable trace log entry holding an id, an action string with two free-text info fields, a
 * device uuid, a user id and an update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserTraceLog implements Serializable
{
	private String _traceId = "";
	public String getTraceId()
	{
		return _traceId;
	}
	public void setTraceId(String value)
	{
		_traceId = value;
	}


	/**
	 * The action is a String here, unlike the int action code in SyncCmd, so the two are not
	 * interchangeable.
	 */
	private String _action = "";
	public String getAction()
	{
		return _action;
	}
	public void setAction(String value)
	{
		_action = value;
	}



	/**
	 * The two info fields carry no fixed schema in this class, and either may stay at its initial
	 * value.
	 */
	private String _actionInfo1 = "";
	public String getActionInfo1()
	{
		return _actionInfo1;
	}
	public void setActionInfo1(String value)
	{
		_actionInfo1 = value;
	}


	private String _actionInfo2 = "";
	public String getActionInfo2()
	{
		return _actionInfo2;
	}
	public void setActionInfo2(String value)
	{
		_actionInfo2 = value;
	}


	private String _uuid = "";
	public String getUuid()
	{
		return _uuid;
	}
	public void setUuid(String value)
	{
		_uuid = value;
	}


	private String _userId = "";
	public String getUserId()
	{
		return _userId;
	}
	public void setUserId(String value)
	{
		_userId = value;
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
