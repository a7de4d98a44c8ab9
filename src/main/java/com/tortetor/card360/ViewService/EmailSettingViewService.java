/*
 * Drives the email settings page. It sets the title and a back button when loaded and logs a show
 * event named after the local page file on each appearance. It opens a given email login URL in a
 * separate website view presented over this page.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class EmailSettingViewService extends CommonViewService {

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		// The event name uses the page file name before its first dot, e.g. emailSetting.html
		// gives F_emailSetting_Show; a name without a dot is used whole.
		String[] pageName = this.getThisView().getLocalPage().split("\\.");
		//页面显示统计
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_" + (pageName.length > 0 ? pageName[0] : "") + "_Show");
	}

	public void gotoEmailLoginWebsite(String emailLoginUrl) {
		// The website controller is titled from the EmailLogin.title text and presented rather
		// than pushed.
		WebSiteViewController websiteViewController = new WebSiteViewController();
		websiteViewController.setTitle(AppService.singleton().getTextByKey("EmailLogin.title"));
		websiteViewController.setUrl(emailLoginUrl);
		((CommonWebViewController) this.getThisView()).presentPageView(websiteViewController, true);
	}

	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = titleBar.getTitleTextView().getText().toString();
		this.titleState = 2; //显示标题
		this.leftState = 1; //显示左侧按钮
		super.viewDidLoad();

		//可以在这里设置界面显示以及标题文字
		setTitleSetting(this.titleState, title);
		
		setLeftButtonSetting(this.leftState);
	}

	private void setLeftButtonSetting(int leftState) {
		if (leftState == 1) {
			//有效显示左侧第一个按钮
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}

	private void setTitleSetting(int titleState, String title) {
		if (titleState == 2) {
			//显示标题
			this._titleLabelText.setText(title);
		}
	}
}
