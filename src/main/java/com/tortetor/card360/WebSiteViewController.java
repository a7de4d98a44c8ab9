/*
 * Adds a JavaScript-enabled WebView under the title bar of the common view layout and loads the
 * url given through setUrl. setUrl must be called before the view is created, because onCreateView
 * reads _url only once. The left title button finishes the hosting activity.
 */
package com.tortetor.card360;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tortetor.card360.CommonView.CommonViewController;

/**
 * Shows a web site (an offer's or a bank's page) below the title bar. It is always presented, so
 * the back button closes its activity.
 */
public class WebSiteViewController extends CommonViewController {

	private String _url;
	private WebView _webView;

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass call builds _contentLayout, _titleBarLayout and _leftBtn, which are used
		// below, so it must run first.
		super.onCreateView(inflater, container, savedInstanceState);

		_leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the whole activity rather than popping a screen.
				getActivity().finish();
			}
		});

		// Links open in this view, not in another browser.
		_webView = new WebView(getActivity());
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient());
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Positioned below the title bar by its id within the RelativeLayout, so the title bar
		// stays visible.
		webViewParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		_webView.setLayoutParams(webViewParams);
		_contentLayout.addView(_webView);
		_webView.loadUrl(_url);

		// The content layout, holding the title bar and the web view, becomes this controller's
		// view.
		return _contentLayout;
	}
}
