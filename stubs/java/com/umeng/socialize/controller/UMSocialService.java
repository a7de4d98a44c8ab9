package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng share and sign-in SDK (no registry serves it; sharing and sign-in
 * services are not rebuilt). It keeps the listeners the app gives it and calls none of them on
 * its own: no share panel opens, nothing is shared and nobody signs in. A test may call the kept
 * listeners as the platform would.
 */
public class UMSocialService {

	/** The share panel's settings; there is no panel here. */
	public static class Config {

		public void setPlatforms(SHARE_MEDIA... platforms) {
		}

		public void removePlatform(SHARE_MEDIA... platforms) {
		}

		public void setPlatformOrder(SHARE_MEDIA... platforms) {
		}

		/**
		 * Unlike the Umeng SDK, where this call adds WeChat to the share panel for this appId and
		 * link, the stub registers nothing and hands back a new handler that no service keeps.
		 */
		public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
			return new UMWXHandler();
		}

		public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
			return new UMWXHandler();
		}
	}

	private final Config _config = new Config();
	private final List<SocializeListeners.SnsPostListener> _snsPostListeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private SocializeListeners.UMAuthListener _authListener;
	private SocializeListeners.FetchUserListener _fetchUserListener;

	public Config getConfig() {
		return _config;
	}

	public synchronized void registerListener(SocializeListeners.SnsPostListener listener) {
		_snsPostListeners.add(listener);
	}

	public synchronized void unregisterListener(SocializeListeners.SnsPostListener listener) {
		_snsPostListeners.remove(listener);
	}

	public void setShareContent(String shareContent) {
	}

	public void setShareMedia(UMImage shareMedia) {
	}

	public void openShare(Activity activity, boolean forceShowPanel) {
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		_authListener = listener;
	}

	public void getUserInfo(Context context, SocializeListeners.FetchUserListener listener) {
		_fetchUserListener = listener;
	}

	/** The kept listeners, for a test that plays the platform's part. */
	public synchronized List<SocializeListeners.SnsPostListener> getSnsPostListeners() {
		return new ArrayList<SocializeListeners.SnsPostListener>(_snsPostListeners);
	}

	public SocializeListeners.UMAuthListener getAuthListener() {
		return _authListener;
	}

	public SocializeListeners.FetchUserListener getFetchUserListener() {
		return _fetchUserListener;
	}
}
