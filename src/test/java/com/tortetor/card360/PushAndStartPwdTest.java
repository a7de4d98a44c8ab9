/*
 * Drives the app's push receiver directly with the intents the push service broadcasts, then
 * checks where the tab bar ends up, and exercises the start-password screens through the user
 * centre's JavaScript bridge. Each test gets a fresh BackendStandIn, and most start the app
 * through StartExample.launch. Work posted by the receiver or the screens only runs when the main
 * looper is idled, so every step idles or polls before asserting. Some state lives in AppService
 * statics, such as _notiAction and the init flag, and tests reset what they change.
 */
package com.tortetor.card360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.data.DB.AppStartPassword;
import com.tortetor.card360.service.AppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

import standin.BackendStandIn;

/**
 * Push intents sent to the app's receiver as the push service would send them, and the start
 * password set from the user centre and asked for at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndStartPwdTest {

	/**
	 * A new instance for each test; it is started in start() and stopped in stop().
	 */
	private BackendStandIn backend;

	@Before
	public void start() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
	}

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * Runs every task already queued on the paused main looper; delayed tasks stay queued.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Wraps notiAction in the custom-content JSON, e.g. "1,A0002" becomes
	 * {"notiAction":"1,A0002"}, and delivers it as a notification click.
	 */
	private static void click(String notiAction) {
		Intent intent = new Intent("com.baidu.android.pushservice.action.notification.CLICK");
		intent.putExtra("extra_extra_custom_content", "{\"notiAction\":\"" + notiAction + "\"}");
		receive(intent);
	}

	/** As the system hands the push service's broadcast to the receiver that the manifest names. */
	private static void receive(Intent intent) {
		// Calls onReceive on a new receiver instead of sending a broadcast, so the receiver runs
		// at once; idling afterwards runs whatever it posted.
		new PushMessageReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
		idle();
	}

	/**
	 * Polls up to 500 times at 20 ms each, about 10 s, until the top page of the tab is localPage.
	 * On timeout it falls through, so the tab-id assertion or the caller's check reports the
	 * failure.
	 */
	private static CommonWebViewController awaitPage(MainTabBarActivity tabBar, int tab, String localPage) throws InterruptedException {
		for (int i = 0; i < 500 && !localPage.equals(StartExample.topOfTab(tabBar, tab).getLocalPage()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("tab" + tab, tabBar.getLocalActivityManager().getCurrentId());
		return StartExample.topOfTab(tabBar, tab);
	}

	@Test
	public void anOfferActionOpensTheOffersDetailOnTab1WhileTheAppRuns() throws Exception {
		MainTabBarActivity tabBar = StartExample.launch();
		click("1,A0002");
		CommonWebViewController page = awaitPage(tabBar, 1, "cardActivityDetail.html");
		assertEquals("A0002", page.getTransitionParamByName("activityCd"));
	}

	@Test
	public void aNewsActionDownloadsTheItemAndOpensItOnTab3() throws Exception {
		MainTabBarActivity tabBar = StartExample.launch();
		// The item's page must be absent before the click, so finding it afterwards proves the
		// click downloaded it.
		File page = new File(WebManager.getWebController().getWebRootDirPath(), "res/N0003/information.htm");
		assertFalse(page.exists());
		// The title itself holds a comma; the assertion below shows that everything after the
		// second comma is kept as the title.
		click("3,N0003,影院观影, 买一送一");
		CommonWebViewController news = awaitPage(tabBar, 3, "res" + File.separator + "N0003" + File.separator + "information.htm");
		assertTrue(page.isFile());
		assertEquals("影院观影, 买一送一", news.getTransitionParamByName("title"));
	}

	@Test
	public void aNewsActionAfterTheTabBarIsMadeAnewOpensOnTheNewTab3() throws Exception {
		MainTabBarActivity old = StartExample.launch();
		old.setCurrentTab(3);
		idle();
		// recreate() makes a new tab bar instance, and AppService is expected to hand out that new
		// one; the click must reach it, not the old one.
		old.recreate();
		idle();
		MainTabBarActivity tabBar = AppService.singleton().getMainTabBarActivity();
		assertFalse(tabBar == old);
		click("3,N0003,影院观影");
		assertEquals("N0003", awaitPage(tabBar, 3, "res" + File.separator + "N0003" + File.separator + "information.htm").getTransitionParamByName("infoId"));
	}

	@Test
	public void aClickStartsAndInitialisesTheAppAndOpensTheOffer() throws Exception {
		// the app has no task: the system lists none of its own
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		AppService.singleton().setInitFlag(0);
		click("1,A0001");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainTabBarActivity.class.getName(), intent.getComponent().getClassName());

		// Building the started activity completes initialisation (flag 1) and consumes the pending
		// action, which is why _notiAction is null afterwards.
		MainTabBarActivity tabBar = Robolectric.buildActivity(MainTabBarActivity.class, intent).setup().get();
		assertEquals(1, AppService.singleton().getInitFlag());
		assertEquals("A0001", awaitPage(tabBar, 1, "cardActivityDetail.html").getTransitionParamByName("activityCd"));
		assertNull(AppService._notiAction);
	}

	@Test
	public void aClickWhileTheAppIsInTheBackgroundBringsUpTheTabBarWithTheOffer() throws Exception {
		StartExample.launch();
		// Android 5+ still lists the app's own task while its process is in the background
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = Process.myPid();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		click("1,A0002");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainTabBarActivity.class.getName(), intent.getComponent().getClassName());
		// Here the action stays pending in the static field for the tab bar to pick up; it is
		// cleared so later tests in the same JVM do not see it.
		assertEquals("1,A0002", AppService._notiAction);
		AppService._notiAction = null;
	}

	@Test
	public void aBindReplyStoresTheDeviceTokenAndReportsItToTheServer() throws Exception {
		StartExample.launch();
		Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		intent.putExtra("method", "method_bind");
		intent.putExtra("error_msg", 0);
		// The reply content is UTF-8 JSON bytes; its user_id, u-778, is what becomes the device
		// token.
		intent.putExtra("content", "{\"response_params\":{\"user_id\":\"u-778\",\"channel_id\":\"c1\"}}".getBytes("UTF-8"));
		receive(intent);
		String uuid = AppService.singleton().getUUID();
		// Polls about 10 s because the token reaches the backend only after receive returns.
		for (int i = 0; i < 500 && (backend.state().devices.get(uuid) == null
				|| !"u-778".equals(backend.state().devices.get(uuid).getPushNotiToken())); i++) {
			Thread.sleep(20);
		}
		assertEquals("u-778", AppService.singleton().getDeviceToken());
		assertEquals("u-778", backend.state().devices.get(uuid).getPushNotiToken());
	}

	/** The password screen that the tab bar's activity started last. */
	private static StartPwdViewController presented(BaseViewControllerActivity[] host) {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		host[0] = Robolectric.buildActivity(BaseViewControllerActivity.class, intent).setup().get();
		return (StartPwdViewController) host[0].getSupportFragmentManager().findFragmentById(40);
	}

	/**
	 * Idles after each key so that each press is handled before the next one.
	 */
	private static void type(View view, String digits) {
		for (char digit : digits.toCharArray()) {
			key(view, String.valueOf(digit)).performClick();
			idle();
		}
	}

	/**
	 * Depth-first search for the first TextView whose text equals text; returns null when none
	 * matches.
	 */
	private static View key(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = key(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Looks the row up by the device UUID as primary key; null means no password is stored. The DB
	 * helper is closed even when the lookup throws.
	 */
	private static AppStartPassword storedPassword() {
		AppStartPassword key = new AppStartPassword();
		key.setUuid(AppService.singleton().getUUID());
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			return (AppStartPassword) db.findDataByPK("AppStartPassword", key);
		} finally {
			db.close();
		}
	}

	/**
	 * The message of the most recent alert; a test must have made one appear first.
	 */
	private static String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aPasswordSetTwiceIsAskedForAtTheNextStartAndOnlyTheRightDigitsPass() throws Exception {
		MainTabBarActivity tabBar = StartExample.launch();
		tabBar.setCurrentTab(4);
		CommonWebViewController userCenter = StartExample.topOfTab(tabBar, 4);
		Object bridge = shadowOf(userCenter.getWebView()).getJavascriptInterface("nativeBridge");
		// The bridge is reached by reflection with the same three string arguments the page's
		// JavaScript passes; setAccessible allows a class that is not public.
		Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
		call.setAccessible(true);
		BaseViewControllerActivity[] host = new BaseViewControllerActivity[1];

		call.invoke(bridge, "viewService", "gotoSetStartPwdView", "[0]");
		StartPwdViewController setting = presented(host);
		type(setting.getView(), "1234");
		// A second entry that differs raises the mismatch alert and stores nothing.
		type(setting.getView(), "1243");
		assertEquals("两次输入密码不匹配，请再试一次", lastAlert());
		assertNull(storedPassword());
		// After the mismatch only the confirmation is typed again: the first 1234 is kept, so one
		// more 1234 stores it.
		type(setting.getView(), "1234");
		assertEquals("1234", storedPassword().getPassword());
		// Confirming the success alert finishes the password screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(host[0].isFinishing());

		StartExample.launch();
		// The next start shows the same screen as a lock, with type 1 instead of the 0 used to
		// open it for setting.
		StartPwdViewController lock = presented(host);
		assertEquals(1, lock.getType());
		type(lock.getView(), "4321");
		assertEquals("当前密码输入不正确，请再试一次", lastAlert());
		// Back on the lock screen must not close it, or the lock could be skipped.
		host[0].onBackPressed();
		idle();
		assertFalse(host[0].isFinishing());
		type(lock.getView(), "1234");
		// The finish after the right digits is delayed, so the looper clock is advanced 200 ms to
		// run it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(host[0].isFinishing());
	}
}
