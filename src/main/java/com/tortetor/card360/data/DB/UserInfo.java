/*
 * Serializable per-user profile holding an int gender, user name, city code with its city name,
 * address, email, weibo and weixin account strings, and an update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserInfo implements Serializable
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
	 * Gender is an int code defaulting to 0; this class gives no meaning to its values.
	 */
	private int _gender = 0;
	public int getGender()
	{
		return _gender;
	}
	public void setGender(int value)
	{
		_gender = value;
	}


	private String _userName = "";
	public String getUserName()
	{
		return _userName;
	}
	public void setUserName(String value)
	{
		_userName = value;
	}


	/**
	 * City code and city name are separate fields with no link kept between them. Setting one
	 * leaves the other stale unless the caller updates both. The code field has the same name and
	 * type as the city code in SubArea.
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


	private String _cityName = "";
	public String getCityName()
	{
		return _cityName;
	}
	public void setCityName(String value)
	{
		_cityName = value;
	}


	private String _address = "";
	public String getAddress()
	{
		return _address;
	}
	public void setAddress(String value)
	{
		_address = value;
	}


	private String _email = "";
	public String getEmail()
	{
		return _email;
	}
	public void setEmail(String value)
	{
		_email = value;
	}


	private String _weiboAccount = "";
	public String getWeiboAccount()
	{
		return _weiboAccount;
	}
	public void setWeiboAccount(String value)
	{
		_weiboAccount = value;
	}


	private String _weixinAccount = "";
	public String getWeixinAccount()
	{
		return _weixinAccount;
	}
	public void setWeixinAccount(String value)
	{
		_weixinAccount = value;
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
