/*
 * Checks that insertOrUpdateDataByPK with the same key replaces the whole stored row. A second
 * card that differs only in cardNum and remark leaves the stored cardNum as "", not the earlier
 * "6222".
 */
package com.ralvevex.android.datacore;

import static org.junit.Assert.assertEquals;

import com.tortetor.card360.data.DB.UserCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	public void aRowIsWrittenWholeSoAnEmptiedValueReplacesTheStoredOne() {
		DBDataUtil db = new DBManager(RuntimeEnvironment.getApplication(), "localDB").createNewDBDataUtil();
		try {
			// The key is the four columns that card() always fills the same way, so both writes
			// hit one row.
			db.createTable(UserCardInfo.class, "userId,bankType,cardPartialNum,ownerName");
			db.insertOrUpdateDataByPK("UserCardInfo", card("6222", "first"));
			db.insertOrUpdateDataByPK("UserCardInfo", card("", "second"));
			assertEquals("", db.getSqliteUtil().executeStringScalar("select cardNum from UserCardInfo"));
		} finally {
			db.close();
		}
	}
}
