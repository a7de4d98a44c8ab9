/*
 * Extends UserCardInfo with credit and cash advance limits, bill and due dates, and the bank's
 * name and phone.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.data.DB.UserCardInfo;

/**
 * A user's card with its limits and dates from the latest bill.
 */
public class UserCardInfoData extends UserCardInfo {
	/**
	 * Limits are doubles, 0 until set.
	 */
	private double creditLimit;
	private double cashAdvanceLimit;
	/**
	 * Dates are strings, never parsed here, and null until set.
	 */
	private String billDate;
	private String paymentDueDate;
	/**
	 * Bank name and phone, null until set.
	 */
	private String bankName;
	private String bankPhone;

	public double getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(double creditLimit) {
		this.creditLimit = creditLimit;
	}

	public double getCashAdvanceLimit() {
		return cashAdvanceLimit;
	}

	public void setCashAdvanceLimit(double cashAdvanceLimit) {
		this.cashAdvanceLimit = cashAdvanceLimit;
	}

	public String getBillDate() {
		return billDate;
	}

	public void setBillDate(String billDate) {
		this.billDate = billDate;
	}

	public String getPaymentDueDate() {
		return paymentDueDate;
	}

	public void setPaymentDueDate(String paymentDueDate) {
		this.paymentDueDate = paymentDueDate;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankPhone() {
		return bankPhone;
	}

	public void setBankPhone(String bankPhone) {
		this.bankPhone = bankPhone;
	}
}
