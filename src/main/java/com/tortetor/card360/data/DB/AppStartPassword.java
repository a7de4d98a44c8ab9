/*
 * Serializable pair of a device uuid and its start password, both empty strings by default.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * The start password of a device, keyed by its uuid.
 */
public class AppStartPassword implements Serializable
{
	private String _uuid = "";
	public String getUuid()
	{
		return _uuid;
	}
	public void setUuid(String value)
	{
		_uuid = value;
	}


	/**
	 * Held as given; this class does no hashing or checking.
	 */
	private String _password = "";
	public String getPassword()
	{
		return _password;
	}
	public void setPassword(String value)
	{
		_password = value;
	}
}
