/*
 * Tab activity that shows the news list page and opens a news item when a local broadcast asks for
 * one. The constructor installs informationList.html as the base controller. onCreate registers a
 * receiver for NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE3, and onDestroy unregisters it. The
 * receiver splits the wrapped "result" value into an id and a title, drops ids that are not a
 * single path segment, and hands both to the view service of the list fragment it finds by page
 * tag.
 */
package com.tortetor.card360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.tortetor.card360.ViewService.InformationListViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webcore.LocalWebViewFragment;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;

import java.io.File;

public class TabTopPage3Activity extends BaseViewControllerActivity {
	
	public TabTopPage3Activity(){
		// 创建新闻讯息View
		CommonWebViewController fragment =
				new CommonWebViewController(InformationListViewService.class.getSimpleName());
		fragment.setTitle(AppService.singleton().getTextByKey("tabbar.item3.title"));
		fragment.setLocalPage("informationList.html");
		setBaseViewController(fragment);
	}
	
	/**
	 * Set in onCreate and unregistered in onDestroy.
	 */
	TabTopPage3BroadcastReceiver _broadcastReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 處理本地端手機推播顯示後點擊事件，轉換成應用程式功能執行(點擊新聞資訊推播)
		IntentFilter localBroadcastIntentFilter = new IntentFilter();
		localBroadcastIntentFilter.addAction("NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE3");
		_broadcastReceiver = new TabTopPage3BroadcastReceiver();
		LocalBroadcastManager.getInstance(TabTopPage3Activity.this).registerReceiver(_broadcastReceiver, localBroadcastIntentFilter);
		
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(TabTopPage3Activity.this).unregisterReceiver(_broadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Pushes a controller onto this tab's own back stack. It posts to the UI thread, so it may be
	 * called from any thread. Every pushed view goes into container 40, and the commit
	 * id is kept on the controller.
	 */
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
					// Local web page controllers are tagged with their page name and all other
					// controllers with their class name, so a page can later be found by name, as
					// the receiver below does for informationList.html.
					if(LocalWebViewFragment.class.isAssignableFrom(viewController.getClass())){
						trans.add(40, viewController, ((LocalWebViewFragment)viewController).getLocalPage());
					}else{
						trans.add(40, viewController, viewController.getClass().getName());
					}
					trans.addToBackStack(null);
					int backStackEntryId = trans.commit();
					viewController.setBackStackEntryId(backStackEntryId);
				}catch(Exception ex){
					SSLog.e(BaseViewController.class.getSimpleName(), "pushView()", ex);
				}
			}
		});
	}
	
	/**
	 * True only for a non-empty name that is neither "." nor ".." and holds no forward slash,
	 * backslash or platform separator, so the name stays one entry within a directory. For
	 * example, "news12" passes, while "../x" and "a/b" fail.
	 */
	private static boolean isSinglePathSegment(String name) {
		return name != null && name.length() > 0
				&& !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}
	
	// 自定义广播处理类
	private class TabTopPage3BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 本地端通知执行本页面内的某个功能
			if (intent.getAction().equals("NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE3")) {
				// The payload is expected as "infoId,title"; the title is all after the first comma.
				String[] returnValueArr = ((String)CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result")).split(",", 2);
				// A split limit of 2 keeps any later commas in the title: "42,A, B" gives the id
				// "42" and the title "A, B", and "42" alone gives an empty title.
				String infoId = returnValueArr[0], title = returnValueArr.length > 1 ? returnValueArr[1] : "";
				// The id later forms part of a file path, so ids such as ".." or "a/b" are
				// rejected here. A rejected id is only logged, and nothing opens.
				if (!isSinglePathSegment(infoId)) {
					SSLog.i(TabTopPage3Activity.class.getSimpleName(), "invalid infoId:" + infoId);
					return;
				}
				// 创建新闻资讯: the news list's path, which downloads the item first when it is not
				// here yet, then pushes res/<infoId>/information.htm onto this tab's stack.
				CommonWebViewController list = (CommonWebViewController) getSupportFragmentManager().findFragmentByTag("informationList.html");
				((InformationListViewService) list.getThisViewService()).gotoInformationDetailView(infoId, title);
			}
		}
	}
}
