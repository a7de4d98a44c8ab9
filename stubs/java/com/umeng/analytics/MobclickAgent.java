package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK, which no registry serves: the app only reports
 * page-shown events through it. It records and sends nothing.
 */
public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}
}
