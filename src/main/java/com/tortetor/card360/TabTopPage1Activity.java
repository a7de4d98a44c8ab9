/*
 * Tab activity that shows the card offers page and, on a local broadcast, pushes an offer detail
 * page onto its own fragment stack. The constructor installs cardActivity.html as the base
 * controller. onCreate registers a receiver for NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE1,
 * and onDestroy unregisters it. The receiver reads the wrapped "result" value as the offer code,
 * builds a cardActivityDetail.html controller with it and hands that controller to pushView, which
 * adds it on the UI thread.
 */
package com.tortetor.card360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.tortetor.card360.ViewService.CardActivityDetailViewService;
import com.tortetor.card360.ViewService.CardActivityViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webcore.LocalWebViewFragment;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;

public class TabTopPage1Activity extends BaseViewControllerActivity {
	public TabTopPage1Activity(){
		// 创建卡优惠View
		CommonWebViewController fragment =
				new CommonWebViewController(CardActivityViewService.class.getSimpleName());
		fragment.setTitle(AppService.singleton().getTextByKey("tabbar.item1.title"));
		fragment.setLocalPage("cardActivity.html");
		setBaseViewController(fragment);
	}
	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it is null before
	 * onCreate runs.
	 */
	TabTopPage1BroadcastReceiver _broadcastReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 處理本地端手機推播顯示後點擊事件，轉換成應用程式功能執行(點擊卡優惠推播)
		IntentFilter localBroadcastIntentFilter = new IntentFilter();
		localBroadcastIntentFilter.addAction("NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE1");
		_broadcastReceiver = new TabTopPage1BroadcastReceiver();
		LocalBroadcastManager.getInstance(TabTopPage1Activity.this).registerReceiver(_broadcastReceiver, localBroadcastIntentFilter);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(TabTopPage1Activity.this).unregisterReceiver(_broadcastReceiver);
		super.onDestroy();
	}
	
	public void pushView(final BaseViewController viewController){
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					if(viewController == null){
						SSLog.i(BaseViewController.class.getSimpleName(), "viewController is null");
					}
					viewController.setViewContainerId(40);
					android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction trans = fragmentManager.beginTransaction();
					trans.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
					// Local web page controllers are tagged with their page name, such as
					// cardActivityDetail.html, and all other controllers with their class name, so
					// findFragmentByTag can find a page by its name.
					if(LocalWebViewFragment.class.isAssignableFrom(viewController.getClass())){
						trans.add(40, viewController, ((LocalWebViewFragment)viewController).getLocalPage());
					}else{
						trans.add(40, viewController, viewController.getClass().getName());
					}
					// Adding the transaction to the back stack lets Back pop this view. With a
					// back stack entry, commit returns that entry's id, which is then kept on the
					// controller.
					trans.addToBackStack(null);
					int backStackEntryId = trans.commit();
					viewController.setBackStackEntryId(backStackEntryId);
				}catch(Exception ex){
					SSLog.e(BaseViewController.class.getSimpleName(), "pushView()", ex);
				}
			}
		});
	}
	
	// 自定义广播处理类
	private class TabTopPage1BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 本地端通知执行本页面内的某个功能
			if (intent.getAction().equals("NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE1")) {
				// The wrapped "result" value is taken as the offer code and passed to the detail
				// page under the key activityCd.
				String activityCd = (String)CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
				// 创建卡优惠详细信息View
				CommonWebViewController vc =
						new CommonWebViewController(CardActivityDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("CardActivityDetail.title"));
				vc.setLocalPage("cardActivityDetail.html");
				vc.setTransitionParam(activityCd, "activityCd");
				pushView(vc); // 加入到当前的ViewController独立堆栈中
			}
		}
	}
}
