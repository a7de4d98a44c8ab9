/*
 * Serializable account record holding a user id, login id and password, create and update times,
 * and a deletion flag, each exposed through a getter and setter pair.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class User implements Serializable
{
	/**
	 * This explicit no-argument constructor leaves every field at its initializer.
	 */
	public User()
	{
		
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


	private String _loginId = "";
	public String getLoginId()
	{
		return _loginId;
	}
	public void setLoginId(String value)
	{
		_loginId = value;
	}


	/**
	 * The password string is kept exactly as set; this class applies no transformation to it.
	 */
	private String _loginPwd = "";
	public String getLoginPwd()
	{
		return _loginPwd;
	}
	public void setLoginPwd(String value)
	{
		_loginPwd = value;
	}


	private long _createTime = 0;
	public long getCreateTime()
	{
		return _createTime;
	}
	public void setCreateTime(long value)
	{
		_createTime = value;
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


	private int _delFlg = 0;
	public int getDelFlg()
	{
		return _delFlg;
	}
	public void setDelFlg(int value)
	{
		_delFlg = value;
	}
}
