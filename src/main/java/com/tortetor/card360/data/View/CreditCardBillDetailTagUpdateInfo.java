/*
 * Carries a bill detail id with its tag picture count, category code, remark and hide flag.
 */
package com.tortetor.card360.data.View;

/**
 * What changed in a bill detail's tag.
 */
public class CreditCardBillDetailTagUpdateInfo {
	private String billDetailId;
	/**
	 * A count, not a flag; 0 until set.
	 */
	private int billDetailTagPicCount;
	private String categoryCode;
	private String remark;
	/**
	 * An int flag, 0 until set.
	 */
	private int hideDescFlg;

	public String getBillDetailId() {
		return billDetailId;
	}

	public void setBillDetailId(String billDetailId) {
		this.billDetailId = billDetailId;
	}

	public int getBillDetailTagPicCount() {
		return billDetailTagPicCount;
	}

	public void setBillDetailTagPicCount(int billDetailTagPicCount) {
		this.billDetailTagPicCount = billDetailTagPicCount;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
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
}
