package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.View.SmsBankData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

	@Test
	public void smsBankListGivesEachBankItsSmsEntry() {
		SmsBankData data = SmsBankService.singleton().findSmsBankData(3, 0, 1);
		assertEquals("工商银行", data.getBankTypeName());
		assertEquals("95588", data.getSmsBankNo());
		// The editor fills the %@ with the fields whose flag is 1: last four digits, then the mailbox.
		assertEquals(1, data.getBankCard4DispFlag());
		assertEquals(1, data.getEmailAddrDispFlag());
		assertEquals("DZZD#1234#u1@mail.example",
				ObjCStringFormat.stringWithFormat(data.getSmsSendStr(), "1234", "u1@mail.example"));
		// Bill import opens the editor with smsType 0 for these banks, whatever the carrier.
		for (int bankType : new int[] { 3, 2, 1, 7, 12 }) {
			assertNotNull(SmsBankService.singleton().findSmsBankData(bankType, 0, 0));
		}
	}
}
