package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK (no registry serves it): one signed-in social account. */
public class SnsAccount {

	private String _userName;

	public SnsAccount(String userName) {
		_userName = userName;
	}

	public String getUserName() {
		return _userName;
	}
}
