/*
 * Builds the page screen in onCreateView: a white RelativeLayout with a title bar from
 * createTitleBarLayout and, below it, a web view from createWebView that is registered with
 * setWebView and then loads the local page. Subclasses can replace either factory. Once the tree
 * is built, the view service's viewDidLoad runs first and the page is then sent the same event.
 */
package com.ralvevex.android.webviewutil;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvevex.android.developer.RalvevexApplication;

/**
 * The app's page screen: a title bar with the page's web view below it, driven by the ViewService
 * named in the constructor.
 */
public class CommonWebViewController extends BaseWebViewController {

	protected RelativeLayout _contentLayout;
	protected TitleBar _titleBarLayout;
	protected String _title;

	public CommonWebViewController() {
	}

	public CommonWebViewController(String viewServiceName) {
		// _viewServiceName is inherited and names the page's ViewService; the no-argument
		// constructor leaves it unset.
		_viewServiceName = viewServiceName;
	}

	/**
	 * Shown when the title bar is made, so it is set before the view is.
	 */
	public void setTitle(String title) {
		_title = title;
	}

	public TitleBar getTitleBarLayout() {
		return _titleBarLayout;
	}

	public RelativeLayout getContentLayout() {
		return _contentLayout;
	}

	/**
	 * The whole view exists before the ViewService's viewDidLoad; the page may still be loading.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			// Records which container holds this fragment; without a container the previous value
			// is kept.
			_viewContainerId = container.getId();
		}
		_contentLayout = new RelativeLayout(getActivity());
		_contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_contentLayout.setBackgroundColor(Color.WHITE);

		_titleBarLayout = createTitleBarLayout();
		_contentLayout.addView(_titleBarLayout);

		_webView = createWebView();
		setWebView(_webView);
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The BELOW rule needs the title bar's id, and createTitleBarLayout gives the bar a fresh
		// one.
		webViewParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		_webView.setLayoutParams(webViewParams);
		_contentLayout.addView(_webView);
		_webView.loadLocalPage(getLocalPage());
		loadWebViewSettings();

		if (getThisViewService() != null) {
			getThisViewService().viewDidLoad();
		}
		handleViewEvent("viewDidLoad");
		return _contentLayout;
	}

	/**
	 * A bar 44dp high showing the title.
	 */
	protected TitleBar createTitleBarLayout() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setId(RalvevexApplication.singleton().newViewId());
		titleBar.setTitle(_title);
		// 44 dp converted to pixels and truncated, e.g. 132 px at density 3.0.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		titleBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return titleBar;
	}
}
