/*
 * Lazily creates and returns one shared CommonMsgService, which holds no state and has no other
 * methods.
 */
package com.tortetor.card360.service;

public class CommonMsgService {
	private static CommonMsgService _commonMsgService = null;

	public static CommonMsgService singleton()
	{
		if(_commonMsgService == null)
			_commonMsgService = new CommonMsgService();
		return _commonMsgService;
	}
}
