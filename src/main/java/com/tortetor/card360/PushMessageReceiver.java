package com.tortetor.card360;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortetor.card360.service.AppService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.util.http.HttpClientUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 百度Push消息处理receiver
 */
public class PushMessageReceiver extends BroadcastReceiver {
	/** TAG to Log */
	public static final String TAG = PushMessageReceiver.class
			.getSimpleName();

	/**
	 * Counts failed bind replies in a row. It is static, so it is shared by all receiver instances
	 * for the life of the process, and it returns to zero on the next successful bind.
	 */
	private static int _bindRetryCnt = 0;

	/**
	 * @param context       Context
	 * @param intent        接收的Intent for 指定消息
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, ">>> Receive intent: \r\n" + intent);

		// Three push-service actions are handled: plain messages, method replies such as bind, and
		// notification clicks. Any other action is ignored.
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			// 获取消息内容
			String message = intent.getExtras().getString(
					"message_string");

			Log.i(TAG, "onMessage: " + message);

		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			// 处理绑定等方法的返回数据

			// 方法
			final String method = intent
					.getStringExtra("method");
			// 方法返回错误码
			final int errorCode = intent.getIntExtra(
					"error_msg",
					0);
			// 返回内容
			final String content = new String(
					intent.getByteArrayExtra("content"));

			Log.d(TAG, "onMessage: method : " + method);
			Log.d(TAG, "onMessage: result : " + errorCode);
			Log.d(TAG, "onMessage: content : " + content);

			// Only bind replies are acted on. An errorCode of 0 means success, and any other value
			// counts as one more failed bind.
			if ("method_bind".equals(method)) {
				if (errorCode == 0) {
					// 重试次数归零
					_bindRetryCnt = 0;
					
					// 上报绑定成功的设备号
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							// Parsing and the HTTP report run on a worker thread because the
							// network call blocks and onReceive must return quickly. Any failure
							// is only logged and is not retried.
							try {
								// 获取百度推送服务生成的Device Id
								JSONObject jsonContent = new JSONObject(content);
								JSONObject jsonResponseParams = jsonContent
										.getJSONObject("response_params");
								// The device token is the user_id inside response_params. It is
								// stored in AppService before the report is sent, so it stays set
								// even if the report fails.
								String deviceToken = jsonResponseParams.getString("user_id");
								
								// 将绑定成功的裝置TOKEN写入AppService(全局使用)
								AppService.singleton().setDeviceToken(deviceToken);
								
								// 傳送裝置推播token與UUID給推播伺服器
								HttpClientUtil.doGet("https://ws.cardapp.example/cardWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[]{"serviceType","serviceMethod","uuid","pushNotiToken"}),
										ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.UserDeviceService", "reportDeviceToken", AppService.singleton().getUUID(), deviceToken}));
							} catch (Exception e) {
								SSLog.e("PushMessageReceiver", "onReceive()", e);
							}
						}
					}).start();
				}
				else {
					_bindRetryCnt++;
				}
			}
		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.notification.CLICK")) {
			Log.d(TAG, "intent=" + intent.toUri(0));

			// 通知被点击
			String customContentString = intent.getExtras().getString(
					"extra_extra_custom_content");

			Log.i(TAG, "clicked Notification customContentString:" + customContentString);

			// 內容如果開頭的第一個字是{即認定為json字串
			if (null != customContentString && customContentString.length() > 0
					&& customContentString.startsWith("{")) {
				
				// Only content that starts with "{" gets here. A parse error or a missing
				// notiAction key is caught below and the click is dropped.
				try {
					JSONObject customJsonContent = new JSONObject(customContentString);
					String notiAction = customJsonContent.getString("notiAction");
					SSLog.d("PushMessageReceiver", "notiAction:" + notiAction);
					if (notiAction != null) {
						// 先判斷程式有沒有在執行中
						ActivityManager am = (ActivityManager) context
								.getSystemService(Context.ACTIVITY_SERVICE);
						// Only the top task is checked. The app counts as running only when its
						// package owns the foreground activity and its process is in front, so an
						// app left in the background is treated as not running. Since Android 5 the
						// list holds only the app's own tasks, also in the background, and is empty
						// when it has none.
						List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
						ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
						ActivityManager.getMyMemoryState(process);
						boolean isAppRunning = false;
						String MY_PKG_NAME = "com.tortetor.card360";
						if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
								&& !list.isEmpty() && MY_PKG_NAME.equals(list.get(0).topActivity
								.getPackageName())) {
							isAppRunning = true;
						}
						// 如果程式沒有執行，那麼啟動程式，否則就發送廣播處理
						if (!isAppRunning) {
							// The action is kept in a static field for use after launch.
							// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
							// receiver context; FLAG_ACTIVITY_CLEAR_TOP makes the tab bar of a task
							// left in the background anew, not a second one over it.
							AppService._notiAction = notiAction;
							Intent aIntent = new Intent();
							aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							aIntent.setClass(context, MainTabBarActivity.class);
							context.startActivity(aIntent);
						} else {
							// 发送广播通知处理推播动作
							CreditCardMateApplication
									.singleton()
									.sendWrappedLocalBroadcast(
											"NOTIFICATION_NAME_PUSH_MESSAGE",
											notiAction, "result");
						}
					}
				}
				catch (Exception parJSONex) {
					SSLog.e("PushMessageReceiver", "onReceive()", parJSONex);
				}
			}
		}
	}
}
