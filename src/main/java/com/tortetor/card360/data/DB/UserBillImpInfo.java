/*
 * Serializable per-user record of bill import settings. It holds an int method code, an app mail
 * address, the user's mail address and password, a last-sent time for that mail, and an int mail
 * sync service id. It also holds a phone number with an int validity flag, and an update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserBillImpInfo implements Serializable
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
	 * Method code defaulting to 0; this class does not restrict its values.
	 */
	private int _billImpMethod = 0;
	public int getBillImpMethod()
	{
		return _billImpMethod;
	}
	public void setBillImpMethod(int value)
	{
		_billImpMethod = value;
	}


	private String _appMail = "";
	public String getAppMail()
	{
		return _appMail;
	}
	public void setAppMail(String value)
	{
		_appMail = value;
	}


	private String _userMail = "";
	public String getUserMail()
	{
		return _userMail;
	}
	public void setUserMail(String value)
	{
		_userMail = value;
	}


	/**
	 * The password string is kept exactly as set.
	 */
	private String _userMailPwd = "";
	public String getUserMailPwd()
	{
		return _userMailPwd;
	}
	public void setUserMailPwd(String value)
	{
		_userMailPwd = value;
	}


	private long _userMailLastSentTime = 0;
	public long getUserMailLastSentTime()
	{
		return _userMailLastSentTime;
	}
	public void setUserMailLastSentTime(long value)
	{
		_userMailLastSentTime = value;
	}


	private int _userMailSyncServiceId = 0;
	public int getUserMailSyncServiceId()
	{
		return _userMailSyncServiceId;
	}
	public void setUserMailSyncServiceId(int value)
	{
		_userMailSyncServiceId = value;
	}


	private String _phoneNum = "";
	public String getPhoneNum()
	{
		return _phoneNum;
	}
	public void setPhoneNum(String value)
	{
		_phoneNum = value;
	}


	/**
	 * The validity flag is set independently of the phone number, so changing one does not update
	 * the other.
	 */
	private int _phoneNumValidFlg = 0;
	public int getPhoneNumValidFlg()
	{
		return _phoneNumValidFlg;
	}
	public void setPhoneNumValidFlg(int value)
	{
		_phoneNumValidFlg = value;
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
