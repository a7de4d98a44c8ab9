package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's listener (no registry serves the SDK).
 * updateStatus 0 means a newer version is available.
 */
public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
