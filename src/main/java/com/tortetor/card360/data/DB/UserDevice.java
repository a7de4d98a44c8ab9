/*
 * Serializable record of one device bound to a user: a device uuid, the user id, an int OS type,
 * an OS version string, a push notification token with an int active flag, and an update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserDevice implements Serializable
{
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


	/**
	 * OS type code defaulting to 0; its values are not defined in this class.
	 */
	private int _osType = 0;
	public int getOsType()
	{
		return _osType;
	}
	public void setOsType(int value)
	{
		_osType = value;
	}


	private String _osVersion = "";
	public String getOsVersion()
	{
		return _osVersion;
	}
	public void setOsVersion(String value)
	{
		_osVersion = value;
	}


	private String _pushNotiToken = "";
	public String getPushNotiToken()
	{
		return _pushNotiToken;
	}
	public void setPushNotiToken(String value)
	{
		_pushNotiToken = value;
	}


	/**
	 * The active flag is stored apart from the token, so a token can be present while the flag is
	 * 0.
	 */
	private int _pushNotiActiveFlg = 0;
	public int getPushNotiActiveFlg()
	{
		return _pushNotiActiveFlg;
	}
	public void setPushNotiActiveFlg(int value)
	{
		_pushNotiActiveFlg = value;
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
