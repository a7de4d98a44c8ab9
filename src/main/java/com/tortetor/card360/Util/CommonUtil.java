package com.tortetor.card360.Util;

import android.app.ActivityManager;
import android.content.Context;

import com.ralvevex.android.developer.RalvevexApplication;

import java.util.List;

public class CommonUtil {

	/**
	 * True when the app's process is in the foreground and the top activity of the most recent
	 * running task belongs to this app's package. The result relies on list.get(0), the task
	 * getRunningTasks(1) returns. Since Android 5 the list holds only the app's own tasks, also
	 * while the app is in the background, and is empty when it has none.
	 */
	public static boolean isAppRunningForeground() {

		ActivityManager am = (ActivityManager) RalvevexApplication.singleton().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(process);

		 if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && !list.isEmpty() && RalvevexApplication.singleton().getPackageName().equals(list.get(0).topActivity.getPackageName())){
			 return true;
		 }
		 return false;
		
	}
}
