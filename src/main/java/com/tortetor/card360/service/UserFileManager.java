/*
 * Builds absolute folder paths under the web controller's root directory, either from a folder
 * name or from a table name mapped to its picture folder.
 */
package com.tortetor.card360.service;

import com.ralvevex.android.webcore.WebManager;

import java.io.File;

public class UserFileManager {

	public static String getUserFileDirPathWithDirName(String dirName) {

		return WebManager.getWebController().getWebRootDirPath()
				+ File.separator + dirName;
	}

	public static String getUserFileDirPathByTableName(String tableName) {

		String dirName = null;

		// Exact, case-sensitive names only; any other table name returns null.
		if (tableName.equals("BillDetailTagPic")) {
			// 账单详情（手动输入%%项目）项目图片
			dirName = "billDetailTagPics";

		} else if (tableName.equals("UserCardInfo")) {
			// 用户信用卡图片文件保存path
			dirName = "userCard";

		} else if (tableName.equals("AppShortcutSetting") || tableName.equals("UserAppShortcut")) {
			// App桌面快捷设置
			dirName = "shortcut";

		}

		if (dirName == null) {

			return null;
		}

		return getUserFileDirPathWithDirName(dirName);
	}
}
