/*
 * Serializable per-user card record with an int bank type, a partial card number and a full card
 * number, the owner name, a validity date kept as a string, two picture strings, a remark and an
 * update time. Setters only assign the given reference. Nothing keeps the partial and full numbers
 * consistent with each other.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class UserCardInfo implements Serializable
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


	private int _bankType = 0;
	public int getBankType()
	{
		return _bankType;
	}
	public void setBankType(int value)
	{
		_bankType = value;
	}


	private String _cardPartialNum = "";
	public String getCardPartialNum()
	{
		return _cardPartialNum;
	}
	public void setCardPartialNum(String value)
	{
		_cardPartialNum = value;
	}


	private String _ownerName = "";
	public String getOwnerName()
	{
		return _ownerName;
	}
	public void setOwnerName(String value)
	{
		_ownerName = value;
	}


	private String _cardNum = "";
	public String getCardNum()
	{
		return _cardNum;
	}
	public void setCardNum(String value)
	{
		_cardNum = value;
	}


	/**
	 * Kept as free text; no date format is parsed or checked here.
	 */
	private String _validDate = "";
	public String getValidDate()
	{
		return _validDate;
	}
	public void setValidDate(String value)
	{
		_validDate = value;
	}


	/**
	 * The two picture fields are independent slots numbered 0 and 1, and neither is required to be
	 * set.
	 */
	private String _cardPic0 = "";
	public String getCardPic0()
	{
		return _cardPic0;
	}
	public void setCardPic0(String value)
	{
		_cardPic0 = value;
	}


	private String _cardPic1 = "";
	public String getCardPic1()
	{
		return _cardPic1;
	}
	public void setCardPic1(String value)
	{
		_cardPic1 = value;
	}


	private String _remark = "";
	public String getRemark()
	{
		return _remark;
	}
	public void setRemark(String value)
	{
		_remark = value;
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
