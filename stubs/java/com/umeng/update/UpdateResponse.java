package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's answer about a newer app version (no registry serves
 * the SDK). The app reads only the version name.
 */
public class UpdateResponse {

	public String version;
}
