/*
 * A WebView that loads files from the web root, holds scripts until the page has finished loading,
 * and lets page JavaScript call Java objects by reflection. callJavaScript builds a call
 * expression and posts it to the main thread, where it either runs at once or waits in the pending
 * list that onPageFinished drains. A static set of live views lets postNotificationToPages reach
 * every page, and release takes a view out of that set before destroying it. The owning fragment
 * sets _viewController, which NativeBridge uses to resolve the viewService and viewController
 * targets.
 */
package com.ralvevex.android.webcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvevex.android.util.SSLog;

import org.json.JSONArray;
import org.json.JSONObject;

import FenriRo.XmlSerializer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A web view showing a page of the web package, with JavaScript on and one interface,
 * "nativeBridge", through which the page calls its ViewService, its controller and the
 * registered native services.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class LocalWebView extends WebView {

	// A synchronized set; iterating it still needs its lock, which postNotificationToPages takes.
	// A view stays reachable here until release.
	private static final Set<LocalWebView> _liveWebViews = Collections.synchronizedSet(new HashSet<LocalWebView>());

	// Bound to the main looper because WebView methods must be called on the UI thread.
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/* Scripts asked for before the page has loaded; run in order once it has. */
	private final List<String> _pendingScripts = new ArrayList<String>();
	// Read and written only while holding _pendingScripts, so the check in callJavaScript and the
	// drain in onPageFinished cannot interleave.
	private boolean _pageLoaded = false;

	LocalWebViewFragment _viewController;

	public LocalWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		setWebViewClient(new WebViewClient() {
			/* A page's phone link (tel:) opens the dialer. */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					// Returning true keeps the web view from trying to load the tel: URL itself.
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// onPageFinished runs on the UI thread, so queued scripts run there in the order
				// they were asked for.
				super.onPageFinished(view, url);
				synchronized (_pendingScripts) {
					_pageLoaded = true;
					for (String script : _pendingScripts) {
						evaluateJavascript(script, null);
					}
					_pendingScripts.clear();
				}
			}
		});
		addJavascriptInterface(new NativeBridge(), "nativeBridge");
		// Registered as soon as it is built, so notifications sent before any page loads wait in
		// the pending list.
		_liveWebViews.add(this);
	}

	/**
	 * Loads a page by its path under the web root, e.g. "creditCard.html" or
	 * "res/12/information.htm".
	 */
	public void loadLocalPage(String localPage) {
		synchronized (_pendingScripts) {
			// Reset before loading, so scripts asked for during the new load wait for the new page
			// instead of running in the old one.
			_pageLoaded = false;
		}
		loadUrl("file://" + WebManager.getWebController().getWebRootDirPath() + File.separator + localPage);
	}

	/**
	 * Runs fn(arg0, arg1, ...) in the page, each argument as a string literal (null as null). It may
	 * be called from any thread and before the page has loaded.
	 */
	public void callJavaScript(String fn, List<String> args) {
		StringBuilder script = new StringBuilder(fn).append('(');
		if (args != null) {
			for (int i = 0; i < args.size(); i++) {
				if (i > 0) {
					script.append(',');
				}
				// JSONObject.quote escapes quotes and backslashes, so args ["O'Neil", null] give
				// fn("O'Neil",null);.
				script.append(args.get(i) == null ? "null" : JSONObject.quote(args.get(i)));
			}
		}
		final String js = script.append(");").toString();
		// Even a call made on the main thread is posted, so scripts run after the caller returns
		// and in call order.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (_pendingScripts) {
					if (!_pageLoaded) {
						_pendingScripts.add(js);
						return;
					}
				}
				// Runs outside the lock; by this point the page has loaded, so nothing else needs
				// queueing.
				evaluateJavascript(js, null);
			}
		});
	}

	/**
	 * Hands a notification to every live page as onNativeNotification(name, payload).
	 */
	public static void postNotificationToPages(String name, String payload) {
		List<String> args = new ArrayList<String>();
		args.add(name);
		args.add(payload);
		synchronized (_liveWebViews) {
			for (LocalWebView webView : _liveWebViews) {
				// Each view only posts its own script, so this loop returns quickly while holding
				// the set's lock.
				webView.callJavaScript("onNativeNotification", args);
			}
		}
	}

	/**
	 * Stops the page from getting notifications and frees the web view.
	 */
	void release() {
		// Removed before destroy, so a notification posted afterwards does not reach a destroyed
		// view.
		_liveWebViews.remove(this);
		destroy();
	}

	/**
	 * The one object the page sees. Methods are found by name (the services have no overloads);
	 * each JSON argument is converted to the parameter's type by position.
	 */
	private class NativeBridge {

		@JavascriptInterface
		public String call(String target, String method, String argsJson) {
			try {
				Object service;
				if ("viewService".equals(target)) {
					service = _viewController == null ? null : _viewController.getThisViewService();
				} else if ("viewController".equals(target)) {
					service = _viewController;
				} else {
					service = WebManager.getWebController().getNativeService().getService(target);
				}
				if (service == null) {
					SSLog.e("LocalWebView", "no native target " + target);
					return null;
				}
				// A null or empty argument string means no arguments.
				JSONArray args = new JSONArray(argsJson == null || argsJson.length() == 0 ? "[]" : argsJson);
				// The first public method with a matching name wins, including inherited ones.
				// Parameters beyond the end of the JSON array get defaults.
				for (Method m : service.getClass().getMethods()) {
					if (m.getName().equals(method)) {
						Class<?>[] types = m.getParameterTypes();
						Object[] values = new Object[types.length];
						for (int i = 0; i < types.length; i++) {
							values[i] = toJavaValue(args, i, types[i]);
						}
						Object result = m.invoke(service, values);
						if (result == null || result instanceof String) {
							// Null and strings go back to the page unchanged; any other result is
							// passed to XmlSerializer.objectToString with its runtime class.
							return (String) result;
						}
						if (result instanceof Object[]) {
							// an array (e.g. the option lists' String[]) goes to the page as a list
							result = Arrays.asList((Object[]) result);
						}
						return XmlSerializer.objectToString(result, result.getClass());
					}
				}
				SSLog.e("LocalWebView", "no method " + target + "." + method);
			} catch (Exception e) {
				SSLog.e("LocalWebView", "call " + target + "." + method, e);
			}
			return null;
		}

		private Object toJavaValue(JSONArray args, int index, Class<?> type) {
			if (type == int.class || type == Integer.class) {
				// optInt gives 0 for a missing or non-numeric entry, so both ["7"] and [7] yield
				// 7.
				return args.optInt(index);
			} else if (type == long.class || type == Long.class) {
				return args.optLong(index);
			} else if (type == double.class || type == Double.class) {
				return args.optDouble(index, 0);
			} else if (type == boolean.class || type == Boolean.class) {
				return args.optBoolean(index);
			}
			// Any other parameter type gets the entry as text: a JSON number 3 arrives as "3" and
			// an object as its JSON text. A parameter that is neither a string nor one of the
			// types above makes invoke fail, and call returns null.
			return args.isNull(index) ? null : String.valueOf(args.opt(index));
		}
	}
}
