/*
 * Drives the third-party mailbox list page, which needs only the title bar and back button. On
 * load it captures the title-bar text, assigns the title and left-button states before the base
 * setup, then restores the title and makes the back button pop the page. Each appearance logs a
 * page-shown analytics event.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

/** 
 * 第三方邮箱列表 view类 
 *
 */
public class SupportedMailBoxViewService extends CommonViewService  {
	//===================== super =======================
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		//友盟页面统计 开始
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_supportedMailBox_Show");
		//友盟页面统计 结束	
	}
	@Override
	public void viewDidLoad() {
		// The title is read before the base setup and reapplied after it.
		TitleBar titleBar=((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		String title=titleBar.getTitleTextView().getText().toString();
		
		titleState=2;		
		leftState=1;

		super.viewDidLoad();
		
		setTitleSetting(titleState,title);
		setLeftButtonSetting(leftState);
	}

	//==================== private method ================
	private void setLeftButtonSetting(final int leftState){
		// State 1 makes the back button pop this page; any other state leaves it without a
		// listener.
		if(leftState == 1){
			_leftBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	private void setTitleSetting(final int titleState, final String title){
		if(titleState == 2){
			_titleLabelText.setText(title);
		}
	}
}
