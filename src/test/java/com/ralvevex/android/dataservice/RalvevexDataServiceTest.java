/*
 * Drives a real data service with a stub download handler and local broadcasts. It checks that a
 * resource id is fetched only the first time, that a later request is answered from the stored
 * file, and that an id with a ".." part is neither downloaded nor posted. Each test builds its own
 * service and shuts both queues down afterwards.
 */
package com.ralvevex.android.dataservice;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RalvevexDataServiceTest {

	private RalvevexDataService dataService;
	/**
	 * Filled by the receivers on the main looper; awaitReceived polls its size.
	 */
	private final List<Object> received = new ArrayList<Object>();

	@Before
	public void setUp() {
		RalvevexDataServiceConfig config = new RalvevexDataServiceConfig();
		config.setHttpRequestTimeout(10);
		// Downloaded resources are saved under "res", where later requests look for them.
		config.setResourceStorageDirPath(FileService.singleton().getRealPathByVirtualPath("res"));
		config.setDbName("localDB");
		dataService = new RalvevexDataService(config);
	}

	@After
	public void tearDown() {
		dataService.getQueueForQueryWebService().shutdownNow();
		dataService.getQueueForQueryLocalDB().shutdownNow();
	}

	private void listen(String name) {
		LocalBroadcastManager.getInstance(RalvevexApplication.singleton()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast's "result" payload is recorded in arrival order.
				received.add(RalvevexApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result"));
			}
		}, new IntentFilter(name));
	}

	private void awaitReceived(int count) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
		// broadcasts sent from the queue threads get delivered.
		for (int i = 0; i < 1000 && received.size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void resourceIsDownloadedOnceThenPostedFromTheStore() throws Exception {
		final List<String> downloads = new ArrayList<String>();
		dataService.setResourceDownloadHandler(new ResourceDownloadHandler() {
			@Override
			public boolean downloadByResId(String resourceId, String savePath) {
				downloads.add(resourceId);
				// Writes a file at the given path as a download would, so the next request finds
				// it stored.
				FileService.singleton().writeTextToFile(savePath, "picture");
				return true;
			}
		});
		listen("pic.loaded");

		dataService.addDownloadTaskWithResId("p1", "pic.loaded");
		// Waiting for the first post makes sure the file is saved before the second request for
		// p1, so that request must be served from the store.
		awaitReceived(1);
		dataService.addDownloadTaskWithResId("p1", "pic.loaded");
		dataService.addDownloadTaskWithResId("../p2", "pic.loaded");
		// shutdown lets the queued tasks finish while accepting no new ones, and the idle
		// afterwards delivers what they posted.
		dataService.getQueueForQueryWebService().shutdown();
		dataService.getQueueForQueryWebService().awaitTermination(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();

		assertEquals(ServiceSupportUtil.newList("p1"), downloads);
		// Two posts carrying "p1", and none at all for "../p2".
		assertEquals(ServiceSupportUtil.newList((Object) "p1", "p1"), received);
	}
}
