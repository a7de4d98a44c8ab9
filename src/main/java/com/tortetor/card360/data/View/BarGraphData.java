/*
 * Holds the totals for one yearMonth bar: amount sums as doubles and count sums as ints, each for
 * rmb, dollar and disp. It only stores values, and fields stay null or zero until set.
 */
package com.tortetor.card360.data.View;

public class BarGraphData {
	/**
	 * A plain String with no format check, so callers must agree on how the year and month are
	 * written.
	 */
	private String yearMonth;
	private double rmbAmountSum;
	private double dollarAmountSum;
	/**
	 * Nothing here keeps disp in step with the rmb and dollar sums; whoever fills the bean sets
	 * all three.
	 */
	private double dispAmountSum;
	private int rmbCountSum;
	private int dollarCountSum;
	private int dispCountSum;

	public String getYearMonth() {
		return yearMonth;
	}

	public void setYearMonth(String yearMonth) {
		this.yearMonth = yearMonth;
	}

	public double getRmbAmountSum() {
		return rmbAmountSum;
	}

	public void setRmbAmountSum(double rmbAmountSum) {
		this.rmbAmountSum = rmbAmountSum;
	}

	public double getDollarAmountSum() {
		return dollarAmountSum;
	}

	public void setDollarAmountSum(double dollarAmountSum) {
		this.dollarAmountSum = dollarAmountSum;
	}

	public double getDispAmountSum() {
		return dispAmountSum;
	}

	public void setDispAmountSum(double dispAmountSum) {
		this.dispAmountSum = dispAmountSum;
	}

	public int getRmbCountSum() {
		return rmbCountSum;
	}

	public void setRmbCountSum(int rmbCountSum) {
		this.rmbCountSum = rmbCountSum;
	}

	public int getDollarCountSum() {
		return dollarCountSum;
	}

	public void setDollarCountSum(int dollarCountSum) {
		this.dollarCountSum = dollarCountSum;
	}

	public int getDispCountSum() {
		return dispCountSum;
	}

	public void setDispCountSum(int dispCountSum) {
		this.dispCountSum = dispCountSum;
	}
}
