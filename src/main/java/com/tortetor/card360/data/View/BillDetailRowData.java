/*
 * Extends BillDetail with tag columns: a category code, a remark, a hide-description flag and a
 * tag picture flag.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.data.DB.BillDetail;

/**
 * A bill detail row with its tag (category, remark) and whether it has tag pictures.
 */
public class BillDetailRowData extends BillDetail {
	private String categoryCode;
	private String remark;
	/**
	 * The int flags default to 0 and the Strings to null, since none is initialised.
	 */
	private int hideDescFlg;
	private int tagPicFlag;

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

	public int getTagPicFlag() {
		return tagPicFlag;
	}

	public void setTagPicFlag(int tagPicFlag) {
		this.tagPicFlag = tagPicFlag;
	}
}
