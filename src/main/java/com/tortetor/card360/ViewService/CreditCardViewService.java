/*
 * Drives the credit-card home page. The page's JavaScript calls these public methods, and each one
 * answers in one of two ways: it pushes or presents another page controller on the UI thread, or
 * it posts a named notification that carries data back to the page. The lifecycle hooks set the
 * title and right button from the login state and listen for login/logout broadcasts. They also
 * ask the page whether its form data has an error, and the page's reply arrives in
 * showUIByFormHasErrorFlag, which decides whether to refresh the title, clear the bills or
 * download them again. Web calls run on the data service's web queue and SQLite reads on its
 * local-DB queue, so results go back through postNotification rather than return values. Two
 * fields carry the last seen login state from one pass to the next, so that changes can be
 * detected.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CommonView.LotteryWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.HandyAlbumViewController;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.DB.AppShortcutSetting;
import com.tortetor.card360.data.DB.UserAppShortcut;
import com.tortetor.card360.data.DB.UserBillImpInfo;
import com.tortetor.card360.data.DB.UserBillInfo;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.data.DB.UserUsageInfo;
import com.tortetor.card360.data.View.UserBillInfoData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.AppShortcutService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SaveAppInfoService;
import com.tortetor.card360.service.SyncDataService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.datacore.SqliteUtilException;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds on CommonViewService and uses its inherited title-bar widgets (_titleLabelText,
 * _rightBtn, _rightTextView, _leftBtn), its state fields (tabBarHidden, titleState, rightState)
 * and getThisView(), which is cast to CommonWebViewController wherever navigation or alerts are
 * needed.
 */
public class CreditCardViewService extends CommonViewService {

	/**
	 * Login status recorded on the previous showUIByFormHasErrorFlag pass. It starts false, and
	 * each pass compares it with the current status to decide whether the title must change and
	 * the bills must be cleared.
	 */
	private boolean _lastLoginStatusOnViewAppear;
	
	/**
	 * Created and registered in viewDidLoad and unregistered in viewDidUnload. Both calls must see
	 * the same instance, so it is not replaced anywhere else.
	 */
	private CreditCardBroadcastReceiver _broadcastReceiver = null;
	
	/**
	 * User id recorded by the last showUIByFormHasErrorFlag pass that had a current user. While it
	 * is null, every pass is handled as a first pass and always refreshes the title.
	 */
	private String _lastLoginUserId = null;
	
	/**
	 * Runs each time the page becomes visible. It shows the tab bar, asks the page to re-check its
	 * form, recomputes the right button, asks the page for its login or test id and records an
	 * analytics event.
	 */
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		try {
			// tabBarHidden must be cleared before setTabBarVisible so that the base class shows
			// the bar rather than hiding it.
			tabBarHidden = false;
			setTabBarVisible();	
			
			// Only asks the page's JavaScript to check itself. The actual title and bill updates
			// happen later, when the page replies through showUIByFormHasErrorFlag.
			checkUIForLoginStatus();
			
			// A rightState of 0 is left as it is. Otherwise the state is recomputed: 1 when the
			// current user is logged in and not expired, 2 otherwise. For example, a session that
			// expires while the page is hidden turns state 1 into 2, and the button switches to
			// the login text.
			if (rightState != 0)
			{
				boolean currentLoginStatus = LoginService.singleton().isCurrentLoginUserNotExpired();
				if (currentLoginStatus) {
					rightState = 1;
				}
				else {
					rightState = 2;
				}
				setRightButtonSetting(rightState);
			}

		}
		catch (Exception e) {
			// Failures are only logged, so the JavaScript call and the analytics event below still
			// run.
			SSLog.e("CreditCardViewService.viewDidAppear", e.toString(), e);
		}
		
		// 获取已登陆或测试用户的登陆Id 或 TestId
		getThisView().callJavaScript("getCurrentLoginIdOrTestId", null);
		
		// The analytics event fires on every appearance, not only the first one.
		MobclickAgent.onEvent(getThisView().getActivity(), "F_creditCard_Show");
	}

	/**
	 * The login status is read before super.viewDidLoad() so that tabBarHidden, titleState and
	 * rightState are set before the base class runs. titleState 2 is the only state that
	 * setTitleSetting acts on, so the plain title is written to the label right after.
	 */
	@Override
	public void viewDidLoad() {
		boolean currentLoginStatus = LoginService.singleton().isCurrentLoginUserNotExpired();
		tabBarHidden = false;
		titleState = 2;
		if (currentLoginStatus) {
			rightState = 1;
		}
		else {
			rightState = 2;
		}
		
		super.viewDidLoad();
		
		// 设置标题
		setTitleSetting(titleState, AppService.singleton().getTextByKey(
				"creditCard.title"));
		
		// 设置右按钮
		setRightButtonSetting(rightState);
		
		// Listens only for the login/logout-finished action. onReceive checks the same action
		// string again before acting.
		IntentFilter localBroadcastIntentFilter = new IntentFilter();
		localBroadcastIntentFilter.addAction("LOGIN_SERVICE_NOTIFICATION_LOGIN_LOGOUT_FINISHED");
		_broadcastReceiver = new CreditCardBroadcastReceiver();
		LocalBroadcastManager.getInstance(
				getThisView().getActivity()).registerReceiver(
				_broadcastReceiver, localBroadcastIntentFilter);
		
		// Starts an update check with automatic popups turned off, so the listener below decides
		// what to show.
		UmengUpdateAgent.update(getThisView().getActivity());
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				// Status 0 records update status "1" and stores the update info in AppService,
				// then opens the About Us update dialog on this view. Any other status records
				// "0".
				if (updateStatus == 0) { // has update
					AppService.singleton().setUpdateStatus("1");
					AppService.singleton().setUpdateInfo(updateInfo);
					AboutUsViewService.showDialogAlert((CommonWebViewController) getThisView());
				}
				else {
					AppService.singleton().setUpdateStatus("0");
				}
			}
		});
	}

	/**
	 * Unregisters the receiver from viewDidLoad. It relies on viewDidLoad having run first,
	 * because _broadcastReceiver is null until then.
	 */
	@Override
	public void viewDidUnload() {
		LocalBroadcastManager.getInstance(
				getThisView().getActivity()).unregisterReceiver(
				_broadcastReceiver);
	}
	/**
	 * Reacts to the login/logout-finished broadcast by re-running the same form check that
	 * viewDidAppear starts, so the title and bills follow a login made on another page.
	 */
	private class CreditCardBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals(
					"LOGIN_SERVICE_NOTIFICATION_LOGIN_LOGOUT_FINISHED")) {
				// The check calls into the web view, so it is posted to the activity's UI thread,
				// and any exception it throws is logged there.
				getThisView().getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							checkUIForLoginStatus();
						}
						catch (Exception e) {
							SSLog.e("CreditCardViewService.CreditCardBroadcastReceiver.onReceive", e.toString(), e);
						}
					}
				});
			}
		}
	}

	/**
	 * Declared to throw SqliteUtilException but only calls a JavaScript function. The page's
	 * answer is handled by showUIByFormHasErrorFlag, which takes the flag as its argument.
	 */
	public void checkUIForLoginStatus() throws SqliteUtilException {
		
		// JS检查服务器上的Web页面数据是否有错
		getThisView().callJavaScript("checkFromHasErrorFlag", null);
	}
	
	/**
	 * All work runs on the UI thread. Flag "1" first triggers a silent ticket login and a
	 * JavaScript form refresh. The method then compares the current login state with the two
	 * fields to set three decisions (refresh title, clear bills, refresh bills), updates the right
	 * button, rebuilds the title if needed and, only when the flag is not "1", clears or reloads
	 * the bill list.
	 */
	public void showUIByFormHasErrorFlag(final String formHasErrorFlag) {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// 如果返回的Flag是1，说明有错，需要再静默登陆，然后刷新FORM页面
				if ("1".equals(formHasErrorFlag)) {
					// 登陆
					try {
						LoginService.singleton().loginByTicketForNoNotification();
					}
					catch (Exception e) {
						SSLog.e("showUIByFormHasErrorFlag", e.toString(), e);
					}
					// 当Web页面数据有错时，刷新Web页面数据
					getThisView().callJavaScript("doRefreshFormWhenError", null);
				}
				
				// 登陆状态是否已经发生变化
				boolean currentLoginStatus = LoginService.singleton()
						.isCurrentLoginUserNotExpired();
				// The three decisions start false and are set only by the branches below.
				boolean isNeedRefreshTitle = false;
				boolean isNeedClearBills = false;
				boolean isNeedRefreshBills = false;
				// First pass (no recorded user): the title is always refreshed, and the bills are
				// refreshed only if a current user with a user id exists. For example, a first
				// pass with user "u1" refreshes both and records "u1". With no current user, the
				// field stays null and the next pass is again treated as first.
				if (_lastLoginUserId == null) {
					isNeedRefreshTitle = true;
					if (LoginService.singleton().getCurrentLoginUser() != null
							&& LoginService.singleton().getCurrentLoginUser().getUserId() != null) {
						isNeedRefreshBills = true;
					}
					if (LoginService.singleton().getCurrentLoginUser() != null) {
						_lastLoginUserId = LoginService.singleton()
								.getCurrentLoginUser().getUserId();
					}
				}
				else {
					// A change in login status refreshes the title and clears the bills. Bills are
					// downloaded again only when the new status is logged in, so a true→false
					// change clears the list without reloading it.
					if (currentLoginStatus != _lastLoginStatusOnViewAppear) {
						isNeedRefreshTitle = true;
						isNeedClearBills = true;
						if (currentLoginStatus) {
							isNeedRefreshBills = true;
						}
					}
					// A different user id clears the bills and reloads them even when the login
					// status is unchanged. This branch dereferences getCurrentLoginUser()
					// directly, so it needs a current user object once _lastLoginUserId has been
					// set.
					if (!_lastLoginUserId.equals(LoginService.singleton()
							.getCurrentLoginUser().getUserId())) {
						_lastLoginUserId = LoginService.singleton()
								.getCurrentLoginUser().getUserId();
						isNeedClearBills = true;
						isNeedRefreshBills = true;
					}
				}
				// Stored only after both comparisons, so the next pass compares against this
				// pass's status.
				_lastLoginStatusOnViewAppear = currentLoginStatus;
				
				// Both branches first let the base class build the right button for the state,
				// then attach this class's handler: state 1 gets the favorite icon and state 2
				// gets the login text.
				if (currentLoginStatus)
				{
					// 用户已登陆且未过期
					rightState = 1;
					CreditCardViewService.super.addTitleRightBtn(rightState);
					setRightButtonSetting(rightState);
				}
				else
				{
					// 用户未登陆或已过期
					rightState = 2;
					CreditCardViewService.super.addTitleRightBtn(rightState);
					setRightButtonSetting(rightState);
				}
				
				// Logged in: the name shown is the stored user name, or the id part of the login
				// id when the name is missing or empty. Logged out: the plain title text is used.
				if (isNeedRefreshTitle) {
					if (currentLoginStatus) {
						// 从DB中查找用户的信息
						UserInfo userInfo = null;
						try {
							userInfo = LoginService.singleton()
									.findUserInfoByUserId(LoginService.singleton()
											.getCurrentLoginUser().getUserId());
						}
						catch (Exception e) {
							SSLog.e("showUIByFormHasErrorFlag", e.toString(), e);
						}
						String userNameDisp;
						// The user-info lookup can fail and leave userInfo null. That case takes
						// the same fallback as a missing name.
						if (userInfo == null
								|| userInfo.getUserName() == null
								|| userInfo.getUserName().length() == 0) {
							userNameDisp = LoginService
									.getIdPartOfLoginId(LoginService
											.singleton().getCurrentLoginUser()
											.getLoginId());
						}
						else {
							userNameDisp = userInfo.getUserName();
						}
						// The welcome text holds a "%@" placeholder for the name. With a welcome
						// text of "Hi %@" and the name "Ann", both the title bar and the label
						// (set through setTitleSetting) show "Hi Ann".
						String titleContent = AppService.singleton().getTextByKey("creditCard.title.welcome");
						((CommonWebViewController) getThisView()).getTitleBarLayout().setTitle(titleContent.replace(
								"%@", userNameDisp));
						setTitleSetting(titleState, ObjCStringFormat.stringWithFormat(titleContent, userNameDisp));
					}
					else {
						setTitleSetting(titleState, AppService.singleton()
								.getTextByKey("creditCard.title"));
					}
				}
				
				// When the flag is "1", the JavaScript form refresh above already reloads the page
				// data, so the bill list is not cleared or reloaded on top of it.
				if (!"1".equals(formHasErrorFlag))
				{
					// 清空用户的账单和其它数据
					if (isNeedClearBills) {
						getThisView().callJavaScript("clearUserBillInfo", null);
					}
					if (isNeedRefreshBills) {
						refreshBillsWithNoCheckLogin();
					}
				}
			}
		});
	}
	
	/**
	 * Queues a bill download on the web-service queue without calling checkLogin. Callers must
	 * already know a user is logged in, as showUIByFormHasErrorFlag does.
	 */
	public void refreshBillsWithNoCheckLogin() {
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
			public void run() {
				SyncDataService.singleton().downloadUserBillAsync(true);
			}
		});
	}
	
	
	// -----------持卡宝定位相关--------------
	
	/**
	 * 保存定位得到的城市、地区及经纬度信息，然后回调
	 * 
	 * @param cityCode . 城市编号
	 * @param cityName . 城市名称
	 * @param areaCode . 地区编号
	 * @param areaName . 地区名称
	 * @param latitude . 纬度
	 * @param longitude . 经度
	 * @param notification . 回调Notification
	 */
	public void updateCityInfo(String cityCode, String cityName, String areaCode, String areaName, String latitude, String longitude, String notification)
	{
		// Location is stored only when the city name, area name, latitude and longitude are all
		// non-null and non-empty. If any one is missing, nothing is saved, but the notification
		// below is still posted with an empty string.
		if (cityName != null && !"".equals(cityName) &&
				areaName != null && !"".equals(areaName) &&
				latitude != null && !"".equals(latitude) &&
				longitude != null && !"".equals(longitude)) {
			
			// 将城市level3，area level4，GPS lati 与long存入extra3,extra4,extra5,extra6
			SaveAppInfoService.singleton().updateLocationInfoInExtra3To6(cityName,
					areaName, latitude, longitude);
		}
		
		// 无论如何，直接回调
		AppService.singleton().getDataService().postNotification(notification, "");
	}
	
	/**
	 * 根据城市名字获取当前的广告
	 * 
	 * @param notification . 取得AdPictureSerialize Xml的本地通知名
	 */
	public void searchAdPicture(final String notification)
	{
		// The city name is read on the calling thread before the work is queued, and the
		// background request uses that captured value.
		final String cityName = SaveAppInfoService.singleton().getCityName();
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			public void run() {
				// adPictureXml stays null when the request throws. The notification is posted
				// either way, so the page always gets a reply (null on failure).
				String adPictureXml = null;
				try {
					adPictureXml = AppService.singleton().getDataService()
							.getWebService()
							.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
									ServiceSupportUtil.newList( // 传递的参数名
											"serviceType",
											"serviceMethod",
											"adType",
											"cityName"),
									ServiceSupportUtil.newList( // 传递的参数值
													"com.TorteTor.CreditCardMate.ws.service.AdPictureService",
													"searchAdPictureByCityName",
													"0",
													cityName));
				}
				catch (Exception e) {
					SSLog.e("CreditCardViewService.searchAdPicture", e.toString(), e);
				}
				AppService.singleton().getDataService().postNotification(notification, adPictureXml);
			}
		});
	}
	
	
	/**
	 * 搜索用户账单信息
	 * 
	 * @param notification 回调的通知名称
	 */
	public void searchUserBillInfo(final String notification)
	{
		// When there is no logged-in user, or the session has expired, the page gets null instead
		// of a list and no query runs.
		if (!LoginService.singleton().isCurrentLoginUserNotExpired())
		{	
			AppService.singleton().getDataService().postNotification(notification, null);
		}
		else
		{
			// The inner query finds the latest billMonth for each card of the current user, keyed
			// by bankType, userName and mainCardPartialNum. It joins back to Bill to get that
			// month's row, and the left join supplies paymentStatus, which defaults to 0 when no
			// UserBillInfo row exists. Rows sort by status first. Status 0 sorts by due date
			// ascending; any other status sorts by 99999999 minus the due date, so later dates
			// come first. For example, due dates 1000 and 2000 with status 1 rank 99998999 and
			// 99997999, so 2000 is listed first.
			final StringBuilder sql = new StringBuilder();
			sql.append(" select *, case when paymentStatus = 0 then cast(paymentDueDate as decimal) else 99999999 - cast(paymentDueDate as decimal) end as payDateRank");
			sql.append(" from (");
			sql.append(" select tb.*, ifnull(tu.paymentStatus, 0) as paymentStatus ");
			sql.append(" from Bill tb");
			sql.append(" join (");
			sql.append("    select userId, bankType, userName, mainCardPartialNum, max(billMonth) as billMonth ");
			sql.append("    from Bill ");
			// The %@ placeholder is filled with the current user's id, so only that user's bills
			// are grouped.
			sql.append(ObjCStringFormat.stringWithFormat("    where userId = '%@'", LoginService.singleton().getCurrentLoginUser().getUserId()));
			sql.append("    group by userId, bankType, userName, mainCardPartialNum");
			sql.append(" ) t1 on t1.userId = tb.userId and t1.bankType = tb.bankType ");
			sql.append(" and t1.billMonth = tb.billMonth ");
			sql.append(" and t1.userName = tb.userName");
			sql.append(" and t1.mainCardPartialNum = tb.mainCardPartialNum");
			sql.append(" left join UserBillInfo tu on tu.billId = tb.billId");
			sql.append(") tall");
			sql.append(" order by paymentStatus, payDateRank");
			// Runs on the local-DB queue with its own DBDataUtil, which is closed in finally. If
			// the query throws, the error is logged and no notification is posted.
			AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
				public void run() {
					DBDataUtil dbDataUtil = null;
					try {
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						List<UserBillInfoData> dataList = dbDataUtil.getSqliteUtil().
								findDataList(sql.toString(), UserBillInfoData.class);
						AppService.singleton().getDataService().postNotification(notification, dataList);
					}
					catch (Exception e) {
						SSLog.e("CreditCardViewService.searchUserBillInfo", e.toString(), e);
					}
					finally {
						if (dbDataUtil != null) {
							dbDataUtil.close();
						}
					}
				}
			});
		}	
	}
	
	/**
	 * 导入信用卡账单
	 */
	public void importBills()
	{
		// checkLogin gets the current view so it can handle the not-logged-in case itself. The
		// import page is pushed only when it returns true.
		try {
			boolean isAlreadyLogin = LoginService.singleton().checkLogin(
					(CommonWebViewController) getThisView());
			if (isAlreadyLogin) {
				CommonWebViewController billImportView = new CommonWebViewController(
						BillImportViewService.class.getSimpleName());
				billImportView.setTitle(AppService.singleton().getTextByKey(
						"BillImport.title"));
				billImportView.setLocalPage("billImport.html");
				((CommonWebViewController) getThisView()).pushPageView(
						billImportView, true);
			}
		}
		catch (Exception e) {
			SSLog.e("CreditCardViewService.importBills", e.toString(), e);
		}
	}
	
	/**
	 * 刷新信用卡账单
	 */
	public void refreshBills()
	{
		try {
			boolean isAlreadyLogin = LoginService.singleton().checkLogin(
					(CommonWebViewController) getThisView());
			// After the login check passes, two things start at the same time: a bill download on
			// the web queue, and a push of the bill parser page on the UI thread. The page does
			// not wait for the download.
			if (isAlreadyLogin) {
				AppService.singleton().getDataService()
						.getQueueForQueryWebService().execute(new Runnable() {
							public void run() {
								SyncDataService.singleton()
										.downloadUserBillAsync(true);
							}
						});
				
				getThisView().getActivity().runOnUiThread(new Runnable() {
					public void run() {
						CommonWebViewController vc = new CommonWebViewController(
								BillParserViewService.class.getSimpleName());
						vc.setTitle(AppService.singleton().getTextByKey(
								"billParser.title"));
						vc.setLocalPage("billParser.html");
						((CommonWebViewController) getThisView()).pushPageView(vc,
								true);
					}
				});
			}
		}
		catch (Exception e) {
			SSLog.e("CreditCardViewService.refreshBills", e.toString(), e);
		}
	}
	
	
	/**
	 * 关注按钮事件
	 */
	public void favoriteBtnClick()
	{
		// 判断Id是否为测试Id
		if("guest@demo.example".equals(LoginService.singleton()
				.getCurrentLoginId())) {
			// For the fixed test login id, an alert with register and cancel buttons (in that
			// order) is shown, naming checkCurrentLoginUserConfirm as its callback. Any other id
			// goes straight to the favorite view.
			getThisView().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						String message = AppService.singleton()
								.getTextByKey("alert.msg.authError");
						
						List<String> buttonTitleList = new ArrayList<String>();
						buttonTitleList.add(AppService.singleton()
								.getTextByKey("title.btn.register"));
						buttonTitleList.add(AppService.singleton()
								.getTextByKey("title.btn.cancel"));
						
						((CommonWebViewController) getThisView()).showAlert("",
								message, buttonTitleList,
								"checkCurrentLoginUserConfirm");
					}
					catch (Exception e) {
						SSLog.e("CreditCardViewService.favoriteBtnClick", e.toString(), e);
					}
				}
			});	
		}
		else
		{
			// 跳转到分类关注页面
			this.gotoUserFavoriteView();	
		}
	}	
	
	
	/**
	 * 登陆按钮事件
	 */
	public void loginBtnClick()
	{
		// Runs checkLogin on the web-service queue, not the UI thread, and ignores the returned
		// value. Logging in is left entirely to checkLogin.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){
			public void run() {
				try {
					LoginService.singleton().checkLogin((CommonWebViewController)getThisView());
				}
				catch (Exception e) {
					SSLog.e("CreditCardViewService.loginBtnClick", e.toString(), e);
				}
			}
		});	
	}
	
	
	/**
	 * 刷新按钮事件
	 */
	public void refreshBtnClick()
	{
		// Same as refreshBills, including its login check.
		this.refreshBills();
	}
	
	/**
	 * 跳转到易相册
	 */
	public void gotoHandyAlbum()
	{
		// The album is presented instead of pushed, and no login check is made.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {	
				HandyAlbumViewController handyAlbum = new HandyAlbumViewController();
				handyAlbum.setTitle(AppService.singleton().getTextByKey("handyAlbumView.title"));
				((CommonWebViewController) getThisView()).presentPageView(handyAlbum, true);	
			}
		});	
	}
	
	/**
	 * 跳转到钱包日历
	 */
	public void gotoCreditCardCalendar()
	{
		// The login check runs inside the UI-thread runnable, and the calendar page opens only
		// when it passes.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)getThisView());
					if (isAlreadyLogin)
					{
						CommonWebViewController vc = new CommonWebViewController(CreditCardCalendarViewService.class.getSimpleName());
						vc.setTitle(AppService.singleton().getTextByKey("creditCardCalendarView.title"));
						vc.setLocalPage("creditCardCalendar.html");
						((CommonWebViewController)getThisView()).pushPageView(vc, true);	
					}
				}
				catch (Exception e) {
					SSLog.e("CreditCardViewService.gotoCreditCardCalendar", e.toString(), e);
				}
			}
		});
	}
	
	/**
	 * The page title is the bank name at index bankType in the bank-type options, so bankType must
	 * be a valid index of that array. Only billId is passed to the month-list page, under the key
	 * "billId".
	 */
	public void gotoBillDetail(final String billId, final int bankType, final String mainCardPartialNum)
	{
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {				
				String title = CommonOptionListService.singleton().getBankTypeNameOptions()[bankType];
				
				//主卡
				CommonWebViewController vc = new CommonWebViewController(CreditCardMonthListViewService.class.getSimpleName());
				vc.setTitle(title);
				vc.setLocalPage("creditCardMonthList.html");
				vc.setTransitionParam(billId, "billId");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);	
			}
		});
	}
	

	/**
	 * 设置账单已还款或未还款
	 * 
	 * @param notification 回调的通知名称
	 */
	public void updatePaymentStatus(final String billId, final String notification)
	{
		// The test login id gets the register/cancel alert, and its notification is posted at once
		// with an empty string. Any other id toggles the stored payment status on the local-DB
		// queue.
		if("guest@demo.example".equals(LoginService.singleton()
				.getCurrentLoginId())) {
			getThisView().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						String message = AppService.singleton()
								.getTextByKey("alert.msg.authError");
						
						List<String> buttonTitleList = new ArrayList<String>();
						buttonTitleList.add(AppService.singleton()
								.getTextByKey("title.btn.register"));
						buttonTitleList.add(AppService.singleton()
								.getTextByKey("title.btn.cancel"));
						
						((CommonWebViewController) getThisView()).showAlert("",
								message, buttonTitleList,
								"checkCurrentLoginUserConfirm");
					}
					catch (Exception e) {
						SSLog.e("CreditCardViewService.updatePaymentStatus", e.toString(), e);
					}
				}
			});
			AppService.singleton().getDataService().postNotification(notification, "");			
		}
		else
		{
			// 转义单引号，防止SQL注入
			final String sql = "select * from UserBillInfo where billId = '"
					+ String.valueOf(billId).replace("'", "''") + "'";
			// Looks up the UserBillInfo row for the bill. With no row, a new one is inserted with
			// status 1. An existing row with status 0 becomes 1, and any other value becomes 0.
			// The update time is set to the current millis in both cases.
			AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
				public void run() {
					DBDataUtil dbDataUtil = null;
					try {
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						// findData returning null is how a missing row is detected, and that is
						// what selects the insert path.
						UserBillInfo userBillInfo = (UserBillInfo)dbDataUtil.getSqliteUtil().findData(sql, UserBillInfo.class);
						if (userBillInfo == null)
						{
							userBillInfo = new UserBillInfo();
							userBillInfo.setBillId(billId);
							userBillInfo.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
							userBillInfo.setPaymentStatus(1);
							userBillInfo.setUpdateTime(System.currentTimeMillis());
							// A new row goes in through insertOrUpdateDataByPK; an existing row is
							// rewritten through updateDataByPK.
							dbDataUtil.insertOrUpdateDataByPK("UserBillInfo", userBillInfo);
						}
						else
						{
							if (userBillInfo.getPaymentStatus() == 0)
							{
								userBillInfo.setPaymentStatus(1);
							}
							else
							{
								userBillInfo.setPaymentStatus(0);
							}
							userBillInfo.setUpdateTime(System.currentTimeMillis());
							dbDataUtil.updateDataByPK("UserBillInfo", userBillInfo);
						}
						// The changed row is handed to SyncDataService, with paymentStatus named
						// as the changed field, before the page receives the updated object. If
						// either database step throws, no notification is posted.
						SyncDataService.singleton().addSyncCmdWithUserId(
								userBillInfo.getUserId(), 0,
								userBillInfo.getBillId(), userBillInfo, null, "paymentStatus");
						AppService.singleton().getDataService().postNotification(notification, userBillInfo);
					}
					catch (Exception e) {
						SSLog.e("CreditCardViewService.updatePaymentStatus", e.toString(), e);
					}
					finally {
						if (dbDataUtil != null) {
							dbDataUtil.close();
						}
					}
					
				}
			});
			
		}
	}
	
	
	/**
	 * A blocking web call, so callers must run it off the UI thread. On an exception it logs and
	 * returns the empty string, so callers treat empty, as well as null, as a failure.
	 */
	public String wsFindAppShortcutSetting()
	{
		String resultXml = "";
		try {
			resultXml = AppService.singleton().getDataService()
					.getWebService()
					.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList( // 传递的参数名
									"serviceType", // 必须
									"serviceMethod"),
							ServiceSupportUtil.newList( // 传递的参数值
									"com.TorteTor.CreditCardMate.ws.service.AppShortcutService",
									"findAppShortcutSettingList"));
		}
		catch (Exception e) {
			SSLog.e("CreditCardViewService.wsFindAppShortcutSetting", e.toString(), e);
		}
		return resultXml;
	}
	
	/**
	 * Builds a fresh UserAppShortcut for the current user from each server setting, and keeps only
	 * those whose shortcutId appears in the user's stored list. The result follows the server
	 * list's order. The break adds each server entry at most once, even when the user list holds
	 * duplicates. For example, server ids [a,b,c] with user ids [c,a] give [a,c].
	 */
	public List<UserAppShortcut> checkAppShortcutSettingList(
			List<AppShortcutSetting> appShortcutSettingList,
			List<UserAppShortcut> userShortcutList)
	{
		List<UserAppShortcut> userAppShortcutList = new ArrayList<UserAppShortcut>();
		for (int i = 0; i < appShortcutSettingList.size(); i++)
		{
			AppShortcutSetting appShortcutSetting = appShortcutSettingList.get(i);
			UserAppShortcut userAppShortcut = new UserAppShortcut();
			userAppShortcut.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
			userAppShortcut.setShortcutId(appShortcutSetting.getShortcutId());
			userAppShortcut.setShortcutType(appShortcutSetting.getShortcutType());
			userAppShortcut.setIcon(appShortcutSetting.getIcon());
			userAppShortcut.setTargetDataId(appShortcutSetting.getTargetDataId());
			userAppShortcut.setTitle(appShortcutSetting.getTitle());
			userAppShortcut.setIntro(appShortcutSetting.getIntro());
			userAppShortcut.setSortNum(appShortcutSetting.getSortNum());
			for(int k = 0; k < userShortcutList.size(); k++)
			{
				UserAppShortcut checkedUserAppShortcut = userShortcutList.get(k);
				// equals is called on the server setting's id, so every server entry must have a
				// non-null shortcutId.
				if (userAppShortcut.getShortcutId().equals(checkedUserAppShortcut.getShortcutId()))
				{
					userAppShortcutList.add(userAppShortcut);
					break;
				}
			}
		}
		return userAppShortcutList;
	}
	
	
	/**
	 * 查找用户选中的快捷入口列表
	 */
	public void findCheckedUserShortcutList(final String notification)
	{
		// The count and the checked-row query run on the caller's thread. The server comparison is
		// then queued. The queued runnable uses only the list already read, never dbDataUtil,
		// which is closed in finally as soon as this method returns.
		DBDataUtil dbDataUtil = null;
		try {
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();			
			
			String sql;
			// Stays 0 when there is no user or the user id is empty, so that case also returns the
			// default shortcut list.
			int shortcutCount = 0;
			if (LoginService.singleton().getCurrentLoginUser() != null
					&& LoginService.singleton().getCurrentLoginUser().getUserId() != null
					&& LoginService.singleton().getCurrentLoginUser().getUserId().length() != 0)
			{
				// 查找是否存在个人定制数据
				sql = ObjCStringFormat.stringWithFormat(
						"select count(1) from UserAppShortcut where userId = '%@'",
		    			LoginService.singleton().getCurrentLoginUser().getUserId());
				shortcutCount = dbDataUtil.getSqliteUtil().executeIntScalar(sql);
			}
			SSLog.d("shortcutCount=======", String.valueOf(shortcutCount));
			
			// 无用户个人定制时，返回默认设置
			if (shortcutCount == 0)
			{
				// With no personal rows, the default list is posted at once and no network request
				// is made.
				List<UserAppShortcut> userShortcutList = 
						AppShortcutService.singleton().getDefaultUserShortcutList();
				SSLog.d("userShortcutList=======", String.valueOf(userShortcutList.size()));
				AppService.singleton().getDataService().postNotification(notification, userShortcutList);
			}
			else
			{
				//有用户个人定制时，与服务器上的快捷入口设置比对后返回
				sql = ObjCStringFormat.stringWithFormat(
						"select * from UserAppShortcut where userId = '%@'" +
						" and checked = 1 order by sortNum",
		    			LoginService.singleton().getCurrentLoginUser().getUserId());
				// Only rows marked checked = 1 are kept, in sortNum order. They act as the filter
				// for the server settings below.
				final List<UserAppShortcut> userShortcutList = dbDataUtil.getSqliteUtil().findDataList(sql, UserAppShortcut.class);
				
				// The web request runs on the local-DB queue, not the web-service queue.
				AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
					public void run() {
						String resultXml = "";
						
						//登陆未过期时才访问WEB，其它情况直接返回
						if (LoginService.singleton().isCurrentLoginUserNotExpired())
						{
							// The server is queried only while the login is valid. Otherwise
							// resultXml stays empty and the default list is used.
							resultXml = wsFindAppShortcutSetting();
						}
							
						// An empty or null reply falls back to the default list rather than the
						// user's stored rows.
						if (resultXml == null || resultXml.length() == 0)
						{
							// 网络失败，返回默认设置
							AppService.singleton().getDataService()
									.postNotification(notification,
											AppShortcutService.singleton().getDefaultUserShortcutList());
						}
						else
						{
							try {
								// The reply is deserialized as an ArrayList of settings and
								// filtered against the user's checked rows. If parsing throws, the
								// error is logged and the page gets no notification.
								List<AppShortcutSetting> appShortcutSettingList = 
										(List) XmlDeserializer.stringToObject(resultXml, ArrayList.class,
												CreditCardMateApplication.singleton());
								
								List<UserAppShortcut> finalUserShortcutList = checkAppShortcutSettingList(appShortcutSettingList, userShortcutList);
								AppService.singleton().getDataService().postNotification(notification, finalUserShortcutList);
							}
							catch (Exception e) {
								SSLog.e("CreditCardViewService.findCheckedUserShortcutList", e.toString(), e);
							}
						}
					}
				});
			}
		}
		catch (Exception e) {
			SSLog.e("CreditCardViewService.findCheckedUserShortcutList", e.toString(), e);
		}
		finally {
			if (dbDataUtil != null) {
				dbDataUtil.close();
			}
		}
	}
	

	/**
	 * Dispatches a tapped shortcut, passed as XML. An empty id is the add tile. Type 0 opens a
	 * native feature chosen by its id. Type 1 opens the shortcut's target: an http(s) link, a
	 * native activity-detail link, or, for any other text, a shop list by brand code. Other types
	 * and unknown ids do nothing.
	 */
	public void shortcutClicked(String userAppShortcutXml)
	{
		try {
			// Unlike the other deserializations in this class, this call passes no application
			// context.
			final UserAppShortcut userAppShortcut = (UserAppShortcut) XmlDeserializer.stringToObject(userAppShortcutXml, UserAppShortcut.class);
			// An empty shortcut id opens the shortcut-choose page, but only after checkLogin
			// succeeds.
			if(userAppShortcut.getShortcutId().length() == 0)
			{
				//+号，前往选择快捷入口
				boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController) getThisView());
				if (isAlreadyLogin) {
					CommonWebViewController shortcutListVC = new CommonWebViewController(
							UserShortcutChooseViewService.class.getSimpleName());
					shortcutListVC.setTitle(AppService.singleton().getTextByKey("userShortcutChoose.title"));
					shortcutListVC.setLocalPage("userShortcutChoose.html");
					((CommonWebViewController) getThisView()).pushPageView(shortcutListVC, true);
				}
			}
			else if (userAppShortcut.getShortcutType() == 0)
			{
				//原生功能
				if ("shortcut_handy_camera".equals(userAppShortcut.getShortcutId()))
				{
					//易相册
					this.gotoHandyAlbum();
				}
				else if ("shortcut_shake_shake".equals(userAppShortcut.getShortcutId()))
				{
					//摇摇钱
					this.gotoShake();
				}
				else if ("shortcut_app_point".equals(userAppShortcut.getShortcutId()))
				{
					//积分抽奖
				}
				else if ("shortcut_pay_warn_sms".equals(userAppShortcut.getShortcutId()))
				{
					//还款提醒
					this.gotoPayWarnSms();
				}
				else if ("shortcut_bill_calendar".equals(userAppShortcut.getShortcutId()))
				{
					//钱包日历
					this.gotoCreditCardCalendar();
				}
				else if ("shortcut_check_in".equals(userAppShortcut.getShortcutId()))
				{
					//签到
					this.gotoCheckIn();
				}
				else if ("shortcut_lottery".equals(userAppShortcut.getShortcutId()))
				{
					//抽奖
					this.gotoLottery();
				}
			}
			else if (userAppShortcut.getShortcutType() == 1)
			{
				//链接、原生页面或优惠商户
				if (userAppShortcut.getTargetDataId().length() > 0)
				{
					// A link that carries card360param gets user details merged in. Any other
					// http(s) link opens as a bank site with a fixed title.
					if (userAppShortcut.getTargetDataId().startsWith("http://") ||
							userAppShortcut.getTargetDataId().startsWith("https://"))
					{
						// The page title comes from the link's card360title parameter and is ""
						// when the link has none.
						final String title = this.getParamsTitle(userAppShortcut.getTargetDataId());
						
						//链接，分为广告链接是否需要传递用户信息和非广告链接
						if (userAppShortcut.getTargetDataId().indexOf("?card360param") != -1 
								|| userAppShortcut.getTargetDataId().indexOf("&card360param") != -1)
						{
							//广告的话需区分是否登陆，登陆的话，需同步前调用用户个人信息的接口
							if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
								// With a valid login, the auth ticket is read here and the
								// user-info request runs on the web-service queue. The user name
								// from the reply and the login id are then put into the link.
								final String authTicket = LoginService.singleton().getCurrentLoginUser()
										.getAuthTicket();
								//联网为耗时操作，另开启一个线程进行
								AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){
									public void run() {
										String userName = "";
										try {
											String userInfoDataXml = AppService.singleton().getDataService()
													.getWebService()
													.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
															ServiceSupportUtil.newList( // 传递的参数名
																	"serviceType", // 必须
																	"serviceMethod",
																	"authTicket"),
															ServiceSupportUtil.newList( // 传递的参数值
																	"com.TorteTor.CreditCardMate.ws.service.LoginService",
																	"getUserInfoData", authTicket));
											// userName stays "" when the reply is empty, but the
											// link still gets the login id.
											if (userInfoDataXml != null && userInfoDataXml.length() > 0)
											{
												UserInfo userInfoData = (UserInfo) XmlDeserializer.stringToObject(
														userInfoDataXml, UserInfo.class);
												userName = userInfoData.getUserName();
											}
											// getFinalWebsiteUrl drops card360title and swaps
											// card360param for the id and name pair.
											// gotoWebSiteView then moves to the UI thread.
											final String websiteUrlTmp = getFinalWebsiteUrl(userAppShortcut.getTargetDataId(), 
													LoginService.singleton().getCurrentLoginUser().getLoginId(), userName);
											gotoWebSiteView(title, websiteUrlTmp);
										}
										catch (Exception e) {
											SSLog.e("CreditCardViewService", "shortcutClicked", e);
										}
									}
								});
							}
							else
							{
								// Without a valid login, card360param is removed instead of filled
								// in.
								final String websiteUrlTmp = getFinalWebsiteUrl(userAppShortcut.getTargetDataId(), "", "");
								gotoWebSiteView(title, websiteUrlTmp);
							}
						}
						else
						{
							//第三方银行网站
							this.gotoShortCutBank(userAppShortcut.getTargetDataId());
						}
					}
					else if (userAppShortcut.getTargetDataId().startsWith("native://activityDetail?"))
					{
						//本地化功能
						String paramStr = userAppShortcut.getTargetDataId().substring(
								userAppShortcut.getTargetDataId().indexOf(
										"native://activityDetail?") + "native://activityDetail?".length());
						//activityCd=xxx
						String activityCd = paramStr.substring(
								paramStr.indexOf("activityCd=") + "activityCd=".length());
						
						this.gotoCardActivityDetailView(activityCd);
					}
					else
					{
						//优惠商户按品牌或者按类别
						final CommonWebViewController shopListVC = new CommonWebViewController(
								CardShopViewService.class.getSimpleName());
						// The target id is used as the brand code, and the list display flag is
						// set to "2".
						shopListVC.setTitle(AppService.singleton().getTextByKey("CardShop.title"));
						shopListVC.setLocalPage("cardShopList.html");
						shopListVC.setTransitionParam("2", "cardShopListDispFlag");
						shopListVC.setTransitionParam(userAppShortcut.getTargetDataId(), "brandCd");
						((CommonWebViewController) getThisView()).pushPageView(shopListVC, true);
					}
				}
			}			
		}
		catch (Exception e) {
			SSLog.e("CreditCardViewService.shortcutClicked", e.toString(), e);			
		}
	}
	
	
	/**
	 * 跳转到用户分类关注页面
	 */
	public void gotoUserFavoriteView()
	{
		// Opens the favorite page on the UI thread without a login check. favoriteBtnClick has
		// already screened out the test id.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {						
				CommonWebViewController vc = new CommonWebViewController(UserFavoriteViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserFavorite.title"));
				vc.setLocalPage("userFavorite.html");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);	
			}
		});
	}

	
	/**
	 * 跳转到优惠活动详细页面
	 */
	public void gotoCardActivityDetailView(final String activityCd)
	{
		// Passes the activity code to the detail page under the key "activityCd".
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {		
				CommonWebViewController vc = new CommonWebViewController(CardActivityDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("CardActivityDetail.title"));
				vc.setLocalPage("cardActivityDetail.html");
				vc.setTransitionParam(activityCd, "activityCd");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	
	/**
	 * 跳转到特惠商品详细页面
	 */
	public void gotoGoodsDetailView(final String goodsId)
	{
		// Passes the goods id to the detail page under the key "goodsId".
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {						
				CommonWebViewController vc = new CommonWebViewController(GoodsDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("GoodsDetail.title"));
				vc.setLocalPage("goodsDetail.html");
				vc.setTransitionParam(goodsId, "goodsId");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);	
			}
		});
	}
	
	
	/**
	 * 跳转到优惠商户详细页面
	 */
	public void gotoCardShopDetail(final String shopCd, final String activityCd)
	{
		// Passes both codes to the shop detail page, under the keys "shopCd" and "activityCd".
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {						
				CommonWebViewController vc = new CommonWebViewController(CardShopDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("CardShopDetail.title"));
				vc.setLocalPage("cardShopDetail.html");
				vc.setTransitionParam(shopCd, "shopCd");
				vc.setTransitionParam(activityCd, "activityCd");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);	
			}
		});
	}
	
	
	/**
	 * 跳转到资讯详情页面
	 */
	public void gotoInformationDetailView(final String infoId, final String title)
	{
		// 下载文件
		final String resDirPath = WebManager.getWebController().getWebRootDirPath()
				+ File.separator + "res";
		// The archive goes into its own folder under the web root's res directory. For infoId
		// "42", that is res/42/42.zip, unpacked into res/42.
		final String tempZipDirPath = resDirPath + File.separator + infoId;
		final String tempZipFilePath = tempZipDirPath + File.separator
				+ infoId + ".zip";
		// Stops early for a null infoId, or for any id whose canonical folder or zip path lands
		// outside res, such as "../x". The string concatenation above does not fail on null, so
		// this is the point where null is rejected.
		if (infoId == null || !isInsideDir(new File(resDirPath), new File(tempZipDirPath))
				|| !isInsideDir(new File(resDirPath), new File(tempZipFilePath))) {
			SSLog.i("CreditCardViewService.gotoInformationDetailView", "invalid infoId");
			return;
		}
		File dirFile = new File(tempZipDirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File detail = new File(tempZipDirPath, "information.htm");
		// If information.htm is already there from an earlier download, it is shown without any
		// network request.
		if (detail.exists()) {
			this.showInformationView(infoId, title);
		}
		else {		
			// On the web-service queue, the zip is downloaded to tempZipFilePath. A failed
			// download shows a network-error alert with a single cancel button. A successful one
			// is unpacked into the info folder and the zip is deleted, and the page opens only if
			// information.htm now exists.
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){
				public void run() {
					try {
						// 从web下载资讯的压缩包
						boolean syncSucceeded = AppService.singleton()
								.getDataService()
								.getWebService()
								.doDownloadToSave(
										"https://ws.service.example/creditCardMateWS/cloudDataService.do",
										ServiceSupportUtil.newList( // 传递的参数名
												"serviceType", // 必须
												"serviceMethod",
												"infoId"),
										ServiceSupportUtil.newList( // 传递的参数值
												"com.TorteTor.CreditCardMate.ws.service.InformationService",
												"downloadFile",
												infoId), tempZipFilePath);

						if (!syncSucceeded) {
							getThisView().getActivity().runOnUiThread(new Runnable(){
								public void run() {
									try {
										String message = AppService.singleton()
												.getTextByKey("alert.msg.NetworkError");
										String buttonTitle = AppService.singleton()
												.getTextByKey("title.btn.alert.cancel");
										List<String> buttonTitleList = new ArrayList<String>();
										buttonTitleList.add(buttonTitle);
										((CommonWebViewController) getThisView()).showAlert("",
												message, buttonTitleList, null);
									}
									catch (Exception e) {
										SSLog.e("InformationListViewService.gotoInformationDetailView", e.toString(), e);
									}
								}
							});
						}
						else {
							FileService.singleton().decompressZip(tempZipFilePath,
										tempZipDirPath);
							FileService.singleton().deleteFile(tempZipFilePath);
							
							File detail = new File(tempZipDirPath, "information.htm");
							if (detail.exists()) {
								showInformationView(infoId, title);
							}
						}
					}
					catch (Exception e) {
						SSLog.e("CreditCardViewService", "gotoInformationDetailView", e);
					}
				}
			});
		}
		
	}
	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Adding a trailing
	 * separator to the base stops a sibling such as /res2/a from passing as inside /res. The base
	 * folder itself never passes, and any IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Loads the unpacked page by its path relative to the web root (res/<infoId>/information.htm)
	 * and passes infoId and title to it.
	 */
	private void showInformationView(final String infoId, final String title)
	{
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					CommonWebViewController vc = new CommonWebViewController(
							InformationViewService.class.getSimpleName());
					vc.setTitle(AppService.singleton().getTextByKey("information.title"));
					vc.setLocalPage("res" + File.separator + infoId + File.separator
							+ "information.htm");
					vc.setTransitionParam(infoId, "infoId");
					vc.setTransitionParam(title, "title");
					((CommonWebViewController) getThisView()).pushPageView(vc,
							true);
				}
				catch(Exception e){
					SSLog.e("InformationListViewService", "showInformationView", e);
				}
			}
		});
	}
	
	
	/**
	 * 跳转到广告网站页面
	 */
	public void gotoAdWebsite(final String websiteUrl)
	{
		// The title comes from card360title, or from the default finance-site text when the link
		// has none. Links with card360param follow the same login-dependent path as
		// shortcutClicked. Other links only have card360title removed and are presented straight
		// away.
		String title = getParamsTitle(websiteUrl);
		if ("".equals(title)) {
			title = AppService.singleton().getTextByKey("FinancialWeb.title");
		}
		final String titleTmp = title;
		if (websiteUrl.indexOf("?card360param") != -1 
				|| websiteUrl.indexOf("&card360param") != -1)
		{
			//广告的话需区分是否登陆，登陆的话，需同步前调用用户个人信息的接口
			if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
				final String authTicket = LoginService.singleton().getCurrentLoginUser()
						.getAuthTicket();
				//联网为耗时操作，另开启一个线程进行
				AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){
					public void run() {
						String userName = "";
						try {
							String userInfoDataXml = AppService.singleton().getDataService()
									.getWebService()
									.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
											ServiceSupportUtil.newList( // 传递的参数名
													"serviceType", // 必须
													"serviceMethod",
													"authTicket"),
											ServiceSupportUtil.newList( // 传递的参数值
													"com.TorteTor.CreditCardMate.ws.service.LoginService",
													"getUserInfoData", authTicket));
							if (userInfoDataXml != null && userInfoDataXml.length() > 0)
							{
								UserInfo userInfoData = (UserInfo) XmlDeserializer.stringToObject(
										userInfoDataXml, UserInfo.class);
								userName = userInfoData.getUserName();
							}
							final String websiteUrlTmp = getFinalWebsiteUrl(websiteUrl, 
									LoginService.singleton().getCurrentLoginUser().getLoginId(), userName);
							gotoWebSiteView(titleTmp, websiteUrlTmp);
						}
						catch (Exception e) {
							SSLog.e("CreditCardViewService", "shortcutClicked", e);
						}
					}
				});
			}
			else
			{
				final String websiteUrlTmp = getFinalWebsiteUrl(websiteUrl, "", "");
				gotoWebSiteView(titleTmp, websiteUrlTmp);
				
			}
		}
		else
		{
			// Non-ad links: only card360title is removed, and the site is presented on the UI
			// thread.
			final String websiteUrlTmp = getFinalWebsiteUrl(websiteUrl, "", "");
			getThisView().getActivity().runOnUiThread(new Runnable() {
				public void run() {						
					WebSiteViewController websiteViewController = new WebSiteViewController();
					websiteViewController.setTitle(titleTmp);
					websiteViewController.setUrl(websiteUrlTmp);
					((CommonWebViewController) getThisView()).presentPageView(websiteViewController, true);
				}
			});
		}
	}
	
	/**
	 * 快捷入口跳转到第三方银行网站
	 */
	public void gotoShortCutBank(final String websiteUrl)
	{
		// Presents the bank site with a fixed title and the URL exactly as given.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {						
				WebSiteViewController websiteViewController = new WebSiteViewController();
				websiteViewController.setTitle(AppService.singleton().getTextByKey("ShortCutBank.title"));
				websiteViewController.setUrl(websiteUrl);
				((CommonWebViewController) getThisView()).presentPageView(websiteViewController, true);
			}
		});
	}
	
	
	/**
	 * 跳转到签到页面
	 */
	public void gotoCheckIn()
	{
		// Opens check-in only after the login check passes, and the check itself runs on the UI
		// thread.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)getThisView());
					if (isAlreadyLogin)
					{
						CommonWebViewController vc = new CommonWebViewController(CheckInViewService.class.getSimpleName());
						vc.setTitle(AppService.singleton().getTextByKey("CheckIn.title"));
						vc.setLocalPage("checkIn.html");
						((CommonWebViewController)getThisView()).pushPageView(vc, true);
					}
				}
				catch (Exception e) {
					SSLog.e("CreditCardViewService.gotoCheckIn", e.toString(), e);
				}
			}
		});
	}
	
	
	/**
	 * 跳转到摇摇钱页面
	 */
	public void gotoShake()
	{
		// Opens the shake page with no login check.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {							
				CommonWebViewController vc = new CommonWebViewController(ShakeViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("Shake.title"));
				vc.setLocalPage("shake.html");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);	
			}
		});
	}
	
	
	/**
	 * 跳转到抽奖页面
	 */
	public void gotoLottery()
	{
		// After the login check, the page opens in the LotteryWebViewController subclass and loads
		// the Android-specific lottery page.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)getThisView());
					if (isAlreadyLogin)
					{					
						LotteryWebViewController vc = new LotteryWebViewController(
								LotteryViewService.class.getSimpleName());
						vc.setTitle(AppService.singleton().getTextByKey("Lottery.title"));
						vc.setLocalPage("lottery_android.html");
						((CommonWebViewController)getThisView()).pushPageView(vc, true);	
					}
				}
				catch (Exception e) {
					SSLog.e("CreditCardViewService.gotoLottery", e.toString(), e);
				}
			}
		});
	}
	
	
	/**
	 * 跳转到还款提醒页面：
	 * 1,登陆判断
	 * 2,用户手机号判断
	 * 3，用户等级判断
	 * 4，跳转报告，提示无权限
	 */
	public void gotoPayWarnSms()
	{
		// checkLogin runs on the caller's thread. The test id gets the register alert. Other users
		// have two web calls made on the local-DB queue: one for the phone number and one for the
		// usage grade. A missing phone number shows an alert whose callback is
		// gotoBindPhoneCodeView. Grades 1 to 4 open the SMS detail page, and any other grade shows
		// the no-permission alert.
		try {
			final CommonWebViewController thisView = (CommonWebViewController)getThisView();
			boolean isAlreadyLogin = LoginService.singleton().checkLogin(thisView);
			if (isAlreadyLogin)
			{
				// 判断Id是否为测试Id
				if("guest@demo.example".equals(LoginService.singleton()
						.getCurrentLoginId())) {
					getThisView().getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								String message = AppService.singleton()
										.getTextByKey("alert.msg.authError");
								
								List<String> buttonTitleList = new ArrayList<String>();
								buttonTitleList.add(AppService.singleton()
										.getTextByKey("title.btn.register"));
								buttonTitleList.add(AppService.singleton()
										.getTextByKey("title.btn.cancel"));
								
								((CommonWebViewController) getThisView()).showAlert("",
										message, buttonTitleList,
										"checkCurrentLoginUserConfirm");
							}
							catch (Exception e) {
								SSLog.e("CreditCardViewService.gotoPayWarnSms", e.toString(), e);
							}
						}
					});	
				}
				else
				{
					// The ticket is sent only while the login is valid. Otherwise both requests go
					// out with an empty ticket.
					String authTicketTmp = "";
					if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
						authTicketTmp  = LoginService.singleton().getCurrentLoginUser()
								.getAuthTicket();
					}
					
					final String authTicket = authTicketTmp;
					AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable(){
						public void run() {
							try {
								String resultXml = AppService.singleton().getDataService()
										.getWebService()
										.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
												ServiceSupportUtil.newList( // 传递的参数名
														"serviceType", // 必须
														"serviceMethod",
														"authTicket"),
												ServiceSupportUtil.newList( // 传递的参数值
														"com.TorteTor.CreditCardMate.ws.service.LoginService",
														"getUserPhoneCode", authTicket));
								boolean isPhoneNumEmpty = false;
								// If the phone reply is empty, no alert appears and no page opens.
								if (resultXml != null && resultXml.length() != 0)
								{
									UserBillImpInfo userBillImpInfo = (UserBillImpInfo) XmlDeserializer.stringToObject(
											resultXml, UserBillImpInfo.class);
									
									// A reply that parses to null, or to a null or empty phone
									// number, counts as no phone number.
									if (userBillImpInfo == null || userBillImpInfo.getPhoneNum() == null
											|| "".equals(userBillImpInfo.getPhoneNum())) {
										isPhoneNumEmpty = true;
									}
									
									// 手机号为空
									if (isPhoneNumEmpty) {
										getThisView().getActivity().runOnUiThread(new Runnable() {
											public void run() {
												try {
													String message = AppService.singleton()
															.getTextByKey("alert.payWarnSms.error.phoneNumEmpty");
													String buttonTitle = AppService.singleton()
															.getTextByKey("alert.payWarnSms.phoneNumEmpty.button.title");
													List<String> buttonTitleList = new ArrayList<String>();
													buttonTitleList.add(buttonTitle);
													((CommonWebViewController) getThisView()).showAlert("",
															message, buttonTitleList, "gotoBindPhoneCodeView");
												}
												catch (Exception e) {
													SSLog.e("CreditCardViewService.gotoPayWarnSms", e.toString(), e);
												}
											}
										});
									}
									// 判断会员等级
									else {
										String userUsageXml = AppService.singleton().getDataService()
												.getWebService()
												.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
														ServiceSupportUtil.newList( // 传递的参数名
																"serviceType", // 必须
																"serviceMethod",
																"authTicket"),
														ServiceSupportUtil.newList( // 传递的参数值
																"com.TorteTor.CreditCardMate.ws.service.AppPointService",
																"searchUserUsageInfo", authTicket));
										// The grade stays 0 when the usage reply is empty or fails
										// to parse, so those cases get the no-permission alert. A
										// grade of 5 is refused in the same way.
										int userGrade = 0;
										if (userUsageXml != null && userUsageXml.length() != 0)
										{
											UserUsageInfo userUsageInfo = (UserUsageInfo) XmlDeserializer.stringToObject(
													userUsageXml, UserUsageInfo.class);
											
											if (userUsageInfo != null) {
												userGrade = userUsageInfo.getUserGrade();
											}
										}
										
										// 1-4级用户可以使用还款提醒
										if (userGrade > 0 && userGrade <= 4){
											// Opens the exchange detail page with consumeType
											// "payWarnSms" and consumeRowNum "0".
											getThisView().getActivity().runOnUiThread(new Runnable() {
												public void run() {
													CommonWebViewController vc = new CommonWebViewController(
															AppPointExchangePayWarnSmsDetailView.class.getSimpleName());
													vc.setTitle(AppService.singleton().getTextByKey("AppPointExchangeDetail.title"));
													vc.setLocalPage("appPointExchangePayWarnSmsDetail.html");
													vc.setTransitionParam("payWarnSms", "consumeType");
													vc.setTransitionParam("0", "consumeRowNum");
													((CommonWebViewController) getThisView()).pushPageView(vc, true);
												}
											});
										}
										// 没有权限
										else {
											getThisView().getActivity().runOnUiThread(new Runnable() {
												public void run() {
													try {
														String message = AppService.singleton()
																.getTextByKey("alert.payWarnSms.error.noAuth");
														String buttonTitle = AppService.singleton()
																.getTextByKey("alert.button.title");
														List<String> buttonTitleList = new ArrayList<String>();
														buttonTitleList.add(buttonTitle);
														((CommonWebViewController) getThisView()).showAlert("",
																message, buttonTitleList, null);
													}
													catch (Exception e) {
														SSLog.e("CreditCardViewService.gotoPayWarnSms", e.toString(), e);
													}
												}
											});
										}
									}
								}
							}
							catch (Exception e) {
								SSLog.e("CreditCardViewService.gotoPayWarnSms", e.toString(), e);
							}
						}
					});
					
				}
			}
		}
		catch (Exception e) {
			SSLog.e("CreditCardViewService.gotoPayWarnSms", e.toString(), e);
		}
	}
	
	
	/**
	 * Named as the alert callback in gotoPayWarnSms when the phone number is missing. It opens the
	 * phone-code page on the UI thread.
	 */
	public void gotoBindPhoneCodeView() {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(UserRegisterVaildPhoneCodeViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("userRegisterValidPhoneCode.title"));
				vc.setLocalPage("userRegisterValidPhoneCode.html");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	
	/**
	 * 跳转到注册页面(alert触发)
	 */
	public void gotoRegisterView() {
		// Presents the register page instead of pushing it, and passes "present" as its
		// actionName.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
				vc.setLocalPage("userRegister.html");
				vc.setTransitionParam("present", "actionName");
				((CommonWebViewController)getThisView()).presentPageView(vc, true);
			}
		});
	}
	
	/**
	 * 保存code
	 * @param notification
	 */
	public void saveCode(String notification)
	{
		
	}
	
	/**
	 * 跳转到评论
	 */
	public void doAlertToComment(String notification)
	{
		
	}
	
	/**
	 * 跳转到评论页
	 */
	public void gotoCommentView()
	{
		
	}

	/**
	 * 设置标题
	 */
	private void setTitleSetting(int state, String title)
	{
		// Only state 2 writes the title to the label. Any other state leaves the label unchanged,
		// whatever title is passed.
		switch (state)
		{
		case 2:
			_titleLabelText.setText(title);
			break;
		default:
			break;
		}
	}
	

	/**
	 * 设置左侧按钮
	 */
	private void setLeftButtonSetting(int state)
	{
		// State 1 shows the refresh icon and wires it to refreshBtnClick. Other states leave the
		// left button untouched.
		switch (state)
		{
		case 1:
			initLeftBtnForDrawable(_leftBtn, R.drawable.btn_refresh_2x);
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshBtnClick();
				}
			});
			break;

		default:
			break;
		}
	}
	

	/**
	 * 设置右侧按钮
	 */
	private void setRightButtonSetting(int state)
	{
		// State 1 sets up _rightBtn with the favorite icon, and state 2 sets up _rightTextView
		// with the login text. The two are different widgets, so which one is visible comes from
		// the base class's addTitleRightBtn, which showUIByFormHasErrorFlag calls first.
		switch (state)
		{
		case 1:
			//已登录
			initRightBtnForDrawable(_rightBtn, R.drawable.btn_favorite_2x);
			_rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					favoriteBtnClick();
				}
			});
			break;
			
		case 2:
			//未登录
			_rightTextView.setText(AppService.singleton().getTextByKey("creditCard.navi.rightBtn.login.title"));
			_rightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginBtnClick();
				}
			});
			break;
			
		default:
			break;
		}
	}
	
	
	//解析广告标题
	private String getParamsTitle(String websiteUrl) {
		// Takes the text from the first "=" after card360title up to the next "&", or to the end
		// of the string. For example, "p?a=1&card360title=Sale&b=2" gives "Sale". The text is
		// returned without URL decoding, and "" when the key is absent.
		String title = "";
		if (websiteUrl.indexOf("card360title") != -1)
		{
			String tmpUrl = websiteUrl.substring(websiteUrl.indexOf("card360title"));
			if (tmpUrl.indexOf("&") != -1)
			{
				title = tmpUrl.substring(tmpUrl.indexOf("=") + 1, tmpUrl.indexOf("&"));
			}
			else
			{
				title = tmpUrl.substring(tmpUrl.indexOf("=") + 1);
			}
		}
		return title;
	}
	
	//拼接用户参数
	private String getFinalWebsiteUrl (String websiteUrl, String userId, String userName)
	{
		// card360title is always removed first. If card360param is present and userId is
		// non-empty, the token becomes "card360id=<userId>&card360name=<userName>"; otherwise the
		// token is removed. For example, "p?card360param&x=1" with "u1" and "Ann" becomes
		// "p?card360id=u1&card360name=Ann&x=1". Callers pass the login id as userId.
		String finalWebsiteUrl = replaceParams(websiteUrl, "card360title", "");		
		if (websiteUrl.indexOf("card360param") != -1)
		{
			if (userId != null && !"".equals(userId)) {
				finalWebsiteUrl = finalWebsiteUrl.replace("card360param", ObjCStringFormat.stringWithFormat(
						"card360id=%@&card360name=%@", userId, userName));
			}
			else {
				//无参数时直接去掉card360param
				finalWebsiteUrl = replaceParams(finalWebsiteUrl, "card360param", "");
			}
		}
		return finalWebsiteUrl;
	}
	
	//去掉两个&符号之间的参数
	private String replaceParams(String url, String paramName, String replaceValue)
	{
		// If the parameter has an "&" after it, everything from the name through that "&" is cut:
		// "p?card360title=T&a=1" becomes "p?a=1". If it is the last parameter, the cut starts one
		// character before the name, which removes the leading "?" or "&": "p?a=1&card360title=T"
		// becomes "p?a=1". String.replace removes every copy of the cut text.
		if (url.indexOf(paramName) != -1)
		{
			String tmpStr = url.substring(url.indexOf(paramName));
			if (tmpStr.indexOf("&") != -1)
			{
				tmpStr = tmpStr.substring(0, tmpStr.indexOf("&")+1);
			}
			else
			{
				tmpStr = url.substring(url.indexOf(paramName) - 1);
			}
			url = url.replace(tmpStr, replaceValue);
		}
		return url;
	}
	
	/**
	 * Logs the final URL and presents the site on the UI thread, so it can be called from the
	 * queue runnables.
	 */
	private void gotoWebSiteView(final String title, final String url)
	{
		SSLog.i("url=====", url);
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {						
				WebSiteViewController websiteViewController = new WebSiteViewController();
				websiteViewController.setTitle(title);
				websiteViewController.setUrl(url);
				((CommonWebViewController) getThisView()).presentPageView(websiteViewController, true);
			}
		});
	}
}
