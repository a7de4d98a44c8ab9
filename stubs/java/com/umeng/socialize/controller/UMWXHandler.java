package com.umeng.socialize.controller;

/** Stand-in for the Umeng share SDK (no registry serves it): the WeChat share target's titles. */
public class UMWXHandler {

	private String _title;

	public UMWXHandler setWXTitle(String title) {
		_title = title;
		return this;
	}

	public UMWXHandler setCircleTitle(String title) {
		_title = title;
		return this;
	}

	public String getTitle() {
		return _title;
	}
}
