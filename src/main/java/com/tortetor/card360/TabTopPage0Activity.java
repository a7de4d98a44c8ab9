/*
 * Tab activity whose constructor builds a web view controller for the local page creditCard.html,
 * titled by the text key tabbar.item0.title and tied to the CreditCardViewService name, and
 * installs it as the base controller.
 */
package com.tortetor.card360;

import com.tortetor.card360.ViewService.CreditCardViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;

public class TabTopPage0Activity extends BaseViewControllerActivity {
	public TabTopPage0Activity(){
		// 創建云端卡狀態View
		CommonWebViewController fragment =
				new CommonWebViewController(CreditCardViewService.class.getSimpleName());
		fragment.setTitle(AppService.singleton().getTextByKey("tabbar.item0.title"));
		fragment.setLocalPage("creditCard.html");
		setBaseViewController(fragment);
	}
}
