/*
 * Checks SyncDataService against a BackendStandIn with the demo user logged in: a picture reaches
 * a second device through the BillDetailTagPic sync, server bills download once, and the timer
 * syncs only while the app's process is in front. The second device is imitated in-process by
 * clearing the cached device id, the app's shared preferences, the picture folder and the tables
 * that tie data to this install. scalar() opens and closes its own DBDataUtil for each query, so
 * it reads whatever earlier steps stored.
 */
package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.developer.natives.file.FileService;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillCalendarTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncDataServiceTest {

	private BackendStandIn server;

	@Before
	public void setUp() throws Exception {
		server = new BackendStandIn().start().useAsProxy();
		AppService.singleton().initApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Logs in with the demo password and answers the current user's id; the return code isn't
	 * checked here.
	 */
	private String login() throws Exception {
		LoginService.singleton().loginWithLoginId("demo@service.example", LoginServiceTest.pwdHash("demo1234"), System.currentTimeMillis());
		return LoginService.singleton().getCurrentLoginUser().getUserId();
	}

	private static String scalar(String sql) {
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			return db.getSqliteUtil().executeStringScalar(sql);
		} finally {
			db.close();
		}
	}

	@Test
	public void aPictureAddedOnOneDeviceReachesTheUsersOtherDevice() throws Exception {
		String userId = login();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.jpg");
		Files.write(picture.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
		// D0002 is the bill detail id that the second device later uses to find the row.
		String pictureId = BillDetailTagPicService.singleton()
				.addPictureCopyFromFilePath(picture.getPath(), picture.getPath(), "D0002", userId).getPictureId();
		SyncDataService.singleton().syncCloudUserDataOfDataTable("BillDetailTagPic", userId);
		// An empty SyncCmd table after the sync shows that the picture's command was sent.
		assertEquals("0", scalar("select count(1) from SyncCmd"));

		// The second device: a fresh install (a new device id, no pictures, an empty database) where the same user logs in.
		Field udid = RalvevexApplication.class.getDeclaredField("udid");
		udid.setAccessible(true);
		udid.set(null, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("RalvevexApplication", 0).edit().clear().commit();
		FileService.singleton().deleteDir(UserFileManager.getUserFileDirPathByTableName("BillDetailTagPic"));
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		// Emptying LoginUser, BillDetailTagPic and SyncStatus means the user must log in again and
		// the table's sync state starts over.
		for (String table : new String[] { "LoginUser", "BillDetailTagPic", "SyncStatus" }) {
			db.getSqliteUtil().executeUpdate("delete from " + table);
		}
		db.close();
		login();
		// The same table sync now pulls both the row and the picture file from the server.
		SyncDataService.singleton().syncCloudUserDataOfDataTable("BillDetailTagPic", userId);
		assertEquals("D0002", scalar("select billDetailId from BillDetailTagPic where pictureId = '" + pictureId + "'"));
		assertEquals("picture bytes", new String(Files.readAllBytes(BillDetailTagPicService.singleton().getPictureByPictureId(pictureId).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void theUsersBillsOnTheServerLandInTheLocalTablesOnce() throws Exception {
		String userId = login();
		int serverBills = 0;
		for (Bill bill : server.state().bills) {
			serverBills += bill.getUserId().equals(userId) ? 1 : 0;
		}
		// downloadUserBill answers the number of bills it stored, which must equal the server's
		// bills for this user.
		assertEquals(serverBills, SyncDataService.singleton().downloadUserBill());
		assertEquals(String.valueOf(serverBills), scalar("select count(1) from Bill where userId = 'U0001'"));
		assertEquals("3", scalar("select count(1) from BillDetail where billId = 'B0001'"));
		assertEquals("朋友聚餐", scalar("select remark from BillDetailTag where billDetailId = 'D0002'"));
		// A second download stores none, since the bills are already held.
		assertEquals(0, SyncDataService.singleton().downloadUserBill());
	}

	@Test
	public void aTimerTickSyncsOnlyWhileTheAppIsInFront() throws Exception {
		String userId = login();
		// a day memo waits for its sync
		BillCalendarTag memo = new BillCalendarTag();
		memo.setUserId(userId);
		memo.setDate("20140210");
		memo.setRemark("memo");
		SyncDataService.singleton().addSyncCmdWithUserId(userId, 0, memo.getDate(), memo, null, "remark");
		// the system lists none of the app's tasks (Android 5+)
		ShadowActivityManager am = shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
		// With an empty task list the tick treats the app as not running and sends nothing.
		am.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		SyncDataService.singleton().onTimerEvent();
		assertTrue(server.state().syncCmds.isEmpty());

		// the app in the background: Android 5+ still lists its own task
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainTabBarActivity.class);
		// A task for MainTabBarActivity is listed but the process importance is cached, so the
		// tick still sends nothing: being listed is not enough.
		am.setTasks(Collections.singletonList(task));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = Process.myPid();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		am.setProcesses(Collections.singletonList(process));
		SyncDataService.singleton().onTimerEvent();
		assertTrue(server.state().syncCmds.isEmpty());

		// in front, the tick sends the memo (a sync timer left by an earlier test may send it as well)
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		SyncDataService.singleton().onTimerEvent();
		// With foreground importance the waiting memo command reaches the server.
		assertFalse(server.state().syncCmds.isEmpty());
	}
}
