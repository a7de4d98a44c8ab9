/*
 * Extends Bill with one int payment status field, 0 until set.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.data.DB.Bill;

/**
 * A bill with the user's payment status.
 */
public class CreditCardMonthListData extends Bill {
	private int paymentStatus;

	public int getPaymentStatus() {
		return paymentStatus;
	}

	public void setPaymentStatus(int paymentStatus) {
		this.paymentStatus = paymentStatus;
	}
}
