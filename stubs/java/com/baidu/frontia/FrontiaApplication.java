package com.baidu.frontia;

import android.content.Context;

/**
 * Stand-in for the Baidu Frontia SDK (no registry serves it). The app only initialises it
 * from its Application; there is nothing to set up here.
 */
public class FrontiaApplication {

	public static void initFrontiaApplication(Context context) {
	}
}
