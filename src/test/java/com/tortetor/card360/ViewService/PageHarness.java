/*
 * Shared helpers for page tests: one static receiver files each local broadcast's result under its
 * action name in a concurrent map, and await polls that map while running the main looper. listen
 * must run before a call so its names are registered, and it drops anything earlier calls left
 * behind. callAndWait clears the map again, calls the view service and waits on the name given as
 * its last argument. stopListening unregisters the receiver, which all tests in the JVM share.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.call;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The page tests' harness: a page pushed as the app pushes it, and what Java posts under the names
 * that a test listens to, awaited.
 */
public final class PageHarness {

	/**
	 * Keyed by action: a later post under the same name replaces an earlier one, and await removes
	 * the entry it returns, so the next await waits for a fresh post.
	 */
	private static final Map<String, Object> posted = new ConcurrentHashMap<String, Object>();
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Object data = CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
			// ConcurrentHashMap rejects null values, so a null result is stored as an empty
			// string.
			posted.put(intent.getAction(), data == null ? "" : data);
		}
	};

	private PageHarness() {
	}

	/** Keeps what Java posts under these names from now on (null as ""), for await. */
	public static void listen(String... names) {
		posted.clear();
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(name);
		}
		LocalBroadcastManager.getInstance(CreditCardMateApplication.singleton()).registerReceiver(receiver, filter);
	}

	public static void stopListening() {
		LocalBroadcastManager.getInstance(CreditCardMateApplication.singleton()).unregisterReceiver(receiver);
	}

	/** Pushes the page over the first tab's top and lets it load. */
	public static CommonWebViewController open(MainTabBarActivity tabBar, Class<?> viewService, String localPage) {
		CommonWebViewController page = new CommonWebViewController(viewService.getSimpleName());
		page.setLocalPage(localPage);
		// The page goes on top of tab 0 whatever tab is showing; idle then runs the push and the
		// page's setup.
		StartExample.topOfTab(tabBar, 0).pushPageView(page, true);
		idle();
		return page;
	}

	/** Calls the page's ViewService with a notification name last, and waits for what is posted under it. */
	public static <T> T callAndWait(CommonWebViewController page, String method, Object... args) throws Exception {
		// Cleared first, so a stale post under the same name from an earlier call cannot satisfy
		// the wait.
		posted.clear();
		call(page, "viewService", method, args);
		// The last argument must be the name as a String; otherwise the cast throws
		// ClassCastException.
		return await((String) args[args.length - 1]);
	}

	/** What Java posts under the name, once it has. */
	@SuppressWarnings("unchecked")
	public static <T> T await(String name) throws InterruptedException {
		// up to 30 s: the app's one sync queue may first run the ticks of sync timers that earlier tests started
		for (int i = 0; i < 1500 && !posted.containsKey(name); i++) {
			Thread.sleep(20);
			idle();
		}
		// Fails with the name in its message when nothing came within the polling time.
		assertTrue("nothing posted under " + name, posted.containsKey(name));
		return (T) posted.remove(name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of that class in the tree. */
	public static <T extends View> T find(View view, Class<T> cls) {
		// Depth-first, starting with the view itself; returns null if no view in the tree matches.
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
