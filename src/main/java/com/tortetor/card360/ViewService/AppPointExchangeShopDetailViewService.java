/*
 * Drives a web-view page for exchanging app points for shop goods. On load it keeps the title bar
 * text and wires the back button, and on each appearance it logs an analytics event. It also
 * offers methods to query exchange detail rows, exchange an item, and open the purchase list page.
 * Both network methods read the login state on the calling thread and run the request on the data
 * service's query queue. The result reaches the caller as a notification posted under the name the
 * caller supplied, not as a return value.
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

public class AppPointExchangeShopDetailViewService extends CommonViewService{

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		// Records a show event through MobclickAgent on every appearance callback, not only the
		// first load.
		MobclickAgent.onEvent(getThisView().getActivity(), "F_appPointExchangeShopDetail_Show");
	}

	@Override
	public void viewDidLoad() {
		CommonWebViewController vc=(CommonWebViewController)getThisView();
		TitleBar titleBarLayout=vc.getTitleBarLayout();
		// The title is read before the base load step runs, then written back to _titleLabelText
		// by setTitleSetting afterwards.
		String titleString =titleBarLayout.getTitleTextView().getText().toString();
		
		// The local setters act only on these exact values (2 for the title, 1 for the back
		// button); any other value leaves that control untouched.
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
				
		setTitleSetting(titleState, titleString);
		setLeftButtonSetting(leftState);
	}
	
	
/****************************************
	参数:消费类型，开始显示条数，通知名                                                             
*****************************************/
	public void searchAppPointExchangeDetailData(final String consumeType, final String consumeRowNum, final String notificationName)
	{
		// Captured here, on the caller's thread, and closed over by the queued task; if the
		// current login has expired, an empty string is sent as the ticket.
		final String authTicketTmp=(LoginService.singleton().isCurrentLoginUserNotExpired())? LoginService.singleton().getCurrentLoginUser().getAuthTicket() : "";
		AppService.singleton().getDataService().getQueueForQueryWebService()
		.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
			          
					// Parameter names and values are parallel lists matched by position, so a new
					// parameter must go into both lists at the same index.
					String responseMsg=AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList(new String[]{"serviceType","serviceMethod","authTicket","consumeType","consumeRowNum"}),
							ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService","searchAppPointExchangeDetailData",authTicketTmp,consumeType,consumeRowNum}));
					// A null or empty reply is turned into an empty-string payload, so listeners
					// of notificationName still get a result.
					if (responseMsg==null||responseMsg.length()==0)
					{
						AppService.singleton().getDataService().postNotification(notificationName,"");
						return;
					}
					
					AppService.singleton().getDataService().postNotification(notificationName,responseMsg);
					
					return;
				}
				catch (Exception e) {
					// An exception is only logged; no notification is posted for this request.
					SSLog.e("AppPointExchangeShopDetailViewService.searchAppPointExchangeDetailData", e.toString(), e);
				}
			}
		});
		return;
	}
	
	
/*****************************************************************************************
	参数:密码、组合型时间、消费类型、开始显示条数、通知名                                                             
******************************************************************************************/
	public void exchangeShopGoods(final String loginPwd, final long loginPwdUtcTime, 
			final String consumeType ,final String consumeRowNum ,final String notificationName )
	{
		final String authTicketTmp=(LoginService.singleton().isCurrentLoginUserNotExpired())? LoginService.singleton().getCurrentLoginUser().getAuthTicket() : "";
		// Both the ticket and the login id fall back to empty strings when the login has expired.
		final String loginIdTmp=(LoginService.singleton().isCurrentLoginUserNotExpired())? LoginService.singleton().getCurrentLoginUser().getLoginId() : "";
		
		AppService.singleton().getDataService().getQueueForQueryWebService()
		.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
			          
					// Sent as a POST; the time is formatted with the %lld pattern, and unitAmount
					// is fixed at "1", so each call exchanges one unit.
					String responseMsg=AppService.singleton().getDataService().getWebService().doPost("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList(new String[]{"serviceType","serviceMethod","authTicket","loginPwd","loginId","utcTime","consumeType","consumeRowNum","unitAmount"}),
							ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService","exchangeShopGoods",authTicketTmp,loginPwd,loginIdTmp,ObjCStringFormat.stringWithFormat("%lld", loginPwdUtcTime),consumeType, consumeRowNum,"1"}));
					if (responseMsg==null||responseMsg.length()==0)
					{
						AppService.singleton().getDataService().postNotification(notificationName,"");
						return;
					}
					
					// The full reply is posted first, and a reply starting with "0," also posts
					// UserInfoUpdated with an empty payload; for example, "0,abc" yields those two
					// notifications in that order.
					AppService.singleton().getDataService().postNotification(notificationName,responseMsg);
					//区别是成功失败
					if("0,".equals(responseMsg.substring(0, 2)))
					{
						AppService.singleton().getDataService().postNotification("UserInfoUpdated","");
					}
					return;
				}
				catch (Exception e) {
					SSLog.e("AppPointExchangeShopDetailViewService.exchangeShopGoods", e.toString(), e);
				}
			}
		});
		return;	
	}
	
	
	public void gotoAppPointPurchaseListView()
	{
		getThisView().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Built inside runOnUiThread because Android views must be created and pushed on
				// the UI thread; the outer method returns before the push happens.
				CommonWebViewController viewController = new CommonWebViewController(AppPointPurchaseListViewService.class.getSimpleName());
				viewController.setTitle(AppService.singleton().getTextByKey("AppPointPurchaseList.title"));
				viewController.setLocalPage("appPointPurchaseList.html");
				((CommonWebViewController) getThisView()).pushPageView(viewController, true);
				
			}
		
		});
		
		return;
	}

	//-------------------逻辑显示-------------------------------
	
   private void setLeftButtonSetting(int flag)
   {
	   if(flag == 1)
	   {
		   // Pressing the back button pops this page off the controller's stack.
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
