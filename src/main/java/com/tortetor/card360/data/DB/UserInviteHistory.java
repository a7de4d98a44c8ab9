/*
 * Serializable record of one invitation: its history id, inviter and invitee strings, the
 * invitee's phone number, and an update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserInviteHistory implements Serializable
{
	private String _inviteHistoryId = "";
	public String getInviteHistoryId()
	{
		return _inviteHistoryId;
	}
	public void setInviteHistoryId(String value)
	{
		_inviteHistoryId = value;
	}


	/**
	 * The inviter is a plain string; the class does not check it against any user record.
	 */
	private String _inviter = "";
	public String getInviter()
	{
		return _inviter;
	}
	public void setInviter(String value)
	{
		_inviter = value;
	}


	/**
	 * Invitee and invitee phone are set separately, and nothing here requires either to be filled.
	 */
	private String _invitee = "";
	public String getInvitee()
	{
		return _invitee;
	}
	public void setInvitee(String value)
	{
		_invitee = value;
	}


	private String _inviteePhone = "";
	public String getInviteePhone()
	{
		return _inviteePhone;
	}
	public void setInviteePhone(String value)
	{
		_inviteePhone = value;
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
