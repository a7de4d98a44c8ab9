/*
 * Holds one storage folder path, fixed by the package-private constructor and read back through
 * getFileStorageDirPath.
 */
package com.ralvevex.android.webcore;

/**
 * Where downloaded resources are kept: the res folder of the web root.
 */
public class ResourceFileManager {

	private String _fileStorageDirPath;

	ResourceFileManager(String fileStorageDirPath) {
		_fileStorageDirPath = fileStorageDirPath;
	}

	public String getFileStorageDirPath() {
		return _fileStorageDirPath;
	}
}
