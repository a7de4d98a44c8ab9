package com.umeng.socialize.exception;

/** Stand-in for the Umeng share SDK (no registry serves it): a failed share or sign-in. */
public class SocializeException extends Exception {

	public SocializeException(String message) {
		super(message);
	}
}
