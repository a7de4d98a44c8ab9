/*
 * Backs the user feedback page. findBindMail looks up an email address to prefill and submits its
 * result through a notification. doConfirmData sends the user's opinion and email to the server
 * and reports the reply. Both methods attach the login ticket when the session has not expired and
 * run their requests on the shared query queue.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class UserFeedbackViewService extends CommonViewService{
	
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_userFeedback_Show");
	}
	
	public void viewDidLoad() {
		TitleBar titleLayout = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		// The title text is read before super.viewDidLoad() and reapplied afterwards.
		String title = titleLayout.getTitleTextView().getText().toString();

		this.titleState = 2;
		this.leftState = 1;

		super.viewDidLoad();

		this.setTitleSetting(this.titleState, title);
		this.setLeftButtonSetting(this.leftState);
	}
	
	private void setLeftButtonSetting(final int state) {
		if (state == 1) {

			_leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes this page.
					UserFeedbackViewService.this
							.getThisView().popSelf();
				}
			});
		}

	}

	private void setTitleSetting(final int state, final String str) {
		if (state == 2) {
			this._titleLabelText.setText(str);
		}
	}
	
	/**
	 * 查询绑定邮箱地址
	 * 
	 * @param notification
	 */
	public void findBindMail(final String notification) {
		// With no unexpired login the ticket stays "" and the lookup still runs.
		String authTicket = "";
	    	
    	if(LoginService.singleton().isCurrentLoginUserNotExpired())
    	{
    		authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
    	}
    	
    	final String authTicketTmp = authTicket;
    	
    	AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				
				try{
				
					// Step one fetches the user's info XML; an empty reply posts "" and skips the
					// fallback.
					String userInfoDataXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList("serviceType", "serviceMethod","authTicket"),
							ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.LoginService","getUserInfoData",authTicketTmp));
					if (userInfoDataXml != null && userInfoDataXml.length()>0) {
						// If the deserialized record has a non-empty email, that email is posted
						// and no second request is made.
						UserInfo userInfoData = (UserInfo) XmlDeserializer.stringToObject(userInfoDataXml, UserInfo.class);
						if (userInfoData.getEmail() != null && userInfoData.getEmail().length() != 0) {
							AppService.singleton().getDataService().postNotification(notification, userInfoData.getEmail());
						} else {
							// Fallback: asks for the mail address from the user's first bill
							// import and posts the reply as returned.
							String userMailXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
									ServiceSupportUtil.newList("serviceType", "serviceMethod","authTicket"),
									ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserBillService","getFirstBillImpUserMail",authTicketTmp));
							if (userMailXml != null && userMailXml.length() != 0) {
								AppService.singleton().getDataService().postNotification(notification, userMailXml);
							} else {
								AppService.singleton().getDataService().postNotification(notification, "");
							}
						}
					}else{
						AppService.singleton().getDataService().postNotification(notification, "");
					}
					
				}catch(Exception ex){
					// Any exception, including a failed parse, is logged and posted as "".
					SSLog.e(UserFeedbackViewService.class.getSimpleName(), "findBindMail", ex);
					AppService.singleton().getDataService().postNotification(notification, "");
				}
				
			}
		});
	}
	
	public void doConfirmData(final String opinion,final String email,final String notification){
		String authTicket = "";
    	
    	if(LoginService.singleton().isCurrentLoginUserNotExpired())
    	{
    		authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
    	}
    	
    	final String authTicketTmp = authTicket;
    	
    	AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				
				// returnCode stays null if the request throws. The notification below is posted in
				// every case, so observers get null on failure and the server's string otherwise.
				String returnCode = null;
				
				try{
				
					// opinion and email are passed to the server exactly as received.
					returnCode = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList("serviceType", "serviceMethod","authTicket","opinion","email"),
							ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserFeedbackService","sendUserFeedbackMail",authTicketTmp,opinion,email));
					
				}catch(Exception ex){
					SSLog.e(UserFeedbackViewService.class.getSimpleName(),
							"doConfirmData", ex);
				}
				AppService.singleton().getDataService().postNotification(notification, returnCode);
			}
		});
	}
	
	

}
