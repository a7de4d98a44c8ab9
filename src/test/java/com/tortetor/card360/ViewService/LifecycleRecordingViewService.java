package com.tortetor.card360.ViewService;

import com.tortetor.card360.CommonView.CommonViewService;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a page service that notes each view event it gets, in order.
 */
public class LifecycleRecordingViewService extends CommonViewService {

	public static final List<String> events = new ArrayList<String>();

	@Override
	public void viewDidLoad() {
		events.add("viewDidLoad");
		super.viewDidLoad();
	}

	@Override
	public void viewWillAppear() {
		events.add("viewWillAppear");
	}

	@Override
	public void viewDidAppear() {
		events.add("viewDidAppear");
		super.viewDidAppear();
	}

	@Override
	public void viewWillDisappear() {
		events.add("viewWillDisappear");
	}

	@Override
	public void viewDidDisappear() {
		events.add("viewDidDisappear");
		super.viewDidDisappear();
	}

	@Override
	public void viewWillUnload() {
		events.add("viewWillUnload");
	}

	@Override
	public void viewDidUnload() {
		events.add("viewDidUnload");
	}
}
