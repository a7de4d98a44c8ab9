/*
 * Plain settings bean read by RalvevexDataService: the timeout is converted there to milliseconds,
 * the folder is checked and filled by resource downloads, and the database name is passed to
 * DBManager.
 */
package com.ralvevex.android.dataservice;

/**
 * Settings of the data service: the HTTP timeout in seconds, the folder of downloaded resources and
 * the local database's file name.
 */
public class RalvevexDataServiceConfig {

	private int httpRequestTimeout;
	private String resourceStorageDirPath;
	private String dbName;

	public int getHttpRequestTimeout() {
		return httpRequestTimeout;
	}

	public void setHttpRequestTimeout(int httpRequestTimeout) {
		this.httpRequestTimeout = httpRequestTimeout;
	}

	public String getResourceStorageDirPath() {
		return resourceStorageDirPath;
	}

	public void setResourceStorageDirPath(String resourceStorageDirPath) {
		this.resourceStorageDirPath = resourceStorageDirPath;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
