/*
 * Holds one transaction date string, null until set.
 */
package com.tortetor.card360.data.View;

/**
 * A date that has bill details, for the calendar.
 */
public class BillDetailCalendarData {
	private String transDate;

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
}
