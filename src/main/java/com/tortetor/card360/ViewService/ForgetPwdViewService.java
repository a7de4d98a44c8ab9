/*
 * Drives the forgot-password screen. viewDidLoad sets the title-bar and left-button states before
 * the parent loads, then fills the title from a localized text key and makes the left button pop
 * this view. getIndentifyCode and modifyPwd each run one web-service request on the shared query
 * queue: the first requests a verification code and the second submits the new password. Each
 * reports back by posting the response under the notification name its caller supplies, so the
 * caller must observe that name to get the result. A null or empty response is posted as an empty
 * string.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.umeng.analytics.MobclickAgent;

public class ForgetPwdViewService extends CommonViewService {
	
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
	}
	
	@Override
	public void viewDidLoad() {
		
		// ==========================固定属性设定开始==========================
		this.titleState = 2;		// 控制标题栏状态的属性
		this.leftState = 1;			// 控制导航栏的左边按钮状态属性
		// ==========================固定属性设定结束==========================
		
		// 调用父类的ViewDidLoad方法
		super.viewDidLoad();
		
		this.setTitleSetting(this.titleState);
		this.setLeftButtonSetting(this.leftState);

		// Records a Umeng analytics event each time the screen loads, tied to the hosting
		// activity.
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_forgetPwd_Show");
	}
	
	// 标题栏的设定
	private void setTitleSetting(int titleStatus) {
		// Only state 2 gets the localized title; any other value leaves the label untouched.
		if (titleStatus == 2) {
			this._titleLabelText.setText(AppService.singleton().getTextByKey("ForgetPwdView.title"));
		}
	}
	
	// 左延边按钮的设定
	private void setLeftButtonSetting(int btnStatus) {
		
		if (btnStatus == 1) {
			this._leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ForgetPwdViewService.this.popSelfView();
				}
				
			});
		}
	}
	
	/**
	 * Returns at once because the request runs on the background web-service queue; the caller
	 * learns the outcome only through the notification posted under its name.
	 */
	public void getIndentifyCode(final String loginId, final String phoneCode, final String notification) {
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			
			public void run() {
				
				DBDataUtil dbDataUtil = null;
				
				try {
					// A DB helper is opened for the duration of the task, and the finally block
					// closes it whether or not the request throws.
					dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
					
					String result = AppService.singleton().getDataService().getWebService().doGet(
						// URL
						"https://ws.app-service.example/appWS/cloudDataService.do",
						// Parameter Keys
						ServiceSupportUtil.newList("serviceType", "serviceMethod", "loginId", "phoneCode"),
						// Parameter Values
						ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.LoginService", "getForgetIndentifyCode", loginId, phoneCode)
					);
					
					// Null and empty replies are both posted as an empty string, so observers get
					// a non-null payload; a GET that yields null therefore posts "".
					if (result == null || result.length() == 0) {
						AppService.singleton().getDataService().postNotification(notification, "");
					}
					else {
						AppService.singleton().getDataService().postNotification(notification, result);
					}
				}
				catch (Exception e) {
					SSLog.e("UserRegisterViewService.registerUser", e.toString(), e);
				}
				finally {
					
					if (dbDataUtil != null) {
						dbDataUtil.close();
					}
				}
			}
		});
	}
	
	/**
	 * Sends the login id, phone code, verification code and new password as a POST to the
	 * forgetPwd service method, with the new password under the loginPwd key; the threading and
	 * notification rules match getIndentifyCode.
	 */
	public void modifyPwd(final String loginId, final String phoneCode, final String indentifyCode, final String modifyPwd, final String notificationName) {
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			
			public void run() {

				DBDataUtil dbDataUtil = null;
				
				try {
					dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();				
					
					String result = AppService.singleton().getDataService().getWebService().doPost(
						// URL
						"https://ws.app-service.example/appWS/cloudDataService.do",
						// Parameter Keys
						ServiceSupportUtil.newList("serviceType", "serviceMethod", "loginId", "phoneCode", "indentifyCode", "loginPwd"),
						// Parameter Values
						ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.LoginService", "forgetPwd", loginId, phoneCode, indentifyCode, modifyPwd)
					);
					
					if (result == null || result.length() == 0) {
						AppService.singleton().getDataService().postNotification(notificationName, "");
					}
					else {
						AppService.singleton().getDataService().postNotification(notificationName, result);
					}
				}
				catch (Exception e) {
					SSLog.e("UserRegisterViewService.registerUser", e.toString(), e);
				}
				finally {
					
					if (dbDataUtil != null) {
						dbDataUtil.close();
					}
				}
			}
		});
	}
	
	private void popSelfView() {
		
		this.getThisView().popSelf();
	}

}
