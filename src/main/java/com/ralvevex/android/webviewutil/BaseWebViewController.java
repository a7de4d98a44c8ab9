/*
 * Extends the page fragment with navigation and dialogs. pushPageView uses the default slide
 * animations when animated is true, presentPageView hands the controller to
 * BaseViewControllerActivity, and showAlert builds an AlertDialog whose buttons report their index
 * back to the page through callJavaScript. The animation ids are static, so setting them affects
 * every controller, and they stay 0 until set. handleViewEvent forwards lifecycle event names to
 * the page's onNativeNotification function.
 */
package com.ralvevex.android.webviewutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webcore.LocalWebView;
import com.ralvevex.android.webcore.LocalWebViewFragment;
import com.ralvevex.android.webcore.WebController;

import java.util.ArrayList;
import java.util.List;

/**
 * A page controller with the app's navigation: animated push, present in a new activity,
 * dismiss, and alerts that answer the page. These may be called from any
 * thread; the work runs on the UI thread.
 */
public class BaseWebViewController extends LocalWebViewFragment {

	private static int _defaultFragmentPushAnimSlideIn = 0;
	private static int _defaultFragmentPushAnimSlideOut = 0;

	public static void setDefaultFragmentPushAnimSlideIn(int animId) {
		_defaultFragmentPushAnimSlideIn = animId;
	}

	public static void setDefaultFragmentPushAnimSlideOut(int animId) {
		_defaultFragmentPushAnimSlideOut = animId;
	}

	public void pushPageView(BaseViewController viewController, boolean animated) {
		if (animated) {
			pushView(viewController, _defaultFragmentPushAnimSlideIn, _defaultFragmentPushAnimSlideOut);
		} else {
			pushView(viewController);
		}
	}

	/**
	 * Shows the controller as the base of a new activity.
	 */
	public void presentPageView(BaseViewController viewController, boolean animated) {
		BaseViewControllerActivity.presentViewController(getActivity(), viewController);
	}

	/**
	 * Closes the activity that this controller was presented in.
	 */
	public void dismissSelf(boolean animated) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().finish();
			}
		});
	}

	/**
	 * One button a title; a tap calls the page's function jsCallback (when given) with the
	 * button's index.
	 */
	public void showAlert(final String title, final String message, final List<String> buttonTitles, final String jsCallback) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title).setMessage(message).setCancelable(false);
				// Only the first three titles are used, because the dialog has one positive, one
				// negative and one neutral slot; a null or empty list gives a dialog with no
				// buttons.
				for (int i = 0; buttonTitles != null && i < buttonTitles.size() && i < 3; i++) {
					// The index is captured as a string on each pass, e.g. the third title sends
					// "2". The listener's which argument is a dialog button constant, not this
					// index.
					final String index = String.valueOf(i);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsCallback != null) {
								List<String> args = new ArrayList<String>();
								args.add(index);
								callJavaScript(jsCallback, args);
							}
						}
					};
					// Index 0 goes to the positive slot, 1 to the negative and 2 to the neutral;
					// the platform decides where each slot appears on screen.
					if (i == 0) {
						builder.setPositiveButton(buttonTitles.get(i), listener);
					} else if (i == 1) {
						builder.setNegativeButton(buttonTitles.get(i), listener);
					} else {
						builder.setNeutralButton(buttonTitles.get(i), listener);
					}
				}
				builder.show();
			}
		});
	}

	/**
	 * No native spinner is shown, so there is none to stop.
	 */
	public void stopWaitingSpinnerAnimating() {
	}

	/**
	 * A new web view for this controller's page; the caller places it and calls setWebView.
	 */
	protected LocalWebView createWebView() {
		return new LocalWebView(getActivity());
	}

	/**
	 * Runs after the page has been asked for: in debug mode its web view can be inspected.
	 */
	protected void loadWebViewSettings() {
		// This is a static WebView switch, so it applies to every web view in the process, not
		// only this one.
		WebView.setWebContentsDebuggingEnabled(WebController.isDebugMode());
	}

	/**
	 * Tells the page of a view event, as the notification of that name.
	 */
	protected void handleViewEvent(String eventName) {
		List<String> args = new ArrayList<String>();
		args.add(eventName);
		// The second argument is an empty payload, so the page receives, for example,
		// ("viewDidAppear", "").
		args.add("");
		callJavaScript("onNativeNotification", args);
	}
}
