/*
 * Acts as a launch screen: shows a fixed background image and initializes the app on a worker
 * thread. Once initApp returns, the UI thread registers the location service with the web layer,
 * starts push messaging and hands over to MainTabBarActivity.
 */
package com.tortetor.card360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.baidu.android.pushservice.PushManager;
import com.tortetor.card360.Util.BPushUtils;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.GeoLocationService;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;

public class MainActivity extends Activity {

	private int delayMillis = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(layoutParams);

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		// Either side being exactly 800 px picks the alternate image. A 480 x 800 screen gets
		// default_10, and a 720 x 1280 screen gets default_1.
		if (screenWidth == 800 || screenHeight == 800) {
			linearLayout.setBackgroundResource(R.drawable.default_10);
		}
		else {
			linearLayout.setBackgroundResource(R.drawable.default_1);
		}
		
		setContentView(linearLayout);
		
		

		new Thread(new Runnable() {//初始化App异步调用
			@Override
			public void run() {
				AppService.singleton().initApp();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//注册地址服务
						WebManager.getWebController().getNativeService().registerService("geoLocationService", GeoLocationService.singleton());
						
						// A failure to start push messaging is only logged, so the app still moves
						// on.
						try {
							PushManager.startWork(getApplicationContext(),
							    0, 
							    BPushUtils.getMetaValue(MainActivity.this, "api_key"));
						} catch (Exception e) {
							SSLog.e("MainActivity" , "onCreate()" ,e);
						}
						
						Intent intent = new Intent();
				        intent.setClass(MainActivity.this,  MainTabBarActivity.class);
				        MainActivity.this.startActivity(intent);	
				        // Finishing removes the launch screen, so pressing back from the tab
				        // screen does not return to it.
				        MainActivity.this.finish();
					}
				});
			}
        }).start();
	}
}
