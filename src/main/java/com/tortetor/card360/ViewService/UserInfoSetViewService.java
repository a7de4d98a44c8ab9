/*
 * Backs the user-info settings web page. On load it gives the title bar a text title, a back
 * button that pops the page and a save button that calls the page's navSaveBtnClick script, and it
 * registers a local broadcast receiver for city selection. The page calls the public methods,
 * which either push another page on the UI thread or run a web-service GET on the shared query
 * queue and answer through postNotification under a notification name the caller supplies. A city
 * chosen on the pushed filter page comes back as a broadcast and is forwarded to the page's
 * afterCitySelectedFunc script. viewDidUnload unregisters the receiver that viewDidLoad creates,
 * so the two must be paired.
 */
package com.tortetor.card360.ViewService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;

public class UserInfoSetViewService extends CommonViewService {
	//城市选择完成的广播接收器
	private UserInfoSetReceiver _broadcastReceiver = null;
	
	/**
	 * Reacts only to the city-selection-finished action, the single action added to the filter in
	 * viewDidLoad.
	 */
	private class UserInfoSetReceiver extends BroadcastReceiver {
        @Override
          public void onReceive(Context context, Intent intent) {
        	if(intent.getAction().equals("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT")) {
        		// The wrapped result is read as "code,name"; for example "101,North" splits into
        		// cityCd "101" and cityName "North", and anything after a second comma is dropped.
        		String[] rtValueArr = ((String) CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result")).split(",");
        		String cityCd = rtValueArr[0];
        		String cityName = rtValueArr[1];
        		filterCityDidFinishSelect(cityCd, cityName);
        	}
          }
    }
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Records an analytics event every time the page becomes visible, not only on the first
		// load.
		MobclickAgent.onEvent(getThisView().getActivity(), "F_userInfoSet_Show");
	}
	
	@Override
	public void viewDidLoad() {
		// The title text already on the bar is read first and written back through setTitleSetting
		// after super.viewDidLoad has run.
		TitleBar titleBar = ((CommonWebViewController)getThisView()).getTitleBarLayout();
		String titleStr = titleBar.getTitleTextView().getText().toString();
		//标题设置(0, 不显示, 1:图片标题, 2:文字标题)
		titleState = 2;
		//左按钮设置(0, 不显示, 1:返回按钮) 
		leftState = 1;
		//右按钮设置(0, 不显示, 1:保存按钮)
		rightState = 1;
		
		super.viewDidLoad();
		setTitleSetting(titleState, titleStr);
		setLeftButtonSetting(leftState);
		setRightButtonSetting(rightState);
		
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process, which is
		// where the filter-city page sends its result.
		IntentFilter broadcastReceiverFilter = new IntentFilter();
		broadcastReceiverFilter.addAction("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT");
		
		_broadcastReceiver = new UserInfoSetReceiver();
        LocalBroadcastManager.getInstance(getThisView().getActivity()).registerReceiver(_broadcastReceiver, broadcastReceiverFilter);
	}
	
	@Override
	public void viewDidUnload() {
		// Must follow viewDidLoad; leaving the receiver registered would keep forwarding city
		// results to a page that is gone.
		LocalBroadcastManager.getInstance(getThisView().getActivity()).unregisterReceiver(_broadcastReceiver);
	}
	
	/**
	 * 用户信息设置
	 * @param userName 用户名
	 * @param gender 性别
	 * @param email 邮箱地址
	 * @param address 地址
	 * @param cityCd 城市代码
	 * @param cityName 城市名称
	 * @param birthday 出生日期
	 * @param sinaWeiBoAccount 新浪微博账号(未使用)
	 * @param weiXinAccount 微信账号(未使用)
	 * @param notificationName 通知的名称
	 */
	public void setUserInfo(final String userName, final String gender, final String email, final String address, final String cityCd, final String cityName, final String birthday, final String sinaWeiBoAccount, final String weiXinAccount, final String notificationName) {
		// With no login or an expired one, an empty ticket is sent and the request still runs.
		String authTicket = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicketTmp = authTicket;
		// The request runs on the shared query queue rather than the calling thread, so the caller
		// learns the outcome only from the notification.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String rtValue = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.service.example/creditCardMateWS/cloudDataService.do", 
							ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "authTicket", "gender", "userName", "cityCd", "cityName", "birthday", "address", "email" }), 
							ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.LoginService", "updateUserInfo", authTicketTmp, gender, userName, cityCd, cityName, birthday, address, email }));
					// Any non-empty reply is posted unchanged under notificationName; a reply of
					// "0" counts as success and also posts UserInfoUpdated with an empty payload.
					if(rtValue != null && rtValue.length() != 0) {
						AppService.singleton().getDataService().postNotification(notificationName, rtValue);
						
						//更新成功时
						if("0".equals(rtValue)) {
							//同步用户信息
							AppService.singleton().getDataService().postNotification("UserInfoUpdated", "");
						}
					} else {
						// A null or empty reply is posted as an empty string, so listeners get a
						// notification unless the request throws.
						AppService.singleton().getDataService().postNotification(notificationName, "");
					}
				} catch (Exception e) {
					// On an exception only a log entry is written and no notification is posted,
					// so a page waiting on notificationName gets no reply.
					SSLog.e("UserInfoSetViewService.setUserInfo", e.toString(), e);
				}
			}
		});
		
	}
	
	/**
	 * 取得用户信息
	 */
	public void searchUserInfo(final String notificationName) {
		// Same ticket, queue and notification pattern as setUserInfo, but it calls getUserInfoData
		// with only the ticket and posts no follow-up notification.
		String authTicket = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicketTmp = authTicket;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String rtValue = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.service.example/creditCardMateWS/cloudDataService.do", 
							ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "authTicket" }), 
							ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.LoginService", "getUserInfoData", authTicketTmp }));
					if(rtValue != null && rtValue.length() != 0) {
						AppService.singleton().getDataService().postNotification(notificationName, rtValue);
					} else {
						AppService.singleton().getDataService().postNotification(notificationName, "");
					}
				} catch (Exception e) {
					SSLog.e("UserInfoSetViewService.searchUserInfo", e.toString(), e);
				}
			}
		});
		
	}
	
	/**
	 * 通过登录ID取得绑定的手机号
	 */
	public void getUserPhoneCode(final String notificationName) {
		// Same pattern as searchUserInfo, calling the getUserPhoneCode service method with only
		// the ticket.
		String authTicket = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicketTmp = authTicket;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String rtValue = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.service.example/creditCardMateWS/cloudDataService.do", 
							ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "authTicket" }), 
							ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.LoginService", "getUserPhoneCode", authTicketTmp }));
					if(rtValue != null && rtValue.length() != 0) {
						AppService.singleton().getDataService().postNotification(notificationName, rtValue);
					} else {
						AppService.singleton().getDataService().postNotification(notificationName, "");
					}
				} catch (Exception e) {
					SSLog.e("UserInfoSetViewService.getUserPhoneCode", e.toString(), e);
				}
			}
		});
		
	}
	
	/**
	 * 绑定新浪微博账号
	 */
	public void gotoSinaWeiboView() {
		//查看是否已经授权(结果未使用)
		OauthHelper.isAuthenticated(getThisView().getActivity(), SHARE_MEDIA.SINA);
		
		// The chain runs on the UI thread: authorize with the Sina platform, then fetch the user's
		// linked accounts, then submit the first account's user name to the server on the query
		// queue.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//调用友盟微博授权验证
				final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
				
				mController.doOauthVerify(getThisView().getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
					
					@Override
					public void onStart(SHARE_MEDIA platform) {
						SSLog.d("UserInfoSetViewService", "Sina Auth start");
					}
					
					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						SSLog.d("UserInfoSetViewService", "Sina Auth error");
					}
					
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// The uid is only logged; the value sent to the server is the nickname
						// fetched next.
						final String userNumber = value.getString("uid");
						SSLog.d("UserInfoSetViewService", "Sina Auth complete. uid:" + userNumber);
						
						//调用友盟用户信息取得模块
						mController.getUserInfo(getThisView().getActivity(), new SocializeListeners.FetchUserListener() {
							@Override
							public void onStart() {
								
							}
							@Override
							public void onComplete(int status, SocializeUser user) {
								// Only the first linked account is used; with no user, no accounts
								// or a null user name nothing is submitted and no notification is
								// posted.
								if(user != null && user.mAccounts != null && user.mAccounts.size() > 0) {
									SnsAccount sa = user.mAccounts.get(0);
									final String nickName = sa.getUserName();
									if(nickName != null) {
										AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
											@Override
											public void run() {
												String authTicket = "";
												// The ticket is read when the submit runs, not when
												// the bind started, and the null check covers the
												// case of no current user.
												if(LoginService.singleton().getCurrentLoginUser() != null && LoginService.singleton().isCurrentLoginUserNotExpired()) {
													authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
												}
												// The nickname fills both weiboAccount and
												// weiboNickName.
												String rtValue = AppService.singleton().getDataService().getWebService().doGet(
														"https://ws.service.example/creditCardMateWS/cloudDataService.do", 
														ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "authTicket", "weiboAccount", "weiboNickName" }), 
														ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.LoginService", "submitWeiboInfo", authTicket, nickName, nickName }));
												// Only a reply of "0" posts WeiboBind with the
												// nickname; every other reply is silent.
												if(rtValue != null && "0".equals(rtValue)) {
													//通知微博绑定完成
													AppService.singleton().getDataService().postNotification("WeiboBind", nickName);
												}
											}
										});
									}
								}
							}
						});
					}
					
					@Override
					public void onCancel(SHARE_MEDIA platform) {
						SSLog.d("UserInfoSetViewService", "Sina Auth cancel");
					}
				});
			}
		});
	}
	
	public void didFinishGetUMSocialDataInViewController() {
		
	}
	
	/**
	 * 跳转手机号码绑定画面
	 */
	public void gotoBindPhoneCodeView() {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each navigation builds a new controller named after the target view-service
				// class, with a localized title and a bundled HTML page, and pushes it from the UI
				// thread.
				CommonWebViewController vc = new CommonWebViewController(UserRegisterVaildPhoneCodeViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserRegisterValidPhoneCode.title"));
				vc.setLocalPage("userRegisterValidPhoneCode.html");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * 跳转密码修改画面
	 */
	public void gotoModifyPwdView() {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(ModifyPwdViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("ModifyPwd.title"));
				vc.setLocalPage("modifyPwd.html");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * 跳转城市过滤查询画面
	 */
	public void gotoFilterCityView(final String cityCode, final String cityName) {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The title joins the localized FilterCity.title and the current city name with a
				// hyphen; for example a title "City" and name "North" give "City-North".
				String title = ObjCStringFormat.stringWithFormat("%@-%@", AppService.singleton().getTextByKey("FilterCity.title"), cityName);
				CommonWebViewController vc = new CommonWebViewController(FilterCityViewService.class.getSimpleName());
				vc.setTitle(title);
				vc.setLocalPage("filterCity.html");
				// The current city code travels to the filter page as cityCd, together with
				// allDispFlag set to "0".
				vc.setTransitionParam(cityCode, "cityCd");
				vc.setTransitionParam("0", "allDispFlag");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	/**
	 * 城市选择完成后，回调JS函数afterCitySelectedFunc(cityCd, cityName)
	 */
	public void filterCityDidFinishSelect(String cityCd, String cityName) {
		// Called from the receiver after a selection broadcast; code and name become the script's
		// two arguments in that order.
		getThisView().callJavaScript("afterCitySelectedFunc", ServiceSupportUtil.newList(new String[] {cityCd, cityName}));
	}
	
	/**
	 * 保存按钮被点击后，原生回调JS函数navSaveBtnClick()
	 */
	public void navSaveBtnClick() {
		// The native save button holds no save logic of its own; what gets saved is decided by the
		// page's navSaveBtnClick script.
		getThisView().callJavaScript("navSaveBtnClick", null);
	}
	
	/**
	 * 关闭当前画面
	 */
	public void popSelfView() {
		getThisView().popSelf();
	}
	
	/**
	 * 设置画面的右按钮。
	 * @param state 0:不显示;1:保存按钮
	 */
	private void setRightButtonSetting(int state) {
		if(state == 1) {
			// Only state 1 configures the button; any other value leaves _rightBtn untouched.
			initRightBtnForDrawable(_rightBtn, R.drawable.btn_save_2x);
			
			_rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navSaveBtnClick();
				}
			});
		}
	}
	
	/**
	 * 设置画面的左按钮。
	 * @param state 0:不显示;1:返回按钮
	 */
	private void setLeftButtonSetting(int state) {
		if(state == 1) {
			// Only state 1 attaches the pop-on-click listener; any other value leaves _leftBtn
			// untouched.
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	/**
	 * 设置画面的标题。
	 * @param state 0:不显示;1:图片标题;2:文字标题
	 */
	private void setTitleSetting(int state, String titleStr) {
		if(state == 2) {
			// Only state 2 writes the text; state 1, the image title, has no handling here.
			_titleLabelText.setText(titleStr);
		}
	}
}
