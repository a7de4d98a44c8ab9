/*
 * Flat holder of a bill detail's columns together with its tag's category code, category name,
 * remark and hide flag, one getter and setter per field.
 */
package com.tortetor.card360.data.View;

/**
 * A bill detail with its tag, for the tag editor.
 */
public class BillDetailTagInfo {
	/**
	 * String fields start null and numbers 0; the setters store what they are given without
	 * copying or checking.
	 */
	private String billDetailId;
	private String userId;
	private int bankType;
	private String cardPartialNum;
	/**
	 * Currency is an int code and amount a double; nothing here ties the amount to a currency or
	 * rounds it.
	 */
	private int currency;
	private double amount;
	/**
	 * Transaction date and description are kept as text and never parsed here.
	 */
	private String transDate;
	private String description;
	private String categoryCode;
	/**
	 * Carries the category name next to its code; the two are set separately, so nothing keeps
	 * them matching.
	 */
	private String categoryName;
	private String remark;
	/**
	 * An int flag, 0 until set.
	 */
	private int hideDescFlg;
	/**
	 * Create and update times are longs, 0 until set; neither is filled in automatically.
	 */
	private long createTime;
	private long updateTime;

	public String getBillDetailId() {
		return billDetailId;
	}

	public void setBillDetailId(String billDetailId) {
		this.billDetailId = billDetailId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getBankType() {
		return bankType;
	}

	public void setBankType(int bankType) {
		this.bankType = bankType;
	}

	public String getCardPartialNum() {
		return cardPartialNum;
	}

	public void setCardPartialNum(String cardPartialNum) {
		this.cardPartialNum = cardPartialNum;
	}

	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getHideDescFlg() {
		return hideDescFlg;
	}

	public void setHideDescFlg(int hideDescFlg) {
		this.hideDescFlg = hideDescFlg;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
