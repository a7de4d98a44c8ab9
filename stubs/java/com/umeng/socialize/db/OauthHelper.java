package com.umeng.socialize.db;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng share SDK (no registry serves it). Nothing signs in here,
 * so no platform is ever authorised.
 */
public class OauthHelper {

	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return false;
	}
}
