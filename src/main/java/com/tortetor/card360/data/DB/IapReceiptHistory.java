/*
 * Serializable record tying a purchase receipt and its product id to a user, with an upload flag.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

/**
 * A purchase receipt of a user; uploadFlg is 1 once it is sent to the server.
 */
public class IapReceiptHistory implements Serializable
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
	 * Receipt text as stored, empty by default.
	 */
	private String _receipt = "";
	public String getReceipt()
	{
		return _receipt;
	}
	public void setReceipt(String value)
	{
		_receipt = value;
	}


	private String _productId = "";
	public String getProductId()
	{
		return _productId;
	}
	public void setProductId(String value)
	{
		_productId = value;
	}


	/**
	 * 0 until a caller sets it; this class never changes it by itself.
	 */
	private int _uploadFlg = 0;
	public int getUploadFlg()
	{
		return _uploadFlg;
	}
	public void setUploadFlg(int value)
	{
		_uploadFlg = value;
	}
}
