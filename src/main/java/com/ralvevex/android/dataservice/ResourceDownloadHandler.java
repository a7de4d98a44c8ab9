/*
 * RalvevexDataService calls it on a web pool thread, where it may block until the download ends.
 */
package com.ralvevex.android.dataservice;

/**
 * Fetches a resource by its id into savePath; true when it is saved.
 */
public interface ResourceDownloadHandler {

	boolean downloadByResId(String resourceId, String savePath);
}
