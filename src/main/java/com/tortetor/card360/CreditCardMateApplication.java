/*
 * Application subclass whose startup runs the base setup, logs, and initializes the
 * FrontiaApplication library; it also holds static screen dimensions that start at 0.
 */
package com.tortetor.card360;

import com.baidu.frontia.FrontiaApplication;
import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.util.SSLog;

public class CreditCardMateApplication extends RalvevexApplication {

	public static int ScreenWidth = 0;
	
	public static int ScreenHeight = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		SSLog.i("CreditCardMateApplication.onCreate", "onCreate");
		FrontiaApplication.initFrontiaApplication(this);
		
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
