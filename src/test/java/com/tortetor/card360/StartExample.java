/*
 * Launches the app the way a device would and exposes helpers that other tests share: launch()
 * returns the tab bar, topOfTab finds the web page on a tab, and tabBarOf and texts read what is
 * on screen. launch() marks the app's task as running, builds MainActivity, and polls the main
 * looper until MainActivity starts the tab bar, then builds that activity from the same intent.
 * The start test prints the activity names, the tab bar and title bar texts, and the loaded URL of
 * tab 0.
 */
package com.tortetor.card360;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevex.android.webviewutil.CommonWebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.BackendStandIn;

/**
 * The start example (README, "Start"): does the host's part and no more. It starts the backend
 * stand-in, points the proxy settings at it, launches MainActivity under Robolectric, runs the
 * looper until the tab bar shows, and prints what is on screen.
 *
 *     mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The backend is stopped in finally, so a failed launch leaves no server running.
		BackendStandIn backend = new BackendStandIn().start().useAsProxy();
		try {
			MainTabBarActivity tabBar = launch();
			CommonWebViewController page = topOfTab(tabBar, 0);
			String url = shadowOf(page.getWebView()).getLastLoadedUrl();
			System.out.println("activity:  " + tabBar.getClass().getSimpleName() + ", tab 0: "
					+ tabBar.getLocalActivityManager().getActivity("tab0").getClass().getSimpleName());
			System.out.println("tab bar:   " + texts(tabBarOf(tabBar)));
			System.out.println("title bar: " + texts(page.getTitleBarLayout()));
			System.out.println("page:      " + url + (new File(url.substring("file://".length())).isFile() ? " (loaded from the web root)" : " (missing)"));
		} finally {
			backend.stop();
		}
	}

	/**
	 * Starts MainActivity, lets the looper run until it opens the tab bar, and opens that. As a
	 * device would, the host lists the app's task as running (the sync timer asks for it).
	 */
	public static MainTabBarActivity launch() throws InterruptedException {
		// Without this listed task the app would count as not running.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainTabBarActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// setup() runs create, start and resume, so MainActivity's start-up work is queued on the
		// looper.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = null;
		// Up to 3000 rounds of 20 ms, about 60 s, for MainActivity to start the next activity;
		// each round idles the looper so its posted work can run.
		for (int i = 0; i < 3000 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return Robolectric.buildActivity(MainTabBarActivity.class, next).setup().get();
	}

	public static CommonWebViewController topOfTab(MainTabBarActivity tabBar, int index) {
		// Tab activities are registered under ids "tab0", "tab1" and so on, and each holds its
		// page in the fragment with id 40.
		FragmentActivity tab = (FragmentActivity) tabBar.getLocalActivityManager().getActivity("tab" + index);
		return (CommonWebViewController) tab.getSupportFragmentManager().findFragmentById(40);
	}

	/**
	 * The bar under the tab's screen: the main layout's second child.
	 */
	public static View tabBarOf(MainTabBarActivity tabBar) {
		// Descends from the content view to its first child, the main layout, then takes that
		// layout's second child.
		return ((ViewGroup) ((ViewGroup) tabBar.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	/**
	 * The texts shown in a view and its children, in order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Only visible TextViews contribute text; invisible ViewGroups are still searched, and
		// their visible TextViews still count.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
