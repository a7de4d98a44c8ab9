/*
 * Serializable holder of the login id, auth ticket, ticket expiry, the server's return code and
 * the user id, each empty or 0 until set.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * The logged-in account and its ticket, as the server's login answers give it.
 */
public class LoginUser implements Serializable
{
	private String _loginId = "";
	public String getLoginId()
	{
		return _loginId;
	}
	public void setLoginId(String value)
	{
		_loginId = value;
	}


	private String _authTicket = "";
	public String getAuthTicket()
	{
		return _authTicket;
	}
	public void setAuthTicket(String value)
	{
		_authTicket = value;
	}


	/**
	 * Expiry as a long, 0 until set; this class never compares it with the clock.
	 */
	private long _expiringTime = 0;
	public long getExpiringTime()
	{
		return _expiringTime;
	}
	public void setExpiringTime(long value)
	{
		_expiringTime = value;
	}


	/**
	 * The server's return code, kept as text.
	 */
	private String _returnCode = "";
	public String getReturnCode()
	{
		return _returnCode;
	}
	public void setReturnCode(String value)
	{
		_returnCode = value;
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
}
