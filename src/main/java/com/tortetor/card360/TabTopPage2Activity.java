/*
 * Tab activity whose constructor builds a web view controller for the local page
 * cardShopList.html, titled by the text key tabbar.item2.title and tied to the CardShopViewService
 * name, and installs it as the base controller.
 */
package com.tortetor.card360;

import com.tortetor.card360.ViewService.CardShopViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;

public class TabTopPage2Activity extends BaseViewControllerActivity {
	public TabTopPage2Activity(){
		// 创建刷卡消费View
		CommonWebViewController fragment =
				new CommonWebViewController(CardShopViewService.class.getSimpleName());
				fragment.setTitle(AppService.singleton().getTextByKey("tabbar.item2.title"));
		fragment.setLocalPage("cardShopList.html");
		setBaseViewController(fragment);
	}
}
