/*
 * Backs the password-change web page. viewDidLoad reapplies the title taken from the title bar and
 * makes the left button pop the view, and viewDidAppear logs an analytics event. modifyPwd sends
 * the old and new passwords, with the current auth ticket, to the cloud data service on the
 * web-service queue. The caller learns the result only through the notification named in the call,
 * which carries the server's response text or an empty string.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class ModifyPwdViewService extends CommonViewService
{

	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_modifyPwd_Show");
	}

	@Override
	public void viewDidLoad()
	{
		CommonWebViewController webview = (CommonWebViewController) this.getThisView();
		TitleBar titleBarLayout = webview.getTitleBarLayout();

		// The title is read before super.viewDidLoad() and reapplied after it by setTitleSetting,
		// and 2 is the only state that setter acts on.
		String title = titleBarLayout.getTitleTextView().getText().toString();
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
		this.setTitleSetting(titleState, title);
		this.setLeftButtonSetting(leftState);

	}

	public void modifyPwd(final String originalPwd,final String modifyPwd,final String notificationName){
		// An expired or absent login leaves the ticket empty, and the request is still sent with
		// it.
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}

		final String authTicket = authTicketTmp;

		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

			@Override
			public void run() {
				try {
					String returnValue = AppService.singleton().getDataService().getWebService().doPost("https://api.cardservice.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
									"serviceType",
									"serviceMethod",
									"authTicket",
									"originalPwd",
									"loginPwd"
									),
									ServiceSupportUtil.newList(
											"com.TorteTor.CreditCardMate.ws.service.LoginService",
											"modifyPwd",
											authTicket,
											originalPwd,
											modifyPwd
											)
											);
					if(returnValue == null || returnValue.length() == 0){
						AppService.singleton().getDataService().postNotification(notificationName, "");
					}else{
						AppService.singleton().getDataService().postNotification(notificationName, returnValue);
					}
				} catch (Exception e) {
					// On any exception the failure is only logged and no notification is posted,
					// so a listener waiting on notificationName gets no reply.
					SSLog.e("ModifyPwdViewService.modifyPwd", e.toString(), e);
				}
			}

		});
	}


	public void popSelfView(){
		this.getThisView().popSelf();
	}

	private void setLeftButtonSetting(int state){
		if (state == 1){
			_leftBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	private void setTitleSetting(int state,String title){
		if (state == 2){
			_titleLabelText.setText(title);
		}
	}
}
