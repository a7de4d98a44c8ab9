/*
 * Serializable row of a user's favourite, identified by a type code and a data id.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * A user's favourite: dataType 0 activity, 1 shop, 2 goods; dataId its code.
 */
public class UserFavorite implements Serializable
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
	 * Default 0, so an unset type reads as the first code.
	 */
	private int _dataType = 0;
	public int getDataType()
	{
		return _dataType;
	}
	public void setDataType(int value)
	{
		_dataType = value;
	}


	private String _dataId = "";
	public String getDataId()
	{
		return _dataId;
	}
	public void setDataId(String value)
	{
		_dataId = value;
	}
}
