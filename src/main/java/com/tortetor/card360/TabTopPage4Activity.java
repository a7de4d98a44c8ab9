/*
 * Tab activity whose constructor builds a web view controller for the local page userCenter.html,
 * titled by the text key tabbar.item4.title and tied to the UserCenterViewService name, and
 * installs it as the base controller.
 */
package com.tortetor.card360;

import com.tortetor.card360.ViewService.UserCenterViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;

public class TabTopPage4Activity extends BaseViewControllerActivity {
	public TabTopPage4Activity(){
		// 创建用户中心View
		CommonWebViewController fragment =
				new CommonWebViewController(UserCenterViewService.class.getSimpleName());
		fragment.setTitle(AppService.singleton().getTextByKey("tabbar.item4.title"));
		fragment.setLocalPage("userCenter.html");
		setBaseViewController(fragment);
	}
}
