/*
 * Creates the single WebController for a named web root under the app's files folder, then unpacks
 * the web package zip into that root through FileService. getWebController returns null until
 * initWithWebPackageName has run, and calling it again replaces the controller.
 */
package com.ralvevex.android.webcore;

import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.developer.natives.file.FileService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Entry point of the web layer: installs the web package (a zip) under files/&lt;name&gt; and hands
 * out the one WebController.
 */
public class WebManager {

	private static WebController _webController;

	/**
	 * The controller is made first, so that it exists even when the package cannot be read. The
	 * package's files overwrite those of an older install; other files under the web root
	 * (downloaded res/, the user's pictures) stay.
	 */
	public static void initWithWebPackageName(String name, InputStream webPackage) throws IOException {
		File webRoot = new File(RalvevexApplication.singleton().getFilesDir(), name);
		_webController = new WebController(webRoot.getAbsolutePath());
		// An IOException from unpacking reaches the caller after _webController has already been
		// set.
		FileService.singleton().decompressZip(webPackage, webRoot.getPath());
	}

	public static WebController getWebController() {
		return _webController;
	}
}
