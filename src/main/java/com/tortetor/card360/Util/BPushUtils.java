/*
 * Reads string values from the application's manifest meta-data.
 */
package com.tortetor.card360.Util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Baidu push helpers.
 */
public class BPushUtils {
	/**
	 * The value of the application's manifest meta-data metaKey, or null when it is absent.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			// GET_META_DATA is needed, or ai.metaData is not filled in.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// metaData is null when the manifest declares none; getString also returns null for a
			// missing key or a value that is not a String.
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup is treated the same as an absent key.
			return null;
		}
	}
}
