package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push SDK (no registry serves it). It starts nothing: no binding,
 * no messages. A test or the start example may send the push intents that the app's
 * PushMessageReceiver handles.
 */
public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
