/*
 * Thin wrapper that passes every call to HttpClientUtil with one fixed timeout in milliseconds.
 * Plain GET and POST return the answer text; the download forms save the answer to a file and
 * return whether that worked.
 */
package com.ralvevex.android.dataservice;

import com.ralvevex.android.util.http.HttpClientUtil;
import com.ralvevex.android.util.http.MultiPartFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The data service's web calls, with its timeout. A failure answers null (or false).
 */
public class RalvevexWebService {

	private final int timeoutMillis;

	public RalvevexWebService(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public String doGet(String url, List<String> names, List<String> values) {
		return HttpClientUtil.doGet(url, names, values, timeoutMillis);
	}

	public String doPost(String url, List<String> names, List<String> values) {
		// Passes null as the file list, so this posts form fields only.
		return HttpClientUtil.doPost(url, names, values, null, timeoutMillis);
	}

	/** A POST when post is true, else a GET. */
	public String doBasic(String url, boolean post, List<String> names, List<String> values) {
		return post ? doPost(url, names, values) : doGet(url, names, values);
	}

	/** Saves the answer of a GET at savePath. */
	public boolean doDownloadToSave(String url, List<String> names, List<String> values, String savePath) {
		return HttpClientUtil.download("GET", url, names, values, null, savePath, timeoutMillis);
	}

	/** Posts the fields and the files (multipart) and saves the answer at savePath. */
	public boolean doUploadAndDownloadToSave(String url, List<String> names, List<String> values,
			List<String> fileParamNames, List<String> filePaths, String savePath) {
		List<MultiPartFile> files = new ArrayList<MultiPartFile>();
		// fileParamNames and filePaths are paired by index, so filePaths must be at least as long
		// as fileParamNames.
		for (int i = 0; i < fileParamNames.size(); i++) {
			MultiPartFile file = new MultiPartFile();
			file.setName(fileParamNames.get(i));
			file.setFile(new File(filePaths.get(i)));
			files.add(file);
		}
		// The parts are built from paths alone; this method does not check that the files exist.
		return HttpClientUtil.download("POST", url, names, values, files, savePath, timeoutMillis);
	}
}
