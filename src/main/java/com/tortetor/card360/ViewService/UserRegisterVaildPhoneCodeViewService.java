/*
 * Backs the page that verifies the user's phone number during registration. Each public lookup or
 * submit method reads the current login user's auth ticket on the calling thread, then queues a
 * web-service call on the shared query queue. It reports back by posting a notification under the
 * name the page supplied: an empty string when the service returns nothing, otherwise the raw
 * response text. viewDidLoad keeps the title the title bar already shows and makes the left button
 * pop this view. A submit that the service answers with "0" also posts a PhoneNumBind notification
 * carrying the new number.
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

import java.util.List;

/**
 * 用户注册验证手机号码View服务类<br>
 * 支持的Native方法如下：<br>
 * Native.getUserPhoneCode，获取用户的手机号码（Native方法）<br>
 * Native.getNewIndentifyCode，获取新的手机验证码（Native方法）<br>
 * Native.submitIndentifyCode，提交手机验证码（Native方法）<br>
 * JS.popSelfView，回退View（JavaScript方法）<br>
 */
public class UserRegisterVaildPhoneCodeViewService extends CommonViewService {

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Logs an analytics event every time the view is shown, after the base class has handled
		// the appearance.
		MobclickAgent.onEvent(getThisView().getActivity(),
				"F_userRegisterValidPhoneCode_Show");
	}

	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController) getThisView())
				.getTitleBarLayout();
		// The title text is read before super.viewDidLoad runs, so the title already on the
		// controller is captured here and written back afterwards by setTitleSetting.
		String title = titleBar.getTitleTextView().getText().toString();

		// These are set before super.viewDidLoad so the base class sees them; 2 and 1 are the
		// values that select the active branches in setTitleSetting and setLeftButtonSetting
		// below.
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
		setTitleSetting(titleState, title);
		setLeftButtonSetting(leftState);
	}

	/**
	 * 获取用户的手机号码（Native方法）<br>
	 * 
	 * @param notificationName
	 *            通知名称
	 */
	public void getUserPhoneCode(final String notificationName) {
		// 获取授权Ticket
		String authTicket = "";
		// With no unexpired login user the ticket stays empty, and the request is still sent with
		// it.
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser()
					.getAuthTicket();
		}
		// Copied to a final local so the anonymous Runnable can capture it; the ticket is fixed
		// when this method is called, not when the queued task runs.
		final String authTicketTmp = authTicket;

		// 另起线程查询来自网络
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						try {
							// Names and values are paired by position, so a parameter added to one
							// list must go at the same index in the other.
							List<String> paramNameList = ServiceSupportUtil.newList(
									"serviceType", "serviceMethod", "authTicket");
							List<String> paramValueList = ServiceSupportUtil
									.newList(
											"com.TorteTor.CreditCardMate.ws.service.LoginService",
											"getUserPhoneCode", authTicketTmp);
							String result = AppService
									.singleton()
									.getDataService()
									.getWebService()
									.doGet("https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
											paramNameList, paramValueList);
							// Null and empty responses both become an empty-string notification;
							// if the request throws, the exception is only logged and the page
							// gets no notification at all.
							if (result == null || result.length() == 0) {
								AppService.singleton().getDataService()
										.postNotification(notificationName, "");
							} else {
								AppService.singleton().getDataService()
										.postNotification(notificationName, result);
							}
						} catch (Exception e) {
							SSLog.e("UserRegisterVaildPhoneCodeViewService.getUserPhoneCode",
									e.toString(), e);
						}
					}
				});
	}

	/**
	 * 获取新的手机验证码（Native方法）<br>
	 * 
	 * @param phoneCode
	 *            手机号码
	 * @param notification
	 *            通知名称
	 */
	public void getNewIndentifyCode(final String phoneCode,
			final String notification) {
		// 获取授权Ticket
		String authTicket = "";
		// Read on the calling thread exactly as in getUserPhoneCode, so an expired login sends an
		// empty ticket.
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser()
					.getAuthTicket();
		}
		final String authTicketTmp = authTicket;
		
		// 另起线程查询来自网络
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						try {
							// Same request shape as getUserPhoneCode, with the page's phoneCode
							// added as a fourth parameter.
							List<String> paramNameList = ServiceSupportUtil
									.newList("serviceType", "serviceMethod",
											"authTicket", "phoneCode");
							List<String> paramValueList = ServiceSupportUtil
									.newList(
											"com.TorteTor.CreditCardMate.ws.service.LoginService",
											"getNewIndentifyCode",
											authTicketTmp, phoneCode);
							String result = AppService
									.singleton()
									.getDataService()
									.getWebService()
									.doGet(
											"https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
											paramNameList, paramValueList);
							if (result == null || result.length() == 0) {
								AppService.singleton().getDataService()
										.postNotification(notification, "");
							} else {
								AppService.singleton().getDataService()
										.postNotification(notification, result);
							}
						} catch (Exception e) {
							SSLog.e(
									"UserRegisterVaildPhoneCodeViewService.getNewIndentifyCode",
									e.toString(), e);
						}
					}
				});
	}

	/**
	 * 提交手机验证码（Native方法）<br>
	 * 
	 * @param newPhoneCode
	 *            新的手机号码
	 * @param newIndentifyCode
	 *            新的手机验证码
	 * @param loginPwd
	 *            登录密码
	 * @param utcTime
	 *            UTC时间戳
	 * @param notification
	 *            通知名称
	 */
	@SuppressWarnings("unchecked")
	public void submitIndentifyCode(final String newPhoneCode,
			final String newIndentifyCode, final String loginPwd,
			final long utcTime, final String notification) {
		// 获取授权Ticket
		String authTicket = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser()
					.getAuthTicket();
		}
		final String authTicketTmp = authTicket;

		// 获取当前登录用户的登录Id
		String loginId = "";
		// Read under the same expiry check as the ticket, so loginId and ticket are either both
		// filled or both empty.
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			loginId = LoginService.singleton().getCurrentLoginUser().getLoginId();
		}
		final String loginIdTmp = loginId;

		// 另起线程查询来自网络
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						try {
							List<String> paramNameList = ServiceSupportUtil
									.newList("serviceType", "serviceMethod",
											"authTicket", "newPhoneCode",
											"newIndentifyCode", "loginPwd",
											"loginId", "utcTime");
							// utcTime is sent as its decimal text, so a value of 42 goes out as
							// "42"; the value order must match the eight names above.
							List<String> paramValueList = ServiceSupportUtil
									.newList(
											"com.TorteTor.CreditCardMate.ws.service.LoginService",
											"submitIndentifyCode",
											authTicketTmp, newPhoneCode,
											newIndentifyCode, loginPwd, loginIdTmp, String.valueOf(utcTime));
							// Sent with doPost rather than the doGet used by the two lookups; the
							// login password is among the posted parameters.
							String result = AppService
									.singleton()
									.getDataService()
									.getWebService()
									.doPost(
											"https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
											paramNameList, paramValueList);
							if (result == null || result.length() == 0) {
								AppService.singleton().getDataService()
										.postNotification(notification, "");
							} else {
								AppService.singleton().getDataService()
										.postNotification(notification, result);

								//如果成功,则发送消息,记录手机绑定
								if ("0".equals(result)) {
									AppService.singleton().getDataService().postNotification("PhoneNumBind", newPhoneCode);
								}
							}
						} catch (Exception e) {
							SSLog.e(
									"UserRegisterVaildPhoneCodeViewService.submitIndentifyCode",
									e.toString(), e);
						}
					}
				});
	}

	/**
	 * 回退View（JavaScript方法）<br>
	 */
	public void popSelfView() {
		// Performs the same pop as the left button wired in setLeftButtonSetting, so the page
		// script can trigger it too.
		getThisView().popSelf();
	}

	/**
	 * 设置左边按钮样式
	 * 
	 * @param state
	 */
	private void setLeftButtonSetting(int state) {
		// Only state 1 installs a listener; any other value leaves the button as the base class
		// set it up.
		if (state == 1) {
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}

	/**
	 * 设置标题样式
	 * 
	 * @param state
	 * @param title
	 */
	private void setTitleSetting(int state, String title) {
		// For state 2 the title captured in viewDidLoad is written into the base class label;
		// other states leave the label unchanged.
		if (state == 2) {
			_titleLabelText.setText(title);
		}
	}
}
