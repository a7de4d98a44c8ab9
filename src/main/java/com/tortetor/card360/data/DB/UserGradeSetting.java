/*
 * Serializable settings row for one user grade. It holds an int grade key, a name, minimum and
 * maximum app point bounds as doubles, a byte limit for user pictures, a string field dec, and an
 * update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserGradeSetting implements Serializable
{
	private int _userGrade = 0;
	public int getUserGrade()
	{
		return _userGrade;
	}
	public void setUserGrade(int value)
	{
		_userGrade = value;
	}


	private String _gradeName = "";
	public String getGradeName()
	{
		return _gradeName;
	}
	public void setGradeName(String value)
	{
		_gradeName = value;
	}


	/**
	 * Both bounds default to 0, and the class does not check that the minimum stays below the
	 * maximum.
	 */
	private double _appPointMin = 0;
	public double getAppPointMin()
	{
		return _appPointMin;
	}
	public void setAppPointMin(double value)
	{
		_appPointMin = value;
	}


	private double _appPointMax = 0;
	public double getAppPointMax()
	{
		return _appPointMax;
	}
	public void setAppPointMax(double value)
	{
		_appPointMax = value;
	}


	/**
	 * Held as a long, so byte limits beyond the int range fit.
	 */
	private long _userPicMaxBytes = 0;
	public long getUserPicMaxBytes()
	{
		return _userPicMaxBytes;
	}
	public void setUserPicMaxBytes(long value)
	{
		_userPicMaxBytes = value;
	}


	private String _dec = "";
	public String getDec()
	{
		return _dec;
	}
	public void setDec(String value)
	{
		_dec = value;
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
