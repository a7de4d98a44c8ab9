package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng share and sign-in SDK (no registry serves it; sharing and sign-in
 * services are not rebuilt). It keeps what the app gives it: the platforms, the share text
 * and picture, and the listeners, and calls none of the listeners on its own: nothing is
 * shared and nobody signs in. A test may call the kept listeners as the platform would.
 */
public class UMSocialService {

	/** The share panel's platforms. */
	public static class Config {

		private final List<SHARE_MEDIA> _platforms = new ArrayList<SHARE_MEDIA>();

		public synchronized void setPlatforms(SHARE_MEDIA... platforms) {
			_platforms.clear();
			_platforms.addAll(Arrays.asList(platforms));
		}

		public synchronized void removePlatform(SHARE_MEDIA... platforms) {
			_platforms.removeAll(Arrays.asList(platforms));
		}

		/** Puts the given platforms first, in this order. */
		public synchronized void setPlatformOrder(SHARE_MEDIA... platforms) {
			List<SHARE_MEDIA> ordered = new ArrayList<SHARE_MEDIA>(Arrays.asList(platforms));
			for (SHARE_MEDIA platform : _platforms) {
				if (!ordered.contains(platform)) {
					ordered.add(platform);
				}
			}
			_platforms.clear();
			_platforms.addAll(ordered);
		}

		public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
			return new UMWXHandler();
		}

		public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
			return new UMWXHandler();
		}

		public synchronized List<SHARE_MEDIA> getPlatforms() {
			return new ArrayList<SHARE_MEDIA>(_platforms);
		}
	}

	private final Config _config = new Config();
	private final List<SocializeListeners.SnsPostListener> _snsPostListeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private SocializeListeners.UMAuthListener _authListener;
	private SocializeListeners.FetchUserListener _fetchUserListener;
	private String _shareContent;
	private UMImage _shareMedia;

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
		_shareContent = shareContent;
	}

	public void setShareMedia(UMImage shareMedia) {
		_shareMedia = shareMedia;
	}

	/** Would show the share panel; nothing is shared here. */
	public void openShare(Activity activity, boolean forceShowPanel) {
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		_authListener = listener;
	}

	public void getUserInfo(Context context, SocializeListeners.FetchUserListener listener) {
		_fetchUserListener = listener;
	}

	/** The kept listeners and share content, for a test that plays the platform's part. */
	public synchronized List<SocializeListeners.SnsPostListener> getSnsPostListeners() {
		return new ArrayList<SocializeListeners.SnsPostListener>(_snsPostListeners);
	}

	public SocializeListeners.UMAuthListener getAuthListener() {
		return _authListener;
	}

	public SocializeListeners.FetchUserListener getFetchUserListener() {
		return _fetchUserListener;
	}

	public String getShareContent() {
		return _shareContent;
	}

	public UMImage getShareMedia() {
		return _shareMedia;
	}
}
