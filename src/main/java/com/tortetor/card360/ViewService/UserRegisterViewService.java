/*
 * Backs the user registration page. validLoginId checks a login id synchronously and returns the
 * service's raw response. registerUser runs on the shared web-service queue: it turns the returned
 * XML into a LoginUser, replaces the stored LoginUser rows with it, makes it the current login
 * user, and posts its return code under the page's notification name. Both methods append the same
 * fixed mail-domain suffix to the id the page passes. The actionName transition parameter, read in
 * viewDidLoad, decides whether the left button pops this view or shows a close icon and dismisses
 * it.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 用户注册View服务类<br>
 * 支持的Native方法如下：<br>
 * Native.validLoginId，验证登录Id（Native方法）<br>
 * Native.registerUser，注册用户（Native方法）<br>
 * JS.gotoBillImportView，转跳导入账单向导页View（JavaScript方法）<br>
 */
public class UserRegisterViewService extends CommonViewService {

	/**
	 * 动作指令名称
	 */
	private String _actionName;

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(getThisView().getActivity(),
				"F_userRegister_Show");
	}

	@Override
	public void viewDidLoad() {
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
		// Must be read before setLeftButtonSetting, which calls equals on it.
		_actionName = getThisView()
				.getTransitionParamByName("actionName");
		setTitleSetting(titleState);
		setLeftButtonSetting(leftState);
	}

	/**
	 * 验证登录Id（Native方法）<br>
	 * 
	 * @param loginId
	 *            登录Id
	 */
	@SuppressWarnings("unchecked")
	public String validLoginId(String loginId) {
		// Returned as is when the request throws, so the caller gets the empty string rather than
		// an exception.
		String result = "";
		// The page supplies only the local part of the id; registerUser appends the same suffix,
		// so validation and registration always send the same full id.
		String loginIdTmp = loginId + "@mail-host.example";
		try {
			List<String> paramNameList = ServiceSupportUtil.newList(
					"serviceType", "serviceMethod", "loginId");
			List<String> paramValueList = ServiceSupportUtil
					.newList(
							"com.TorteTor.CreditCardMate.ws.service.LoginService",
							"validLoginId", loginIdTmp);
			// Runs on the caller's thread and blocks it until the web service answers, unlike
			// registerUser, which queues its work.
			result = AppService
					.singleton()
					.getDataService()
					.getWebService()
					.doGet("https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
							paramNameList, paramValueList);
		} catch (Exception e) {
			SSLog.e("UserRegisterViewService.validLoginId", e.toString(), e);
		}
		return result;
	}

	/**
	 * 注册用户（Native方法）<br>
	 * 
	 * @param loginId
	 *            登录Id
	 * @param loginPwd
	 *            登录密码
	 * @param cityCd
	 *            城市代码
	 * @param cityName
	 *            城市名称
	 * @param notificationName
	 *            通知名称
	 */
	public void registerUser(String loginId, String loginPwd, String cityCd,
			String cityName, String notificationName) {
		final String basePrefixName = "https://ws.service-host.example/creditCardMateWS";
		final String basePostfixName = "cloudDataService.do";
		final String url = basePrefixName + "/" + basePostfixName;

		// 获取推送通知Token
		String pushNotiToken = AppService.singleton().getDeviceToken();

		// 获取UUID
		String uuid = AppService.singleton().getUUID();

		final String loginIdTmp = loginId + "@mail-host.example";

		// 另起线程查询来自网络
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						// Declared outside the try so the finally block can close it whether the
						// request, parsing or database step fails.
						DBDataUtil dbDataUtil = null;
						try {
							dbDataUtil = AppService.singleton().getDataService()
									.getDbManager().createNewDBDataUtil();

							List<String> paramNameList = ServiceSupportUtil
									.newList("serviceType", "serviceMethod",
											"loginId", "loginPwd", "uuid",
											"cityCd", "cityName",
											"pushNotiToken");
							List<String> paramValueList = ServiceSupportUtil
									.newList(
											"com.TorteTor.CreditCardMate.ws.service.LoginService",
											"registerUserForV109",
											loginIdTmp, loginPwd,
											uuid, cityCd, cityName,
											pushNotiToken);
							
							String userXml = AppService.singleton()
									.getDataService().getWebService()
									.doPost(url, paramNameList, paramValueList);
							
							LoginUser result = null;
							// A null or empty response skips the database and login-user update
							// and leaves result null, so the page receives an empty string.
							if (userXml != null && userXml.length() != 0) {
								result = (LoginUser) XmlDeserializer.stringToObject(userXml, LoginUser.class);
								// 重新生成当前的登录用户
								dbDataUtil.deleteAllData("LoginUser");
								dbDataUtil.insertOrUpdateDataByPK("LoginUser", result);

								// 给用户服务类设置当前登录用户实例
								LoginService.singleton().setCurrentLoginUser(result);
							}

							// Posted only after the store and the login-user update; the payload
							// is the user's return code, not the XML, and an exception means the
							// page gets no notification.
							AppService.singleton().getDataService()
									.postNotification(notificationName, result == null ? "" : result.getReturnCode());
						} catch (Exception e) {
							SSLog.e("UserRegisterViewService.registerUser",
									e.toString(), e);
						} finally {
							if (dbDataUtil != null) {
								dbDataUtil.close();
							}
						}
					}
				});
	}

	/**
	 * 转跳导入账单向导页View（JavaScript方法）<br>
	 */
	public void gotoBillImportView() {
		// Building and pushing the new controller is moved onto the activity's UI thread, whatever
		// thread this method is called on.
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController billImportViewController = new CommonWebViewController(
						BillImportViewService.class.getSimpleName());
				billImportViewController.setTitle(AppService.singleton()
						.getTextByKey("BillImport.title"));
				billImportViewController.setLocalPage("billImport.html");
				billImportViewController.setTransitionParam("1", "state");
				((CommonWebViewController) getThisView())
						.pushPageView(billImportViewController, true);
			}
		});
	}

	/**
	 * 设置标题样式
	 * 
	 * @param state
	 */
	private void setTitleSetting(int state) {
		// Unlike the phone-code view, this title always comes from the localized text table, not
		// from the existing title bar.
		if (state == 2) {
			_titleLabelText.setText(AppService.singleton().getTextByKey(
					"UserRegisterView.title"));
		}
	}

	/**
	 * 设置左边按钮样式
	 * 
	 * @param state
	 */
	private void setLeftButtonSetting(int state) {
		if (state == 1) {
			// An actionName of "push" makes the button pop this view; any other value swaps in the
			// close icon and dismisses the view instead.
			if (_actionName.equals("push")) {
				_leftBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getThisView().popSelf();
					}
				});
			} else {
				this.initLeftBtnForDrawable(_leftBtn,
						R.drawable.btn_close_2x);
				_leftBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CommonWebViewController) getThisView()).dismissSelf(true);
					}
				});
			}
		}
	}
}
