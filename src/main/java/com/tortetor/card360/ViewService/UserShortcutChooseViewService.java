/*
 * Lets the user choose which app shortcuts are checked. findUserAppShortcutList fetches the
 * shortcut settings from the web service on the shared queue and builds one UserAppShortcut per
 * setting. An entry is marked checked if the local database already has that shortcut checked for
 * the current user; the result is kept in _userAppShortcutList and posted to the page. When the
 * view disappears it asks the page script to call back updateUserAppShortcutListBeforeDisappear
 * with the page's current list as XML. That list is compared with the stored one by position; if
 * any checked flag differs, every entry is written back and a creditCard.shortcutModified
 * notification is posted.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.AppShortcutSetting;
import com.tortetor.card360.data.DB.UserAppShortcut;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.AppShortcutService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户快捷键选择View服务类<br>
 * 支持的Native方法如下：<br>
 * Native.findUserAppShortcutList，获取用户App快捷键集合（Native方法）<br>
 */
public class UserShortcutChooseViewService extends CommonViewService {

	/**
	 * 用户App快捷键集合
	 */
	private List<UserAppShortcut> _userAppShortcutList = null;

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(getThisView().getActivity(), "F_userShortcutChoose_Show");
	}

	@Override
	public void viewDidDisappear() {
		// Does not call super; disappearing only triggers the script call that leads to saving the
		// page's selections.
		this.backBtnClick();
	}
	
	@Override
	public void viewDidLoad() {
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
		setTitleSetting(titleState, AppService.singleton().getTextByKey("userShortcutChoose.title"));
		setLeftButtonSetting(leftState);
	}

	@Override
	public void viewWillAppear() {
		// After the base class handles the appearance, default shortcuts are written to the
		// database on every appearance, not only the first.
		super.viewWillAppear();

		// 初始化默认用户的App快捷键集合到数据库中
		AppShortcutService.singleton().insertDefaultUserShortcutToDB();
	}

	/**
	 * 执行查询App快捷键设置集合的Web服务<br>
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String wsFindAppShortcutSetting() {
		// Returned unchanged when the request throws, which findUserAppShortcutList then handles
		// like an empty response.
		String result = "";
		try {
			List<String> paramNameList = ServiceSupportUtil.newList("serviceType", "serviceMethod");
			List<String> paramValueList = ServiceSupportUtil
					.newList(
							"com.TorteTor.CreditCardMate.ws.service.AppShortcutService",
							"findAppShortcutSettingList");
			result = AppService
					.singleton()
					.getDataService()
					.getWebService()
					.doGet("https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
							paramNameList, paramValueList);
		} catch (Exception e) {
			SSLog.e(
					"UserShortcutChooseViewService.wsFindAppShortcutSetting",
					e.toString(), e);
		}
		return result;
	}

	/**
	 * 获取用户App快捷键集合（Native方法）<br>
	 * 
	 * @param notification
	 *            通知名称
	 */
	public void findUserAppShortcutList(final String notification) {
		// 另起线程查询来自网络
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						try {
							String result = wsFindAppShortcutSetting();
							if (result == null || result.length() == 0) {
								AppService.singleton().getDataService().postNotification(notification, "");
							} else {
								// A parse failure here falls into the catch below, which logs it
								// and still posts an empty string to the page.
								List<AppShortcutSetting> appShortcutSettingList = (List<AppShortcutSetting>) XmlDeserializer.stringToObject(result, ArrayList.class, CreditCardMateApplication.singleton());
								// Stored before posting so the later save can compare the page's
								// edited list against it entry by entry.
								_userAppShortcutList = checkAppShortcutSettingList(appShortcutSettingList);
								AppService.singleton().getDataService().postNotification(notification, _userAppShortcutList);
							}
						} catch (Exception e) {
							SSLog.e("UserShortcutChooseViewService.findUserAppShortcutList", e.toString(), e);
							// Unlike the other views, a failure here still answers the page, with
							// an empty string.
							AppService.singleton().getDataService().postNotification(notification, "");
						}
					}
				});

	}

	/**
	 * 获取经过本地化检查的App快捷键集合<br>
	 * 
	 * @param appShortcutSettingList
	 *            App快捷键集合
	 * @return
	 */
	private List<UserAppShortcut> checkAppShortcutSettingList(
			List<AppShortcutSetting> appShortcutSettingList) {
		
		DBDataUtil dbDataUtil = null;
		List<UserAppShortcut> userOldAppShortcutList = null;
		try {
			// 查询用户本地的快捷键数据
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			// Only this user's rows with checked = 1 are loaded, ordered by sortNum; they decide
			// which server shortcuts start out checked.
			String userId = LoginService.singleton().getCurrentLoginUser().getUserId();
			// 转义单引号，避免拼接SQL时被注入
			String sql = ObjCStringFormat.stringWithFormat("select * from UserAppShortcut where userId = '%@' and checked = 1 order by sortNum", userId == null ? null : userId.replace("'", "''"));
			userOldAppShortcutList = dbDataUtil.getSqliteUtil().findDataList(sql, UserAppShortcut.class);
		} catch (Exception e) {
			SSLog.e("UserShortcutChooseViewService.checkAppShortcutSettingList", e.toString(), e);
		} finally {
			if (dbDataUtil != null) {
				dbDataUtil.close();
			}
		}

		// 保持当前用户的快捷键数据，并且按服务器数据排序
		List<UserAppShortcut> userAppShortcutList = new ArrayList<UserAppShortcut>();
		// The output follows the server list's order and has exactly one entry per server setting;
		// local rows whose shortcutId the server no longer returns are left out.
		for (int i=0; i < appShortcutSettingList.size(); i++) {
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
			
			// 检查当前的快捷键在本地数据库中是否标识为已选中
			for (int k = 0; k < userOldAppShortcutList.size(); k++) {
				UserAppShortcut checkedUserAppShortcut = userOldAppShortcutList.get(k);
				// A match on shortcutId sets checked to 1, and unmatched entries keep whatever a
				// new UserAppShortcut starts with; for example, server ids A, B, C with B checked
				// locally give B checked and A and C not.
				if (userAppShortcut.getShortcutId().equals(checkedUserAppShortcut.getShortcutId())) {
					userAppShortcut.setChecked(1);
					break;
				}
			}
			userAppShortcutList.add(userAppShortcut);
		}
		return userAppShortcutList;
	}

	/**
	 * 更新用户App快捷键集合<br>
	 * 
	 * @param userAppShortcutList
	 *            用户App快捷键集合
	 * @return
	 */
	private boolean updateUserAppShortcutList(List<UserAppShortcut> userAppShortcutList) {
		// 检查是否被修改过
		boolean isModified = false;
		// Entries are paired by index with _userAppShortcutList, so the page's list must come back
		// in the order it was posted and be no longer than it.
		for (int i = 0; i < userAppShortcutList.size(); i++) {
			UserAppShortcut newData = userAppShortcutList.get(i);
			UserAppShortcut oldData = _userAppShortcutList.get(i);
			// Only the checked flag is compared; for example, stored flags [1, 0] against page
			// flags [1, 1] count as modified at index 1.
			if (newData.getChecked() != oldData.getChecked()) {
				isModified = true;
				break;
			}
		}

		if (isModified) {
			DBDataUtil dbDataUtil = null;
			try {
				dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

				// 更新用户的快捷键集合
				for (int i = 0; i < userAppShortcutList.size(); i++) {
					UserAppShortcut userAppShortcut = userAppShortcutList.get(i);
					// Once anything differs, every entry, changed or not, gets the current time
					// and is upserted by primary key.
					userAppShortcut.setUpdateTime(System.currentTimeMillis());
					dbDataUtil.insertOrUpdateDataByPK("UserAppShortcut", userAppShortcut);
				}
			} catch (Exception e) {
				SSLog.e("UserShortcutChooseViewService.updateUserAppShortcutList", e.toString(), e);
			} finally {
				if (dbDataUtil != null) {
					dbDataUtil.close();
				}
			}
			isModified = true;
		}
		return isModified;
	}

	/**
	 * 设置标题样式<br>
	 * 
	 * @param state
	 * @param title
	 */
	private void setTitleSetting(int state, String title) {
		if (state == 2) {
			_titleLabelText.setText(title);
		}
	}

	/**
	 * 设置左边按钮样式<br>
	 * 
	 * @param state
	 */
	private void setLeftButtonSetting(int state) {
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
	 * 返回按钮点击事件<br>
	 */
	private void backBtnClick() {
		// Invokes the page function of this name; the save happens only if the page then calls
		// updateUserAppShortcutListBeforeDisappear.
		getThisView().callJavaScript("updateUserAppShortcutListBeforeDisappear", null);
	}

	/**
	 * 更新用户的App快捷键集合（Native方法）<br>
	 * 
	 * @param dataXml
	 *            当前的数据xml
	 */
	@SuppressWarnings("unchecked")
	public void updateUserAppShortcutListBeforeDisappear(String dataXml) {
		try {
			// A parse failure or an unusable list throws into the catch, which only logs, so
			// nothing is saved and no notification goes out.
			List<UserAppShortcut> userAppShortcutList = (List<UserAppShortcut>) XmlDeserializer.stringToObject(dataXml, ArrayList.class, CreditCardMateApplication.singleton());
			boolean isModified = updateUserAppShortcutList(userAppShortcutList);
			// The notification is sent only when some checked flag changed; it carries no payload.
			if (isModified) {
				// 发送快捷键已修改通知
				AppService.singleton().getDataService().postNotification("creditCard.shortcutModified", null);
			}
		} catch (Exception e) {
			SSLog.e("UserShortcutChooseViewService.updateUserAppShortcutListBeforeDisappear", e.toString(), e);
		}
	}
}
