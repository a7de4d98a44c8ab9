/*
 * Holds one pie slice per category code and name, with amount sums for rmb, dollar and disp and
 * count sums as ints. It only stores values.
 */
package com.tortetor.card360.data.View;

import java.math.BigDecimal;

public class PieGraphData {
	private String categoryCode;
	private String categoryName;
	/**
	 * BigDecimal rather than the double used in BarGraphData; these amount fields start null, not
	 * zero, so a caller must set them before doing arithmetic on them.
	 */
	private BigDecimal rmbAmountSum;
	private BigDecimal dollarAmountSum;
	private BigDecimal dispAmountSum;
	/**
	 * Count fields are ints and start at zero.
	 */
	private int rmbCountSum;
	private int dollarCountSum;
	private int dispCountSum;

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public BigDecimal getRmbAmountSum() {
		return rmbAmountSum;
	}

	public void setRmbAmountSum(BigDecimal rmbAmountSum) {
		this.rmbAmountSum = rmbAmountSum;
	}

	public BigDecimal getDollarAmountSum() {
		return dollarAmountSum;
	}

	public void setDollarAmountSum(BigDecimal dollarAmountSum) {
		this.dollarAmountSum = dollarAmountSum;
	}

	public BigDecimal getDispAmountSum() {
		return dispAmountSum;
	}

	public void setDispAmountSum(BigDecimal dispAmountSum) {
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
