/*
 * Checks the database that initApp leaves behind: every table exists, sync commands for
 * UserCardInfo insert, update and delete rows by their four-field key, and a bill bundle XML loads
 * bills, details, tags and import mails and replaces an older bill of the same month. Each test
 * opens a DBDataUtil after initApp and closes it in tearDown, with a BackendStandIn running as
 * proxy throughout.
 */
package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvevex.android.datacore.DBDataUtil;
import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.data.DB.SyncCmd;
import com.tortetor.card360.data.DB.UserCardInfo;
import com.tortetor.card360.data.View.UserMailData;

import FenriRo.XmlSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/** The local database as initApp sets it up, written by sync commands and bill downloads. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceDataTest {

	/**
	 * Every table initApp must create; a table added to the schema but missing here goes
	 * unchecked.
	 */
	private static final String[] TABLES = { "Bill", "BillDetail", "BillDetailTag", "BillDetailTagPic", "LoginUser",
			"UserBillInfo", "UserBillImpUserMail", "HandyAlbum", "BusinessBaseInfo", "UserCardInfo", "UserInfo",
			"AppStartPassword", "SyncCmd", "SyncStatus", "BillCalendarTag", "UserFavorite", "UserAppShortcut",
			"IapReceiptHistory", "UserSmsBank", "AppInfo" };

	private BackendStandIn backend;
	private DBDataUtil db;

	@Before
	public void setUp() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
		AppService.singleton().initApp();
		db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
	}

	@After
	public void tearDown() {
		db.close();
		backend.stop();
	}

	/**
	 * User id, bank type, partial number and owner name stay fixed so that every command targets
	 * the same row; only the action and the remark vary, and the card travels serialised to XML.
	 */
	private static SyncCmd cardCmd(int action, String remark) {
		UserCardInfo card = new UserCardInfo();
		card.setUserId("u1");
		card.setBankType(3);
		card.setCardPartialNum("1234");
		card.setOwnerName("A");
		card.setRemark(remark);
		SyncCmd cmd = new SyncCmd();
		cmd.setUserId("u1");
		cmd.setDataTable("UserCardInfo");
		cmd.setAction(action);
		cmd.setDataXml(XmlSerializer.objectToString(card, card.getClass()));
		return cmd;
	}

	@Test
	public void initAppCreatesEveryTableAndSyncCommandsUpsertAndDeleteByCompositeKey() throws Exception {
		for (String table : TABLES) {
			assertTrue(table, db.isTableExists(table));
		}
		SyncDataService sync = SyncDataService.singleton();
		// Action 0 and then action 1 on the same key must leave one row holding the second remark.
		sync.executeSyncCmd(cardCmd(0, "first"), db);
		sync.executeSyncCmd(cardCmd(1, "second"), db);
		UserCardInfo key = new UserCardInfo();
		key.setUserId("u1");
		key.setBankType(3);
		key.setCardPartialNum("1234");
		key.setOwnerName("A");
		assertEquals("second", ((UserCardInfo) db.findDataByPK("UserCardInfo", key)).getRemark());
		// A count of 1 shows the second command updated the row instead of adding one.
		assertEquals(1, db.getSqliteUtil().executeIntScalar("select count(1) from UserCardInfo"));

		// Action -1 deletes by key; the remark in this command plays no part.
		sync.executeSyncCmd(cardCmd(-1, ""), db);
		assertNull(db.findDataByPK("UserCardInfo", key));
	}

	@Test
	public void billBundleIsLoadedAndReplacesTheOldBillOfTheSameMonth() {
		LoginUser user = new LoginUser();
		user.setUserId("u1");
		// The load runs with u1 as the current login user, the same id the bills carry.
		LoginService.singleton().setCurrentLoginUser(user);
		List<UserMailData> mails = new ArrayList<UserMailData>();
		UserMailData mail = new UserMailData();
		mail.setUserMail("u1@mail.example");
		mails.add(mail);
		String bill = "<userId>u1</userId><bankType>3</bankType><billMonth>201312</billMonth><userName>A</userName>"
				+ "<mainCardPartialNum>1234</mainCardPartialNum>";
		SyncDataService sync = SyncDataService.singleton();

		// The load answers the number of bills it read, here 1.
		assertEquals(1, sync.loadUserBillIntoDBWithBillBundleXml("<UserBillBundle><billList><Bill><billId>b1</billId>"
				+ bill + "</Bill></billList><billDetailList><BillDetail><billDetailId>d1</billDetailId><billId>b1</billId>"
				+ "<amount>12.5</amount></BillDetail></billDetailList><billDetailTagList><BillDetailTag>"
				+ "<billDetailId>d1</billDetailId><categoryCode>03</categoryCode></BillDetailTag></billDetailTagList>"
				+ "</UserBillBundle>", mails));
		// The load creates a UserBillInfo row for the bill with paymentStatus 1.
		assertEquals(1, db.getSqliteUtil().executeIntScalar("select paymentStatus from UserBillInfo where billId = 'b1'"));
		assertEquals("03", db.getSqliteUtil().executeStringScalar("select categoryCode from BillDetailTag where billDetailId = 'd1'"));
		// Each mail passed in is recorded against the import.
		assertEquals(1, db.getSqliteUtil().executeIntScalar("select count(1) from UserBillImpUserMail where userMail = 'u1@mail.example'"));

		// Bill b2 has the same user, bank type, month, name and card as b1, so it replaces b1
		// together with b1's details; the empty mail list adds nothing.
		assertEquals(1, sync.loadUserBillIntoDBWithBillBundleXml("<UserBillBundle><billList><Bill><billId>b2</billId>"
				+ bill + "<paymentDueDate>20140110</paymentDueDate></Bill></billList><billDetailList></billDetailList>"
				+ "<billDetailTagList></billDetailTagList></UserBillBundle>", new ArrayList<UserMailData>()));
		// group_concat over Bill yields only "b2", so b1's row is gone.
		assertEquals("b2", db.getSqliteUtil().executeStringScalar("select group_concat(billId) from Bill"));
		assertEquals(0, db.getSqliteUtil().executeIntScalar("select count(1) from BillDetail where billId = 'b1'"));
	}
}
