/*
 * Backs the points-exchange list page: it sets up the title bar on load, records an analytics
 * event each time the page appears, runs two web-service queries on a background queue, and opens
 * a detail page for a chosen entry. The queries never return results to the caller. Each one posts
 * its response text under the notification name the caller passed in, so the caller must be
 * listening for that name before calling. Navigation runs on the UI thread and pushes a new
 * CommonWebViewController whose service class and HTML page depend on consumeType.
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
 * 兑换详细列表页面
 */
public class AppPointExchangeListViewService  extends CommonViewService {

    /**
     * Runs the superclass hook first, then records a Umeng analytics event with the hosting
     * activity every time the page becomes visible, not only on first load.
     */
    @Override
    public void viewDidAppear(){
        super.viewDidAppear();
        MobclickAgent.onEvent(getThisView().getActivity(), "F_appPointExchangeList_Show");
    }

	/**
	 * The title bar's text is captured before super.viewDidLoad() runs and written into the title
	 * label afterwards, so the label ends up showing whatever text the bar held on entry.
	 */
	@Override
	public void viewDidLoad() {
		CommonWebViewController controller = (CommonWebViewController) getThisView();
		TitleBar titleBar = controller.getTitleBarLayout();
		
		/**
		 * 标题名称
		 */
		String title = titleBar.getTitleTextView().getText().toString();
		// These are the only values that setTitleSetting (2) and setLeftButtonSetting (1) act on;
		// any other value leaves the label text and the back button untouched.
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
	 * Fetches the current user's phone code from the cloud data service; the call returns at once
	 * and the result arrives later as a notification named by the argument.
	 */
	public void getUserPhoneCode(final String notification) {
		// Stays empty when no user is logged in or the login has expired, and the request is still
		// sent with that empty ticket.
		String auth = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			auth = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
        final String authTicket = auth;
		// The request runs on the shared query queue, off the calling thread. The ticket is copied
		// into a final local because auth is reassigned and so cannot be captured by the anonymous
		// Runnable.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
		    	try{
                    String responseString = AppService.singleton()
								.getDataService()
								.getWebService().doGet("https://ws.cloud-data.example/cloudWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[]{"serviceType",
				                                "serviceMethod",
				                                "authTicket"}),
				                        ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.LoginService",
				                        		"getUserPhoneCode",
				                        		authTicket}));
				    // A null or empty response is still reported, as an empty string, so the
				    // listener always hears back once the call returns normally, even with no
				    // data.
				    if(responseString != null && 0 != responseString.length()){
                        AppService.singleton().getDataService().postNotification(notification, responseString);
                    }else{
                        AppService.singleton().getDataService().postNotification(notification, "");
				    }
		    	}catch(Exception e){
				    // Any exception thrown by the call is only logged and no notification is
				    // posted, so a listener waiting on this name gets no reply.
				    SSLog.e("AppPointExchangeListViewService.getUserPhoneCode", e.toString(), e);
		    	}
			}
		});
	}

    /**
     * Requests a page of the user's points-consumption records. beginIndex, pageSize and
     * consumeType are sent as request parameters, and the response is reported the same way as in
     * getUserPhoneCode.
     */
    public void searchExchangeAppPointConsumeInfo(int beginIndex, int pageSize, String consumeType, final String notification) {
        String auth = "";
        if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
            auth = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
        }
        final String authTicket = auth;
        // The ints are formatted into strings with the "%i" pattern before the Runnable is built,
        // since every request value travels as a string.
        final String beginIndexTmp = ObjCStringFormat.stringWithFormat("%i", beginIndex);
        final String pageSizeTmp = ObjCStringFormat.stringWithFormat("%i", pageSize);
        final String consumeTypeTmp = consumeType;
        AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // The key and value lists are parallel: each key pairs with the value at the
                    // same position, so a new parameter must be inserted at the same index in both
                    // lists.
                    String responseString = AppService.singleton()
                            .getDataService()
                            .getWebService().doGet("https://ws.cloud-data.example/cloudWS/cloudDataService.do",
                                    ServiceSupportUtil.newList(new String[]{"serviceType",
                                            "serviceMethod",
                                            "authTicket",
                                            "beginIndex",
                                            "pageSize",
                                            "consumeType"}),
                                    ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService",
                                            "searchExchangeAppPointConsumeInfo",
                                            authTicket,
                                            beginIndexTmp,
                                            pageSizeTmp,
                                            consumeTypeTmp}));
                    if(responseString != null && 0 != responseString.length()){
                        AppService.singleton().getDataService().postNotification(notification, responseString);
                    }else{
                        AppService.singleton().getDataService().postNotification(notification, "");
                    }
                }catch(Exception e){
                    SSLog.e("AppPointExchangeListViewService.searchExchangeAppPointConsumeInfo", e.toString(), e);
                }
            }
        });
    }

    /**
     * Opens the detail page that matches consumeType. "realGoods", "shopGoods" and "payWarnSms"
     * each push their own service class and HTML page; any other value, including null, does
     * nothing. Both arguments are handed to the new page as transition parameters.
     */
    public void gotoAppPointExchangeDetailView(String consumeType, String consumeRowNum)
    {
        /**
         * 根据consumeType判断处于哪种情况进行兑换页面的跳转
         */
        final String consumeTypeTmp = consumeType;
        // Final copies let the Runnables below read the non-final arguments.
        final String consumeRowNumTmp = consumeRowNum;
        // 兑换实物
        if("realGoods".equals(consumeType))
        {
            // Page creation and the push are posted to the activity's UI thread, so this method
            // may be called from a non-UI thread.
            getThisView().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    /** 创建页面 */
                    CommonWebViewController vc = new CommonWebViewController(
                            AppPointExchangeRealDetailViewService.class
                                    .getSimpleName());
                    /** 设置页面标题 */
                    vc.setTitle(AppService.singleton().getTextByKey(
                            "AppPointExchangeDetail.title"));
                    /** 设置主页面的page url */
                    vc.setLocalPage("appPointExchangeRealDetail.html");
                    /** 设置父跳子传递数据 */
                    vc.setTransitionParam(consumeTypeTmp, "consumeType");
                    // The same consumeType and consumeRowNum pair is passed in all three branches.
                    vc.setTransitionParam(consumeRowNumTmp, "consumeRowNum");
                    /** 推入页面 */
                    ((CommonWebViewController) getThisView()).pushPageView(vc,
                            true);

                }
            });
        }
        // 兑换店铺优惠券
        else if("shopGoods".equals(consumeType))
        {
            // Same steps as the realGoods branch, but with the shop detail service class and page.
            getThisView().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    /** 创建页面 */
                    CommonWebViewController vc = new CommonWebViewController(
                            AppPointExchangeShopDetailViewService.class
                                    .getSimpleName());
                    /** 设置页面标题 */
                    vc.setTitle(AppService.singleton().getTextByKey(
                            "AppPointExchangeDetail.title"));
                    /** 设置主页面的page url */
                    vc.setLocalPage("appPointExchangeShopDetail.html");
                    /** 设置父跳子传递数据 */
                    vc.setTransitionParam(consumeTypeTmp, "consumeType");
                    vc.setTransitionParam(consumeRowNumTmp, "consumeRowNum");
                    /** 推入页面 */
                    ((CommonWebViewController) getThisView()).pushPageView(vc,
                            true);

                }
            });
        }
        // 兑换缴费提醒短信
        else if("payWarnSms".equals(consumeType))
        {
            // Same steps again, this time opening AppPointExchangePayWarnSmsDetailView with its
            // own page.
            getThisView().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    /** 创建页面 */
                    CommonWebViewController vc = new CommonWebViewController(
                            AppPointExchangePayWarnSmsDetailView.class
                                    .getSimpleName());
                    /** 设置页面标题 */
                    vc.setTitle(AppService.singleton().getTextByKey(
                            "AppPointExchangeDetail.title"));
                    /** 设置主页面的page url */
                    vc.setLocalPage("appPointExchangePayWarnSmsDetail.html");
                    /** 设置父跳子传递数据 */
                    vc.setTransitionParam(consumeTypeTmp, "consumeType");
                    vc.setTransitionParam(consumeRowNumTmp, "consumeRowNum");
                    /** 推入页面 */
                    ((CommonWebViewController) getThisView()).pushPageView(vc,
                            true);

                }
            });
        }
    }

	/**
	 * Only state 1 gives the inherited left button a handler, which calls popSelf on this page's
	 * view; other states leave any existing listener in place.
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
	 * Only state 2 writes the text into the inherited title label; other states change nothing.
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
