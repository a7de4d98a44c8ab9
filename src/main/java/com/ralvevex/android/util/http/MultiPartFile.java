/*
 * Pairs a form field name with the file to send; writeMultipart reads both, and the part's
 * filename comes from the File.
 */
package com.ralvevex.android.util.http;

import java.io.File;

/**
 * A file to upload as one part of a multipart form, under the form field name.
 */
public class MultiPartFile {

	private File file;
	private String name;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
