/*
 * Records each view lifecycle call into a shared static list as "n.event", where n is the
 * instance's creation number, so a test can check the order of calls across several pages. Only
 * viewDidLoad, viewDidAppear and viewDidDisappear also pass the call on to CommonViewService.
 */
package com.tortetor.card360.ViewService;

import com.tortetor.card360.CommonView.CommonViewService;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a page service that notes each view event it gets, in order, behind its number
 * (the order in which the services were made).
 */
public class LifecycleRecordingViewService extends CommonViewService {

	/**
	 * Shared by all instances and never cleared here; a test must clear it itself.
	 */
	public static final List<String> events = new ArrayList<String>();
	private static int made;
	/**
	 * made counts instances across the whole process, so the first service made gets 1.
	 */
	private final int number = ++made;

	@Override
	public void viewDidLoad() {
		events.add(number + ".viewDidLoad");
		super.viewDidLoad();
	}

	@Override
	public void viewWillAppear() {
		events.add(number + ".viewWillAppear");
	}

	@Override
	public void viewDidAppear() {
		events.add(number + ".viewDidAppear");
		super.viewDidAppear();
	}

	@Override
	public void viewWillDisappear() {
		events.add(number + ".viewWillDisappear");
	}

	@Override
	public void viewDidDisappear() {
		events.add(number + ".viewDidDisappear");
		super.viewDidDisappear();
	}

	@Override
	public void viewWillUnload() {
		events.add(number + ".viewWillUnload");
	}

	@Override
	public void viewDidUnload() {
		events.add(number + ".viewDidUnload");
	}
}
