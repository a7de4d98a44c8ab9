/*
 * Carries a reference to its page fragment plus seven empty lifecycle hooks that subclasses
 * override. setThisView is package-private, so only this package attaches the fragment, and
 * getThisView returns null until it has done so.
 */
package com.ralvevex.android.webcore;

/**
 * The Java side of one page. Its public methods are what the page calls through the bridge
 * (target "viewService"); the seven view events are fired by its controller:
 * load, appear and disappear on each push, pop and pause, unload when the view goes.
 */
public class ViewService {

	private LocalWebViewFragment _thisView;

	public LocalWebViewFragment getThisView() {
		return _thisView;
	}

	void setThisView(LocalWebViewFragment value) {
		_thisView = value;
	}

	public void viewDidLoad() {
	}

	public void viewWillAppear() {
	}

	public void viewDidAppear() {
	}

	public void viewWillDisappear() {
	}

	public void viewDidDisappear() {
	}

	public void viewWillUnload() {
	}

	public void viewDidUnload() {
	}
}
