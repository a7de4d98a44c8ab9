/*
 * Serializable row pairing a user id with a mail address and the last time mail was sent to it.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * A mailbox that a user's bills are imported from.
 */
public class UserBillImpUserMail implements Serializable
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
	 * 0 until set.
	 */
	private long _userMailLastSentTime = 0;
	public long getUserMailLastSentTime()
	{
		return _userMailLastSentTime;
	}
	public void setUserMailLastSentTime(long value)
	{
		_userMailLastSentTime = value;
	}
}
