package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Umeng update SDK (no registry serves it). It asks no server: update()
 * answers the listener later on the main thread (after the caller has set it), with "no update"
 * (status 1), unless a test's own call to setAvailableUpdate has set one (status 0).
 */
public class UmengUpdateAgent {

	public static final int STATUS_HAS_UPDATE = 0;
	public static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener _listener;
	private static UpdateResponse _availableUpdate;

	/** For tests only: the newer version that the next update() reports, or null for none. */
	public static void setAvailableUpdate(UpdateResponse availableUpdate) {
		_availableUpdate = availableUpdate;
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener listener = _listener;
				if (listener == null) {
					return;
				}
				UpdateResponse response = _availableUpdate;
				listener.onUpdateReturned(response != null ? STATUS_HAS_UPDATE : STATUS_NO_UPDATE, response);
			}
		});
	}

	/** This stand-in never shows a dialog of its own. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		_listener = listener;
	}
}
