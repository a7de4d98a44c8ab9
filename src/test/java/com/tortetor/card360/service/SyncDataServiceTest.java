package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.RalvevexApplication;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.UserBillInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
	public void aCommandMadeOnOneDeviceReachesTheUsersOtherDevice() throws Exception {
		String userId = login();
		UserBillInfo paid = new UserBillInfo();
		paid.setBillId("B0001");
		paid.setUserId(userId);
		paid.setPaymentStatus(1);
		SyncDataService.singleton().addSyncCmdWithUserId(userId, 0, "B0001", paid, null, null);
		SyncDataService.singleton().syncCloudUserDataOfDataTable("UserBillInfo", userId);
		assertEquals("0", scalar("select count(1) from SyncCmd"));

		// The second device: a fresh install (a new device id, an empty database) where the same user logs in.
		Field udid = RalvevexApplication.class.getDeclaredField("udid");
		udid.setAccessible(true);
		udid.set(null, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("RalvevexApplication", 0).edit().clear().commit();
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		for (String table : new String[] { "LoginUser", "UserBillInfo", "SyncStatus" }) {
			db.getSqliteUtil().executeUpdate("delete from " + table);
		}
		db.close();
		login();
		SyncDataService.singleton().syncCloudUserDataOfDataTable("UserBillInfo", userId);
		assertEquals("1", scalar("select paymentStatus from UserBillInfo where billId = 'B0001' and userId = 'U0001'"));
	}

	@Test
	public void theUsersBillsOnTheServerLandInTheLocalTablesOnce() throws Exception {
		String userId = login();
		int serverBills = 0;
		for (Bill bill : server.state().bills) {
			serverBills += bill.getUserId().equals(userId) ? 1 : 0;
		}
		assertEquals(serverBills, SyncDataService.singleton().downloadUserBill());
		assertEquals(String.valueOf(serverBills), scalar("select count(1) from Bill where userId = 'U0001'"));
		assertEquals("3", scalar("select count(1) from BillDetail where billId = 'B0001'"));
		assertEquals("朋友聚餐", scalar("select remark from BillDetailTag where billDetailId = 'D0002'"));
		assertEquals(0, SyncDataService.singleton().downloadUserBill());
	}
}
