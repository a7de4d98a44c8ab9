package com.ralvevex.android.webcore;

import com.ralvevex.android.developer.RalvevexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
		ZipInputStream zip = new ZipInputStream(webPackage);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(webRoot, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = zip.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	public static WebController getWebController() {
		return _webController;
	}
}
