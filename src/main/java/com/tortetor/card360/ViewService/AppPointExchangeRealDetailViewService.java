/*
 * Backs the detail page for exchanging points for a physical item: it sets up the title bar on
 * load, logs an analytics event on each appearance, loads the item's details, submits the exchange
 * with delivery details, and can open the purchase list. Both web calls run on the shared query
 * queue. They report back by posting the response text, or an empty string, under the caller's
 * notification name; an exception posts nothing.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 兑换实物条目详细信息页面
 */
public class AppPointExchangeRealDetailViewService extends CommonViewService {

    /**
     * Logs the Umeng page-show event each time the page appears, after the superclass hook.
     */
    @Override
    public void viewDidAppear(){
        super.viewDidAppear();
        MobclickAgent.onEvent(getThisView().getActivity(), "F_AppPointExchangeRealDetail_Show");
    }

	/**
	 * The title text is captured before super.viewDidLoad() and reapplied after it with state 2;
	 * state 1 wires the back button.
	 */
	@Override
	public void viewDidLoad() {
		CommonWebViewController controller = (CommonWebViewController) getThisView();
		TitleBar titleBar = controller.getTitleBarLayout();
		
		/**
		 * 标题名称
		 */
		String title = titleBar.getTitleTextView().getText().toString();
		titleState = 2;
		/**
		 * 返回按钮
		 */
		leftState = 1;
		/**
		 * 保留配置信息
		 */
		super.viewDidLoad();
		/**
		 * 标题名称配置
		 */
		setTitleSetting(titleState, title);
		/**
		 * 返回按钮配置
		 */
		setLeftButtonSetting(leftState);
	}

	/**
	 * Sends the same request as the SMS detail page's query, identifying the item by consumeType
	 * and consumeRowNum.
	 */
	public void searchAppPointExchangeDetailData(final String consumeType, final String consumeRowNum, final String notification)
	{
		String auth = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			auth = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
        final String authTicket = auth;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
		    	try{
                    String responseString = AppService.singleton()
								.getDataService()
								.getWebService().doGet("https://ws.cloud-data.example/cloudWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[]{"serviceType",
				                                "serviceMethod",
				                                "authTicket",
				                                "consumeType",
				                                "consumeRowNum"}),
				                        ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService",
				                        		"searchAppPointExchangeDetailData",
                                                authTicket,
                                                consumeType,
                                                consumeRowNum}));
				    // A null or empty response still produces a notification, carrying an empty
				    // string.
				    if(responseString != null && 0 != responseString.length()){
                        AppService.singleton().getDataService().postNotification(notification, responseString);
                    }else{
                        AppService.singleton().getDataService().postNotification(notification, "");
				    }
		    	}catch(Exception e){
				    SSLog.e("AppPointExchangeRealDetailViewService.searchAppPointExchangeDetailData", e.toString(), e);
		    	}
			}
		});
	}

	/**
	 * Posts the exchange with the login password, login id, time stamp, item, a fixed unit amount
	 * of "1", and the given name, phone number and address. Unlike exchangePayWarnSms, it never
	 * posts "UserInfoUpdated".
	 */
	public void exchangeRealGoods(String loginPwd, final long utcTime, String consumeType, String consumeRowNum,
								  String userName, String phoneNum, String address, final String notification)
	{
		String auth = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			auth = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = auth;
		// Read under the same not-expired check as the ticket, so it stays empty for a logged-out
		// or expired user while the request is still sent.
		String loginIdTmp = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			loginIdTmp = LoginService.singleton().getCurrentLoginUser().getLoginId();
		}
		final String loginId = loginIdTmp;
		final String consumeTypeTmp = consumeType;
		final String consumeRowNumTmp = consumeRowNum;
		final String userNameTmp = userName;
		final String phoneNumTmp = phoneNum;
		final String addressTmp = address;
		final String loginPwdTmp = loginPwd;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					// Twelve keys pair by position with twelve values, so a new field must be
					// added at the same index in both lists.
					String responseString = AppService.singleton()
								.getDataService()
								.getWebService().doPost("https://ws.cloud-data.example/cloudWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[]{"serviceType",
												"serviceMethod",
												"authTicket",
												"loginPwd",
												"loginId",
												"utcTime",
												"consumeType",
												"consumeRowNum",
												"unitAmount",
												"userName",
												"phoneNum",
												"address"}),
										ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService",
												"exchangeRealGoods",
												authTicket,
												loginPwdTmp,
												loginId,
												ObjCStringFormat.stringWithFormat("%lld", utcTime),
												consumeTypeTmp,
												consumeRowNumTmp,
												"1",
												userNameTmp,
												phoneNumTmp,
												addressTmp}));
					if(responseString != null && 0 != responseString.length()){
						AppService.singleton().getDataService().postNotification(notification, responseString);
					}else{
						AppService.singleton().getDataService().postNotification(notification, "");
					}
				}catch(Exception e){
					// Any exception is only logged; the caller's notification is never posted in
					// that case.
					SSLog.e("AppPointExchangeRealDetailViewService.exchangeRealGoods", e.toString(), e);
				}
			}
		});
	}
	
	/**
	 * Pushes the purchase list page on the UI thread without transition parameters.
	 */
	public void gotoAppPointPurchaseListView()
	{
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				/**创建页面*/
				CommonWebViewController vc = new CommonWebViewController(
						AppPointPurchaseListViewService.class.getSimpleName());
				/**设置页面标题*/
				vc.setTitle(AppService.singleton().getTextByKey("AppPointPurchaseList.title"));
				/**设置主页面的page url*/
				vc.setLocalPage("appPointPurchaseList.html");
				/**推入页面*/
				((CommonWebViewController) getThisView()).pushPageView(vc, true);
				
			}
		});
	}

	/**
	 * Only state 1 sets a listener, which calls popSelf on this page's view.
	 */
	private void setLeftButtonSetting(int leftButtonState) {
		switch (leftButtonState) {
		case 1:
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
			break;
		default:
			break;
		}

	}

	/**
	 * Only state 2 writes the title label; other states leave it as it is.
	 */
	private void setTitleSetting(int titleState, String titleLabelText) {
		switch (titleState) {
		case 2:
			_titleLabelText.setText(titleLabelText);
			break;
		default:
			break;
		}
	}
}
