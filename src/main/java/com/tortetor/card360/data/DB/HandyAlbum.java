/*
 * Serializable record of a picture id and its update time, with empty and 0 defaults.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * A picture of the handy album, keyed by pictureId.
 */
public class HandyAlbum implements Serializable
{
	private String _pictureId = "";
	public String getPictureId()
	{
		return _pictureId;
	}
	public void setPictureId(String value)
	{
		_pictureId = value;
	}


	/**
	 * A long time value, 0 until set.
	 */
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
