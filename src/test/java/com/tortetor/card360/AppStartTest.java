/*
 * Runs the app against a BackendStandIn server and checks start-up and page navigation. The checks
 * cover the main activity's tabs and first page, and the JavaScript bridge from a page to the
 * native services. They also cover notifications held until the page finishes loading, the order
 * of view events across push and pop, the drag that pops a page, and presenting a page in its own
 * activity. Tests share the app singletons within the JVM. After each action the main looper is
 * idled, so queued work runs before the asserts.
 */
package com.tortetor.card360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.ViewService.AboutUsViewService;
import com.tortetor.card360.ViewService.CreditCardViewService;
import com.tortetor.card360.ViewService.LifecycleRecordingViewService;
import com.tortetor.card360.service.AppService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static BackendStandIn backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Started once for all tests of the class and stopped after the last one.
		backend = new BackendStandIn().start().useAsProxy();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	private static void idle() {
		// Runs everything queued on the main looper; pushes, pops and notifications all finish
		// there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CommonWebViewController newPage(String viewServiceName) {
		CommonWebViewController page = new CommonWebViewController(viewServiceName);
		// Every test page loads the local aboutUs.html, so which native service answers depends
		// only on the view service name.
		page.setLocalPage("aboutUs.html");
		return page;
	}

	@Test
	public void mainActivityInitsTheAppAndOpensFiveTabsWithTheCreditCardPage() throws Exception {
		// Reset so that launch() runs the app's initialisation again even if an earlier test
		// already did; the flag is expected to be 1 afterwards.
		AppService.singleton().setInitFlag(0);
		MainTabBarActivity tabBar = StartExample.launch();

		assertEquals(1, AppService.singleton().getInitFlag());
		assertSame(tabBar, AppService.singleton().getMainTabBarActivity());
		assertEquals(Arrays.asList("信用卡", "优惠", "商户", "资讯", "我的"), StartExample.texts(StartExample.tabBarOf(tabBar)));
		CommonWebViewController page = StartExample.topOfTab(tabBar, 0);
		File file = new File(WebManager.getWebController().getWebRootDirPath(), "creditCard.html");
		assertTrue(file.isFile());
		assertEquals("file://" + file.getPath(), shadowOf(page.getWebView()).getLastLoadedUrl());
		assertTrue(page.getThisViewService() instanceof CreditCardViewService);
		assertTrue(StartExample.texts(page.getTitleBarLayout()).contains(AppService.singleton().getTextByKey("creditCard.title")));
	}

	@Test
	public void pageCallsReachTheirServicesAndNotificationsReachThePage() throws Exception {
		CommonWebViewController page = newPage(AboutUsViewService.class.getSimpleName());
		StartExample.topOfTab(StartExample.launch(), 0).pushPageView(page, true);
		idle();
		Object bridge = shadowOf(page.getWebView()).getJavascriptInterface("nativeBridge");
		Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
		// Makes the reflective call work whatever the access of the bridge's class.
		call.setAccessible(true);

		// Arguments go in as a JSON array string and the result comes back as a string; the third
		// call shows that lists answer in the serializer's <List> XML.
		assertEquals("Android,1.0", call.invoke(bridge, "viewService", "getVersion", "[]"));
		assertEquals("关于我们", call.invoke(bridge, "appService", "getTextByKey", "[\"AboutUs.title\"]"));
		assertEquals("<List><String>1</String><String>2</String><String>3</String><String>4</String></List>",
				call.invoke(bridge, "commonOptionListService", "getInfoTypeValueOptions", "[]"));

		// a notification waits until the web engine has loaded the page
		AppService.singleton().getDataService().postNotification("UserInfoUpdated", "say \"0\"");
		idle();
		// Nothing has been evaluated yet, because the page never reported that it finished
		// loading.
		assertNull(shadowOf(page.getWebView()).getLastEvaluatedJavascript());
		shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), "");
		// Both the name and the payload are quoted as JavaScript strings, so the payload's quotes
		// reach the page escaped.
		assertEquals("onNativeNotification(\"UserInfoUpdated\",\"say \\\"0\\\"\");", shadowOf(page.getWebView()).getLastEvaluatedJavascript());
	}

	@Test
	public void pushThenPopSelfFiresTheViewEventsInOrderAndRestoresTheTabBar() throws Exception {
		MainTabBarActivity tabBar = StartExample.launch();
		CommonWebViewController home = StartExample.topOfTab(tabBar, 0);
		CommonWebViewController first = newPage(LifecycleRecordingViewService.class.getSimpleName());
		CommonWebViewController second = newPage(LifecycleRecordingViewService.class.getSimpleName());
		// The recorder's list is static, so it is emptied first to drop events left by earlier
		// tests.
		LifecycleRecordingViewService.events.clear();

		home.pushPageView(first, true);
		idle();
		first.pushPageView(second, true);
		idle();
		assertSame(second, StartExample.topOfTab(tabBar, 0));
		second.popSelf();
		idle();
		assertSame(first, StartExample.topOfTab(tabBar, 0));
		// While a pushed page is on top the tab bar is hidden; it shows again only once the tab's
		// home page is back, which is checked at the end.
		assertEquals(View.GONE, StartExample.tabBarOf(tabBar).getVisibility());
		first.popSelf();
		idle();
		List<String> events = LifecycleRecordingViewService.events;
		// Each recorder instance prefixes its events with a running number; the first page's
		// number is read, and the second page must be that number plus one, so counts left by
		// earlier tests don't matter.
		int number = Integer.parseInt(events.get(0).substring(0, events.get(0).indexOf('.')));
		String one = number + ".", two = (number + 1) + ".";
		// On push the lower page disappears without unloading; on pop the upper page disappears
		// and unloads before the lower page appears again. E.g. if the first number is 7, the list
		// runs 7.viewDidLoad … 8.viewDidUnload, then 7.viewWillAppear.
		assertEquals(Arrays.asList(one + "viewDidLoad", one + "viewWillAppear", one + "viewDidAppear",
				one + "viewWillDisappear", one + "viewDidDisappear",
				two + "viewDidLoad", two + "viewWillAppear", two + "viewDidAppear",
				two + "viewWillDisappear", two + "viewDidDisappear", two + "viewWillUnload", two + "viewDidUnload",
				one + "viewWillAppear", one + "viewDidAppear",
				one + "viewWillDisappear", one + "viewDidDisappear", one + "viewWillUnload", one + "viewDidUnload"), events);
		assertSame(home, StartExample.topOfTab(tabBar, 0));
		assertEquals(View.VISIBLE, StartExample.tabBarOf(tabBar).getVisibility());
	}

	/** A finger put down on the page's web view and moved by (dx, dy) steps, then lifted. */
	private static void drag(CommonWebViewController page, int steps, float dx, float dy) {
		View web = page.getWebView();
		// With width 800, ten steps of (40, 100) end the finger 400 right and 1000 down from
		// (10,10).
		float x = 10, y = 10;
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < steps; i++) {
			x += dx;
			y += dy;
			// Event times 1 to steps lie between the down at 0 and the up at steps+1, so the
			// events stay in order.
			web.dispatchTouchEvent(MotionEvent.obtain(0, i + 1, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		web.dispatchTouchEvent(MotionEvent.obtain(0, steps + 1, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void aRightwardDragPopsThePageAndAScrollDriftingRightDoesNot() throws Exception {
		MainTabBarActivity tabBar = StartExample.launch();
		CommonWebViewController home = StartExample.topOfTab(tabBar, 0);
		CommonWebViewController page = newPage(AboutUsViewService.class.getSimpleName());
		home.pushPageView(page, true);
		idle();
		int width = page.getView().getWidth();
		assertTrue(width > 0);

		// Half the width to the right but 1.25 widths down: mostly vertical, so the page must
		// stay.
		drag(page, 10, width / 20f, width / 8f);
		assertSame(page, StartExample.topOfTab(tabBar, 0));
		// The same half-width move with no vertical part must pop back to the home page.
		drag(page, 10, width / 20f, 0);
		assertSame(home, StartExample.topOfTab(tabBar, 0));
	}

	@Test
	public void presentPageViewOpensTheControllerInItsOwnActivityAndDismissSelfClosesIt() throws Exception {
		CommonWebViewController page = newPage(AboutUsViewService.class.getSimpleName());
		StartExample.topOfTab(StartExample.launch(), 0).presentPageView(page, true);
		idle();
		// Presenting starts an activity instead of pushing; the shadow records the intent, and the
		// test builds the activity from it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BaseViewControllerActivity.class.getName(), intent.getComponent().getClassName());

		BaseViewControllerActivity presented = Robolectric.buildActivity(BaseViewControllerActivity.class, intent).setup().get();
		// 40 is the view id whose fragment is the shown controller, the same id that top() reads
		// in PictureScreensTest.
		assertSame(page, presented.getSupportFragmentManager().findFragmentById(40));
		page.dismissSelf(true);
		// dismissSelf(true) finishes the activity that was presenting the page.
		assertTrue(presented.isFinishing());
	}
}
