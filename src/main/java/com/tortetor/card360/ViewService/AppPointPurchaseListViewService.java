/*
 * Drives a web-view page that needs only title and back-button handling: on load it keeps the
 * title bar text and makes the back button pop the page, and each appearance logs an analytics
 * event. The gotoAppPointPurchaseListView methods in the other view services open it by creating a
 * controller keyed by this class's simple name.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class AppPointPurchaseListViewService extends CommonViewService{
	
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		MobclickAgent.onEvent(getThisView().getActivity(), "F_appPointPurchaseList_Show");
	}

	@Override
	public void viewDidLoad() {
		CommonWebViewController vc=(CommonWebViewController)getThisView();
		TitleBar titleBarLayout=vc.getTitleBarLayout();
		// Read before the base load step and set back on _titleLabelText afterwards.
		String titleString =titleBarLayout.getTitleTextView().getText().toString();
		
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
				
		setTitleSetting(titleState, titleString);
		setLeftButtonSetting(leftState);
	}
	
	
	private void setLeftButtonSetting(int flag)
	   {
		   if(flag == 1)
		   {
			   _leftBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						((CommonWebViewController) getThisView() ).popSelf();
						
					}
				});
		   }
		   
	   }
	
	private void setTitleSetting(int flag, String title)
	{
		if(flag == 2)
		{
			_titleLabelText.setText(title);
		}
		
	}
}
