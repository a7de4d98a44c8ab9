/*
 * Serializable record tying a bill id to a user id, with an int payment status and an update time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserBillInfo implements Serializable
{
	private String _billId = "";
	public String getBillId()
	{
		return _billId;
	}
	public void setBillId(String value)
	{
		_billId = value;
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
	 * Status code defaulting to 0; its values are defined by callers, not here.
	 */
	private int _paymentStatus = 0;
	public int getPaymentStatus()
	{
		return _paymentStatus;
	}
	public void setPaymentStatus(int value)
	{
		_paymentStatus = value;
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
