/*
 * Answers Robolectric's SDK-sandbox check with false for every intent, so the tab bar's
 * ActivityGroup can start its tab activities under the test runner.
 */
package com.tortetor.card360;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part, not the app's: Robolectric's package manager cannot answer the SDK-sandbox check
 * that ActivityThread makes when an ActivityGroup (MainTabBarActivity) starts its tab activities.
 * No activity of this app is an SDK-sandbox activity, so the answer is no.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
