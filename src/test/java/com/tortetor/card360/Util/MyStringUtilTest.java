package com.tortetor.card360.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyStringUtilTest {

	@Test
	public void searchNodeInXmlCutsEachListOutOfABillBundle() {
		String bundle = "<Result><billList><Bill><billId>1</billId></Bill></billList>"
				+ "<billDetailList><BillDetail><billDetailId>7</billDetailId></BillDetail></billDetailList>"
				+ "<billDetailTagList></billDetailTagList></Result>";

		assertEquals("<billList><Bill><billId>1</billId></Bill></billList>",
				MyStringUtil.searchNodeInXml(bundle, "billList", 0));
		assertEquals("<billDetailList><BillDetail><billDetailId>7</billDetailId></BillDetail></billDetailList>",
				MyStringUtil.searchNodeInXml(bundle, "billDetailList", 0));
		assertEquals("<billDetailTagList></billDetailTagList>",
				MyStringUtil.searchNodeInXml(bundle, "billDetailTagList", 0));
		assertEquals("", MyStringUtil.searchNodeInXml(bundle, "cmdList", 0));
	}
}
