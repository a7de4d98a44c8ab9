package com.ralvevex.android.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RalvevexDataServiceTest {

	private HttpServer server;
	private RalvevexDataService dataService;
	private final List<Object> received = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		// Answers a GET with its decoded query, and a multipart POST with the bytes of its file part.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			if ("GET".equals(exchange.getRequestMethod())) {
				answer = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").getBytes(StandardCharsets.UTF_8);
			} else {
				String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
				int start = body.indexOf("\r\n\r\n", body.indexOf("filename=")) + 4;
				answer = body.substring(start, body.lastIndexOf("\r\n--")).getBytes(StandardCharsets.ISO_8859_1);
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		RalvevexDataServiceConfig config = new RalvevexDataServiceConfig();
		config.setHttpRequestTimeout(10);
		config.setResourceStorageDirPath(FileService.singleton().getRealPathByVirtualPath("res"));
		config.setDbName("localDB");
		dataService = new RalvevexDataService(config);
	}

	@After
	public void tearDown() {
		server.stop(0);
		dataService.getQueueForQueryWebService().shutdownNow();
		dataService.getQueueForQueryLocalDB().shutdownNow();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/cloudDataService.do";
	}

	private void listen(String name) {
		LocalBroadcastManager.getInstance(RalvevexApplication.singleton()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(RalvevexApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result"));
			}
		}, new IntentFilter(name));
	}

	private void awaitReceived(int count) throws InterruptedException {
		for (int i = 0; i < 1000 && received.size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void notificationCarriesItsObjectToEveryReceiver() {
		listen("creditCard.refreshLocalUserBill");
		listen("creditCard.refreshLocalUserBill");
		List<String> data = ServiceSupportUtil.newList("a", "b");

		dataService.postNotification("creditCard.refreshLocalUserBill", data);
		ShadowLooper.idleMainLooper();

		assertEquals(2, received.size());
		assertSame(data, received.get(0));
		assertSame(data, received.get(1));
	}

	@Test
	public void getSendsEncodedParamsAndSyncZipGoesUpAndComesBack() throws Exception {
		assertEquals("serviceType=Login&authTicket=&name=张 三&x",
				dataService.getWebService().doGet(url(), ServiceSupportUtil.newList("serviceType", "authTicket", "name"),
						ServiceSupportUtil.newList("Login", null, "张 三&x")));

		// As SyncDataService does: request.xml zipped, uploaded, the answer saved and unzipped.
		FileService files = FileService.singleton();
		File temp = RalvevexApplication.singleton().getCacheDir();
		files.writeTextToFile(temp + "/req/data/request.xml", "<SyncUpdateRequest></SyncUpdateRequest>");
		files.compressZipFromDir(temp + "/req", temp + "/req.zip");
		assertTrue(dataService.getWebService().doUploadAndDownloadToSave(url(),
				ServiceSupportUtil.newList("serviceType", "serviceMethod"), ServiceSupportUtil.newList("Sync", "syncUpdate"),
				ServiceSupportUtil.newList("file"), ServiceSupportUtil.newList(temp + "/req.zip"), temp + "/resp/resp.zip"));
		files.decompressZip(temp + "/resp/resp.zip", temp + "/resp/out");

		assertEquals("<SyncUpdateRequest></SyncUpdateRequest>", files.readAllText(temp + "/resp/out/data/request.xml"));
		assertEquals(ServiceSupportUtil.newList("request.xml"), files.listFileNamesInDir(temp + "/resp/out/data", 0));
		assertTrue(files.listFileNamesInDir(temp + "/resp/out/res", 0).isEmpty());
		files.deleteFile(temp + "/resp");
		assertEquals(0, files.isExistsFile(temp + "/resp"));
	}

	@Test
	public void resourceIsDownloadedOnceThenPostedFromTheStore() throws Exception {
		final List<String> downloads = new ArrayList<String>();
		dataService.setResourceDownloadHandler(new ResourceDownloadHandler() {
			@Override
			public boolean downloadByResId(String resourceId, String savePath) {
				downloads.add(resourceId);
				FileService.singleton().writeTextToFile(savePath, "picture");
				return true;
			}
		});
		listen("pic.loaded");

		dataService.addDownloadTaskWithResId("p1", "pic.loaded");
		awaitReceived(1);
		dataService.addDownloadTaskWithResId("p1", "pic.loaded");
		dataService.addDownloadTaskWithResId("../p2", "pic.loaded");
		dataService.getQueueForQueryWebService().shutdown();
		dataService.getQueueForQueryWebService().awaitTermination(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();

		assertEquals(ServiceSupportUtil.newList("p1"), downloads);
		assertEquals(ServiceSupportUtil.newList((Object) "p1", "p1"), received);
	}
}
