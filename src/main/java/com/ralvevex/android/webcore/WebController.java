/*
 * Bundles the web root path, one NativeService registry and a ResourceFileManager for the root's
 * res subfolder, plus a debug flag shared by the whole process. The constructor derives the res
 * path from the root, e.g. a root of files/web gives files/web/res.
 */
package com.ralvevex.android.webcore;

import com.ralvevex.android.developer.RalvevexApplication;

import java.io.File;

/**
 * Holds the web root (where the web package is unpacked), the native-service registry that the
 * pages call, and the debug switch.
 */
public class WebController {

	/**
	 * Static, so one value applies to every controller; it stays false until setDebugMode is
	 * called, and web views read it when they apply their settings.
	 */
	private static boolean _debugMode = false;

	private final String _webRootDirPath;
	private final NativeService _nativeService = new NativeService();
	private final ResourceFileManager _resourceFileManager;

	WebController(String webRootDirPath) {
		_webRootDirPath = webRootDirPath;
		_resourceFileManager = new ResourceFileManager(webRootDirPath + File.separator + "res");
	}

	/**
	 * In debug mode the pages' web views can be inspected from a desktop browser.
	 */
	public static void setDebugMode(boolean debugMode) {
		_debugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return _debugMode;
	}

	public NativeService getNativeService() {
		return _nativeService;
	}

	public String getWebRootDirPath() {
		return _webRootDirPath;
	}

	/**
	 * The app's cache folder; callers create it when it is missing.
	 */
	public String getTempPath() {
		// A new File is built on each call; this only forms the path and does not create the
		// folder.
		return new File(RalvevexApplication.singleton().getCacheDir(), "temp").getAbsolutePath();
	}

	public ResourceFileManager getResourceFileManager() {
		return _resourceFileManager;
	}
}
