/*
 * Serializable per-user usage record holding an int grade, the current, accumulated and
 * accumulated-used app point amounts as doubles, the bytes used by user pictures, and an update
 * time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserUsageInfo implements Serializable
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


	/**
	 * Same name and int type as the grade key in UserGradeSetting, but the class itself does not
	 * look that setting up.
	 */
	private int _userGrade = 0;
	public int getUserGrade()
	{
		return _userGrade;
	}
	public void setUserGrade(int value)
	{
		_userGrade = value;
	}


	/**
	 * The three point amounts are stored independently, and no setter adjusts the others.
	 */
	private double _appPointCurrentAmount = 0;
	public double getAppPointCurrentAmount()
	{
		return _appPointCurrentAmount;
	}
	public void setAppPointCurrentAmount(double value)
	{
		_appPointCurrentAmount = value;
	}


	private double _appPointAccumAmount = 0;
	public double getAppPointAccumAmount()
	{
		return _appPointAccumAmount;
	}
	public void setAppPointAccumAmount(double value)
	{
		_appPointAccumAmount = value;
	}


	private double _appPointAccumUsedAmount = 0;
	public double getAppPointAccumUsedAmount()
	{
		return _appPointAccumUsedAmount;
	}
	public void setAppPointAccumUsedAmount(double value)
	{
		_appPointAccumUsedAmount = value;
	}


	/**
	 * Used bytes are not checked against any limit in this class.
	 */
	private long _userPicUsedBytes = 0;
	public long getUserPicUsedBytes()
	{
		return _userPicUsedBytes;
	}
	public void setUserPicUsedBytes(long value)
	{
		_userPicUsedBytes = value;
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
