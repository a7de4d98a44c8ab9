/*
 * Wires the app's data access together: one DBManager, a web service built with the configured
 * timeout, two executors and an optional download handler. postNotification fans a payload out to
 * web pages and to local broadcast receivers. addDownloadTaskWithResId runs on the web query pool
 * and posts its notification once the resource file exists.
 */
package com.ralvevex.android.dataservice;

import com.ralvevex.android.datacore.DBManager;
import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.webcore.LocalWebView;

import FenriRo.XmlSerializer;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's data: its local database, its web service, a queue for web queries (a few threads) and
 * one for local database work (one thread), notifications, and downloaded resources.
 */
public class RalvevexDataService implements DataService {

	private final RalvevexDataServiceConfig config;
	private final DBManager dbManager;
	private final RalvevexWebService webService;
	/**
	 * Four threads, so at most four web calls or downloads run at once; further tasks wait in the
	 * queue.
	 */
	private final ExecutorService queueForQueryWebService = Executors.newFixedThreadPool(4);
	/**
	 * One thread, so local database tasks run one after another in submission order.
	 */
	private final ExecutorService queueForQueryLocalDB = Executors.newSingleThreadExecutor();
	/**
	 * Optional; without it, a resource that is not already on disk is never fetched and never
	 * posted.
	 */
	private ResourceDownloadHandler resourceDownloadHandler;

	public RalvevexDataService(RalvevexDataServiceConfig config) {
		this.config = config;
		this.dbManager = new DBManager(RalvevexApplication.singleton(), config.getDbName());
		// The config holds seconds and the web service takes milliseconds; for example, 30 becomes
		// 30000.
		this.webService = new RalvevexWebService(config.getHttpRequestTimeout() * 1000);
	}

	public void setResourceDownloadHandler(ResourceDownloadHandler resourceDownloadHandler) {
		this.resourceDownloadHandler = resourceDownloadHandler;
	}

	@Override
	public DBManager getDbManager() {
		return dbManager;
	}

	public RalvevexWebService getWebService() {
		return webService;
	}

	public ExecutorService getQueueForQueryWebService() {
		return queueForQueryWebService;
	}

	public ExecutorService getQueueForQueryLocalDB() {
		return queueForQueryLocalDB;
	}

	/**
	 * Sends data to every live page as onNativeNotification(name, payload): a String as it is,
	 * null as "", any other object as its XML; then under the name as a local broadcast (its
	 * object under "result"), so a receiver runs after the pages' call is queued.
	 */
	public void postNotification(String name, Object data) {
		// Strings pass unchanged; any other object is serialized with its own runtime class as the
		// root.
		String payload = data == null ? "" : data instanceof String ? (String) data : XmlSerializer.objectToString(data, data.getClass());
		LocalWebView.postNotificationToPages(name, payload);
		RalvevexApplication.singleton().sendWrappedLocalBroadcast(name, data, "result");
	}

	/**
	 * Makes the resource resId available in the resource folder: when it is there, or once the
	 * download handler has saved it, resId is posted under notificationName; nothing is posted when
	 * the download fails.
	 */
	public void addDownloadTaskWithResId(final String resId, final String notificationName) {
		queueForQueryWebService.execute(new Runnable() {
			@Override
			public void run() {
				File dir = new File(config.getResourceStorageDirPath());
				File file = new File(dir, resId);
				// Rejects ids that resolve anywhere but directly inside the folder, such as a/b or
				// ../x; no notification is posted for them.
				if (!file.getParentFile().equals(dir)) {
					return;
				}
				// An existing file is posted without downloading; otherwise the handler's download
				// runs on this pool thread and holds one of its four threads until it returns.
				if (FileService.singleton().isExistsFile(file.getPath()) == 1
						|| (resourceDownloadHandler != null && resourceDownloadHandler.downloadByResId(resId, file.getPath()))) {
					postNotification(notificationName, resId);
				}
			}
		});
	}
}
