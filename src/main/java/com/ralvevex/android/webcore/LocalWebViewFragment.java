/*
 * Ties a fragment to its LocalWebView and to a ViewService made on first use, and forwards
 * lifecycle changes to that service. onResume and onPause fire the appear and disappear hooks only
 * while this fragment is on top of its container; pushView and popSelf fire them during
 * navigation. onDestroyView sends the unload events and schedules the view's release. Transition
 * params are a plain map that one screen sets and the next reads.
 */
package com.ralvevex.android.webcore;

import android.os.Handler;
import android.os.Looper;

import com.ralvevex.android.util.SSLog;

import java.util.HashMap;
import java.util.List;

/**
 * A controller whose screen is a local page. It holds the page, the transition params that the
 * page and its ViewService read, and the ViewService, found by simple name in the app's
 * ViewService package and made when first asked for.
 */
public class LocalWebViewFragment extends BaseViewController {

	protected int _viewContainerId;
	protected int _backStackEntryId;
	protected String _localPage;
	protected LocalWebView _webView;
	protected String _viewServiceName;
	private ViewService _viewService;
	/**
	 * Keyed by name; setting the same name again replaces its value.
	 */
	private final HashMap<String, String> _transitionParams = new HashMap<String, String>();

	@Override
	public int getViewContainerId() {
		return _viewContainerId;
	}

	@Override
	public void setViewContainerId(int value) {
		_viewContainerId = value;
	}

	@Override
	public int getBackStackEntryId() {
		return _backStackEntryId;
	}

	@Override
	public void setBackStackEntryId(int value) {
		_backStackEntryId = value;
	}

	public String getLocalPage() {
		return _localPage;
	}

	public void setLocalPage(String localPage) {
		_localPage = localPage;
	}

	/**
	 * The value comes first and the name second, the reverse of the map's put order.
	 */
	public void setTransitionParam(String value, String name) {
		_transitionParams.put(name, value);
	}

	public String getTransitionParamByName(String name) {
		return _transitionParams.get(name);
	}

	public LocalWebView getWebView() {
		return _webView;
	}

	public void setWebView(LocalWebView webView) {
		_webView = webView;
		// Links both ways, so the bridge inside the view can find this controller.
		webView._viewController = this;
	}

	public void callJavaScript(String fn, List<String> args) {
		if (_webView != null) {
			_webView.callJavaScript(fn, args);
		}
	}

	/**
	 * Null when the controller was made without a name, or the class cannot be made.
	 */
	public ViewService getThisViewService() {
		// With no activity, the package name is unknown. Null is returned without being cached, so
		// a later call can still make the service.
		if (_viewService == null && _viewServiceName != null && getActivity() != null) {
			try {
				// For package P and name Home, this loads P.ViewService.Home, which needs a public
				// no-argument constructor.
				_viewService = (ViewService) Class.forName(getActivity().getPackageName() + ".ViewService." + _viewServiceName).newInstance();
				_viewService.setThisView(this);
			} catch (Exception e) {
				SSLog.e("LocalWebViewFragment", "getThisViewService() " + _viewServiceName, e);
			}
		}
		return _viewService;
	}

	/* Every added fragment is resumed with its activity: only the one on top appears. */
	@Override
	public void onResume() {
		super.onResume();
		if (getTopViewController(getActivity(), getViewContainerId()) == this) {
			fireViewAppear();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getTopViewController(getActivity(), getViewContainerId()) == this) {
			fireViewDisappear();
		}
	}

	/**
	 * The web view is freed a moment later: a page may still answer a call made while it
	 * disappeared.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The unload events come after any disappear event that popSelf sent before the pop.
		if (getThisViewService() != null) {
			getThisViewService().viewWillUnload();
			getThisViewService().viewDidUnload();
		}
		// Captured in a local, so the scheduled release still hits this view even if _webView is
		// replaced later.
		final LocalWebView webView = _webView;
		if (webView != null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.release();
				}
			}, 1000);
		}
	}

	@Override
	protected void fireViewAppear() {
		if (getThisViewService() != null) {
			getThisViewService().viewWillAppear();
			getThisViewService().viewDidAppear();
		}
	}

	@Override
	protected void fireViewDisappear() {
		if (getThisViewService() != null) {
			getThisViewService().viewWillDisappear();
			getThisViewService().viewDidDisappear();
		}
	}
}
