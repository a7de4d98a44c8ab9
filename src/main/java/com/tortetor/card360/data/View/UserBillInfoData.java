/*
 * Extends Bill with an int payment status and a long rank.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.data.DB.Bill;

/**
 * A bill with the user's payment status and its rank by due date.
 */
public class UserBillInfoData extends Bill {
	private int paymentStatus;
	/**
	 * A long, 0 until set; this class does not compute the rank.
	 */
	private long payDateRank;

	public int getPaymentStatus() {
		return paymentStatus;
	}

	public void setPaymentStatus(int paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public long getPayDateRank() {
		return payDateRank;
	}

	public void setPayDateRank(long payDateRank) {
		this.payDateRank = payDateRank;
	}
}
