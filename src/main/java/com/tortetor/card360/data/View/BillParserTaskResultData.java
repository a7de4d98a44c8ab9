/*
 * Pairs a bill parser task with the list of bills it produced.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillParserTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a bill import task and the bills it found.
 */
public class BillParserTaskResultData {
	private BillParserTask billParserTaskData;
	private List<Bill> billList;

	/**
	 * Both fields start non-null, an empty task and an empty list, so callers can add bills
	 * without a null check.
	 */
	public BillParserTaskResultData() {
		billParserTaskData = new BillParserTask();
		billList = new ArrayList<Bill>();
	}

	public BillParserTask getBillParserTaskData() {
		return billParserTaskData;
	}

	public void setBillParserTaskData(BillParserTask billParserTaskData) {
		this.billParserTaskData = billParserTaskData;
	}

	public List<Bill> getBillList() {
		// Returns the list itself, so adding to it changes this object's bills.
		return billList;
	}

	public void setBillList(List<Bill> billList) {
		// Replaces the list; passing null makes getBillList return null.
		this.billList = billList;
	}
}
