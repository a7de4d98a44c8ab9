package com.ralvevex.android.datacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortetor.card360.data.DB.UserCardInfo;
import com.tortetor.card360.data.View.UserCardInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBDataUtilTest {

	private static UserCardInfo card(String cardNum, String remark) {
		UserCardInfo card = new UserCardInfo();
		card.setUserId("u1");
		card.setBankType(3);
		card.setCardPartialNum("1234");
		card.setOwnerName("A");
		card.setCardNum(cardNum);
		card.setRemark(remark);
		return card;
	}

	@Test
	public void compositeKeyRowIsWrittenWholeFoundAsTheKeysClassAndDeleted() {
		DBDataUtil db = new DBManager(RuntimeEnvironment.getApplication(), "localDB").createNewDBDataUtil();
		try {
			assertFalse(db.isTableExists("UserCardInfo"));
			db.createTable(UserCardInfo.class, "userId,bankType,cardPartialNum,ownerName");
			assertTrue(db.isTableExists("UserCardInfo"));

			db.insertOrUpdateDataByPK("UserCardInfo", card("6222", "first"));
			db.insertOrUpdateDataByPK("UserCardInfo", card("", "second"));
			UserCardInfo other = card("9999", "other");
			other.setBankType(7);
			db.insertData("UserCardInfo", other);
			assertEquals(2, db.getSqliteUtil().executeIntScalar("select count(1) from UserCardInfo"));

			UserCardInfoData key = new UserCardInfoData();
			key.setUserId("u1");
			key.setBankType(3);
			key.setCardPartialNum("1234");
			key.setOwnerName("A");
			UserCardInfoData found = (UserCardInfoData) db.findDataByPK("UserCardInfo", key);
			assertEquals("second", found.getRemark());
			assertEquals("", found.getCardNum());

			db.deleteDataByPK("UserCardInfo", key);
			assertNull(db.findDataByPK("UserCardInfo", key));
			List<String> left = db.getSqliteUtil().findDataList("select cardNum from UserCardInfo", String.class);
			assertEquals("[9999]", left.toString());
			assertTrue(db.getSqliteUtil().findDataList("select * from UserCardInfo where 0", UserCardInfo.class).isEmpty());
		} finally {
			db.close();
		}
	}

	@Test
	public void closingOneOpenDBDataUtilLeavesTheOthersWorking() {
		DBManager manager = new DBManager(RuntimeEnvironment.getApplication(), "localDB");
		DBDataUtil first = manager.createNewDBDataUtil();
		DBDataUtil second = manager.createNewDBDataUtil();
		first.createTable(UserCardInfo.class, "userId,bankType,cardPartialNum,ownerName");
		first.close();
		first.close();
		second.insertOrUpdateDataByPK("UserCardInfo", card("6222", ""));
		assertEquals("6222", second.getSqliteUtil().executeStringScalar("select cardNum from UserCardInfo"));
		assertNull(second.getSqliteUtil().executeStringScalar("select cardNum from UserCardInfo where 0"));
		second.close();
	}
}
