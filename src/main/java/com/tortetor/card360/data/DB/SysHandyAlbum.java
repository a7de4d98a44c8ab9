/*
 * Serializable record of a system picture's id, file path, type and thumbnail path.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * A picture of the system's album (a media store row).
 */
public class SysHandyAlbum implements Serializable
{
	private String _picId = "";
	public String getPicId()
	{
		return _picId;
	}
	public void setPicId(String value)
	{
		_picId = value;
	}


	private String _path = "";
	public String getPath()
	{
		return _path;
	}
	public void setPath(String value)
	{
		_path = value;
	}


	/**
	 * A plain int, 0 by default; callers decide its values.
	 */
	private int _type = 0;
	public int getType()
	{
		return _type;
	}
	public void setType(int value)
	{
		_type = value;
	}


	/**
	 * Thumbnail path, empty when none was set.
	 */
	private String _thumbnailsPath = "";
	public String getThumbnailsPath()
	{
		return _thumbnailsPath;
	}
	public void setThumbnailsPath(String value)
	{
		_thumbnailsPath = value;
	}
}
