/*
 * Drives a web-view page for giving app points to a friend. On load it keeps the title bar text
 * and wires the back button, and on each appearance it logs an analytics event. The page can read
 * the transfer fee setting, re-check the user's password, and send points to a friend. Every
 * request runs on the data service's query queue and reports back by posting a notification under
 * the caller-given name. A transfer reply starting with "0," additionally posts UserInfoUpdated.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.data.DB.AppPointConsumeSetting;
import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AppPointGiveFriendService extends CommonViewService{
	

	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		MobclickAgent.onEvent(getThisView().getActivity(), "F_appPointGiveFriend_Show");
	}

	@Override
	public void viewDidLoad() {
		CommonWebViewController vc=(CommonWebViewController)getThisView();
		TitleBar titleBarLayout=vc.getTitleBarLayout();
		// Captured before the base load step and written back to _titleLabelText by
		// setTitleSetting afterwards.
		String titleString =titleBarLayout.getTitleTextView().getText().toString();
		
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
				
		setTitleSetting(titleState, titleString);
		setLeftButtonSetting(leftState);
	}
	
   private void setTitleSetting(int flag, String title)
	{
		if(flag == 2)
		{
			_titleLabelText.setText(title);
		}
		
	}
   
   private void setLeftButtonSetting(int flag)
   {
	   if(flag == 1)
	   {
		   _leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The back button goes through popSelfView, which is also public, so both
					// paths close the page the same way.
					popSelfView();		
				}
			});
	   }
	   
   }
   
   

	public void popSelfView()
	{
		((CommonWebViewController) getThisView() ).popSelf();
	}
	
	
/****************************************	
	参数:通知名                                                           
*****************************************/
	public void searchAppPointConsumeInfo(final String notificationName)
	{
		// If the current login has expired, an empty ticket is sent.
		final String authTicketTmp=(LoginService.singleton().isCurrentLoginUserNotExpired())? LoginService.singleton().getCurrentLoginUser().getAuthTicket() : "";
		AppService.singleton().getDataService().getQueueForQueryWebService()
		.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
			          
					String responseMsg=AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList(new String[]{"serviceType","serviceMethod","authTicket","consumeType"}),
							ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService","searchAppPointConsumeInfo",authTicketTmp,"transfFee"}));
					if (responseMsg==null||responseMsg.length()==0)
					{
						AppService.singleton().getDataService().postNotification(notificationName,"");
						return;
					}
					
					@SuppressWarnings("unchecked")
					List<AppPointConsumeSetting> appPointConsumeList = (List<AppPointConsumeSetting>) XmlDeserializer.stringToObject(responseMsg, ArrayList.class, CreditCardMateApplication.singleton());
					AppService.singleton().getDataService().postNotification(notificationName,appPointConsumeList.get(0));
					return;
				}
				catch (Exception e) {
					SSLog.e("AppPointGiveFriendService", "searchAppPointConsumeInfo", e);
					// Any failure posts an empty-string notification so the listener still gets a
					// result; this includes a parse error, or an empty list making get(0) throw.
					AppService.singleton().getDataService().postNotification(notificationName,"");
				}
			}
		});
		return;
	}
	
	
	/****************************************
		参数:登陆密码、日期                                                            
	*****************************************/	
	
	public void checkPwd(final String loginPwd,final long loginPwdUtcTime, final String notificationName)
	{

		// Captured on the caller's thread; the check logs in again with this id and the entered
		// password through LoginService.loginWithLoginId on the queue.
		final String loginIdTmp=LoginService.singleton().getCurrentLoginUser().getLoginId();
		AppService.singleton().getDataService().getQueueForQueryWebService()
		.execute(new Runnable() {
					@Override
					public void run() {
						String returnCode="";	
						LoginUser loginUser = LoginService.singleton().loginWithLoginId(loginIdTmp, loginPwd, loginPwdUtcTime);
						// A null login result leaves returnCode empty; otherwise the user's return
						// code is posted unchanged for the page to interpret.
						if (loginUser != null)
						{
							returnCode = loginUser.getReturnCode();
						}
						
						AppService.singleton().getDataService().postNotification(notificationName, returnCode);
						
					}
				});
				return;
 
	}
	
	/****************************************
	  参数:好友登录ID、赠送数量、通知名                                                             
	*****************************************/	
	
	public void doConfirmGivePoint(String friendLoginId, String unit,
			final String notificationName)
	{
		final String authTicketTmp=(LoginService.singleton().isCurrentLoginUserNotExpired())? LoginService.singleton().getCurrentLoginUser().getAuthTicket() : "";
		// The server receives the entered id with a fixed mail domain suffix appended.
		final String friendLoginIdTmp=friendLoginId + "@cardservice.example";
		// String.valueOf turns a null unit into the text "null"; any other string passes through
		// unchanged.
		final String unitTmp = String.valueOf(unit);
		
		AppService.singleton().getDataService().getQueueForQueryWebService()
		.execute(new Runnable() {
					@Override
					public void run() {
						try {
							  
							  String responseMsg=AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do",
									  ServiceSupportUtil.newList(new String[]{"serviceType","serviceMethod","authTicket","consumeType","consumeRowNum","unitAmount","friendLoginId"}),
									  ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService","giveFriendAppPoint",authTicketTmp,"transfFee","0",unitTmp,friendLoginIdTmp}));
							  if (responseMsg==null||responseMsg.length()==0)
							  {
								  	
								    AppService.singleton().getDataService().postNotification(notificationName,"");
									return;
							  }
								
							  AppService.singleton().getDataService().postNotification(notificationName,responseMsg);
							  
							  // 区别是成功失败
							  if (responseMsg.length()>=2&&"0,".equals(responseMsg.substring(0, 2)))
							  {
								  AppService.singleton().getDataService().postNotification("UserInfoUpdated","");	
							  }
							 					
							}
							catch(Exception e) {
								// Exceptions are only logged, so unlike searchAppPointConsumeInfo
								// no notification is posted here.
								SSLog.e("AppPointGiveFriendService", "doConfirmGivePoint", e);
							}
					}
				});
				return;
	}

	
}
