/*
 * Manages the icon shortcuts shown to the user. Icons are downloaded by resource id into a local
 * shortcut directory on the data service's query queue. A notification is posted once the icon
 * file is present, either because it was already on disk or after a successful download. The
 * service also builds six default shortcuts and inserts them for the logged-in user, but only when
 * that user has no shortcut rows yet.
 */
package com.tortetor.card360.service;

import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.UserAppShortcut;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.util.http.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppShortcutService {
	private static AppShortcutService _singleton = null;

	/**
	 * This path comes from the virtual path "shortcut" and is the root that every icon path is
	 * built under.
	 */
	private String storageDirPath = FileService.singleton()
			.getRealPathByVirtualPath("shortcut");

	public String getStorageDirPath() {
		return storageDirPath;
	}

	public void setStorageDirPath(String storageDirPath) {
		this.storageDirPath = storageDirPath;
	}

	public static AppShortcutService singleton() {
		if (_singleton == null) {
			_singleton = new AppShortcutService();
		}
		return _singleton;
	}

	/**
	 * The resource id is appended as a file name, so it may contain path segments.
	 */
	public String getIconFilePathWithResId(String resId) {
		return storageDirPath + File.separator + resId;
	}

	/**
	 * Both paths are made canonical, and then the parents of filePath are walked upward until one
	 * equals the storage directory. With the storage directory at /a/shortcut, the id "icon.png"
	 * gives parent /a/shortcut and returns true, while "../x" resolves to /a/x, whose parent chain
	 * /a, / never matches, so it returns false. An empty id resolves to the storage directory
	 * itself, whose parent is /a, so it is also rejected.
	 */
	private boolean isInsideStorageDir(String filePath) throws IOException {
		File base = new File(storageDirPath + File.separator)
				.getCanonicalFile();
		File parent = new File(filePath).getCanonicalFile().getParentFile();
		while (parent != null) {
			if (parent.equals(base)) {
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}

	public void addDownloadTaskWithResId(final String resId,
			final String notificationName) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String saveToPath = getIconFilePathWithResId(resId);
				try {
					// A path that escapes the storage directory ends the task without downloading
					// anything and without posting a notification.
					if (!isInsideStorageDir(saveToPath)) {
						return;
					}
				} catch (IOException ex) {
					SSLog.e("AppShortcutService.addDownloadTaskWithResId",
							ex.toString(), ex);
					return;
				}
				// An icon that is already on disk is announced right away without downloading it
				// again.
				if (FileService.singleton().isExistsFile(saveToPath) == 1) {
					AppService.singleton().getDataService()
							.postNotification(notificationName, resId);
				} else {
					String url = ObjCStringFormat.stringWithFormat(
							"http://shortcut-icons.example/%@", resId);
					try {
						boolean returnValue = HttpClientUtil
								.doGetMethodDownloadWithEncodedUrl(url,
										saveToPath);
						// A notification is posted only when the download reports success; a false
						// result or an exception leaves listeners without any notification.
						if (returnValue) {
							AppService.singleton()
									.getDataService()
									.postNotification(notificationName, resId);
						}
					} catch (Exception ex) {
						SSLog.e("AppShortcutService.addDownloadTaskWithResId",
								ex.toString(), ex);
					}
				}
			}
		};
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(task);
	}

	/**
	 * All six entries use type 0 and sort number 0; the user id and checked state are filled in
	 * later by insertDefaultUserShortcutToDB.
	 */
	public List<UserAppShortcut> getDefaultUserShortcutList() {
		List<UserAppShortcut> userShortcutList = new ArrayList<UserAppShortcut>();
		UserAppShortcut data = null;
		data = createUserAppShortcutWithShortcutId("shortcut_handy_camera", 0,
				"shortcut_handy_camera.png", "随手拍", 0);
		userShortcutList.add(data);
		data = createUserAppShortcutWithShortcutId("shortcut_shake_shake", 0,
				"shortcut_shake_shake.png", "摇一摇", 0);
		userShortcutList.add(data);
		data = createUserAppShortcutWithShortcutId("shortcut_pay_warn_sms", 0,
				"shortcut_pay_warn_sms.png", "短信提醒", 0);
		userShortcutList.add(data);
		data = createUserAppShortcutWithShortcutId("shortcut_bill_calendar", 0,
				"shortcut_bill_calendar.png", "查日历", 0);
		userShortcutList.add(data);
		data = createUserAppShortcutWithShortcutId("shortcut_check_in", 0,
				"shortcut_check_in.png", "签到", 0);
		userShortcutList.add(data);
		data = createUserAppShortcutWithShortcutId("shortcut_lottery", 0,
				"shortcut_lottery.png", "抽奖", 0);
		userShortcutList.add(data);
		return userShortcutList;
	}

	/**
	 * Without a logged-in user whose id is non-empty, nothing is inserted.
	 */
	public void insertDefaultUserShortcutToDB() {
		if (LoginService.singleton().getCurrentLoginUser() == null
				|| LoginService.singleton().getCurrentLoginUser().getUserId() == null
				|| LoginService.singleton().getCurrentLoginUser().getUserId()
						.length() == 0) {
			return;
		}
		DBDataUtil dbDataUtil = null;
		try {
			dbDataUtil = AppService.singleton().getDataService().getDbManager()
					.createNewDBDataUtil();
			// quotes in the user id are doubled to keep the SQL literal intact
			String sql = ObjCStringFormat.stringWithFormat(
					"select count(1) from UserAppShortcut where userId = '%@'",
					LoginService.singleton().getCurrentLoginUser().getUserId()
							.replace("'", "''"));
			int shortcutCount = dbDataUtil.getSqliteUtil().executeIntScalar(
					sql);
			// Defaults are seeded only when the user has no shortcut rows at all, so the first
			// insert stops later calls from adding them again.
			if (shortcutCount > 0) {
				return;
			}
			List<UserAppShortcut> dataList = getDefaultUserShortcutList();
			for (int i = 0; i < dataList.size(); i++) {
				UserAppShortcut data = dataList.get(i);
				data.setUserId(LoginService.singleton().getCurrentLoginUser()
						.getUserId());
				data.setChecked(1);
				data.setUpdateTime(System.currentTimeMillis());
				// Rows are written by primary key (userId, shortcutId), so a repeated default
				// overwrites its row instead of adding a new one.
				dbDataUtil.insertOrUpdateDataByPK("UserAppShortcut", data);
			}
		} catch (Exception ex) {
			SSLog.e("AppShortcutService.insertDefaultUserShortcutToDB",
					ex.toString(), ex);
		} finally {
			if (dbDataUtil != null) {
				dbDataUtil.close();
			}
		}
	}

	/**
	 * This only copies the given values onto a new object; the user id, checked state and update
	 * time are left for the caller to set.
	 */
	public UserAppShortcut createUserAppShortcutWithShortcutId(
			String shortcutId, int shortcutType, String icon, String title,
			int sortNum) {
		UserAppShortcut userShortcut = new UserAppShortcut();
		userShortcut.setShortcutId(shortcutId);
		userShortcut.setShortcutType(shortcutType);
		userShortcut.setIcon(icon);
		userShortcut.setTitle(title);
		userShortcut.setSortNum(sortNum);
		return userShortcut;
	}
}
