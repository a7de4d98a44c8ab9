package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng share SDK (no registry serves it): the WeChat share target. Nothing is
 * shared here, so its titles are not kept.
 */
public class UMWXHandler {

	public void setWXTitle(String title) {
	}

	public void setCircleTitle(String title) {
	}
}
