/*
 * Holds one user's SMS bank entry: a bankCard string and a bankCard4 string, an SMS password, an
 * email address, an int bank type and a creation time. It is not Serializable and has no field
 * initializers, so strings read null and numbers read 0 until set.
 */
package com.tortetor.card360.data.DB;

public class UserSmsBank {
	private String  userId;
	private String  bankCard;
	private String  bankCard4;
	private String  smsPwd;
	private String  emailAddr;
	/**
	 * Bank type code; its values are not defined in this class.
	 */
	private int 	bankType;
	private long 	createTime;
	public int getBankType() {
		return bankType;
	}
	public void setBankType(int bankType) {
		this.bankType = bankType;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getBankCard() {
		return bankCard;
	}
	public void setBankCard(String bankCard) {
		this.bankCard = bankCard;
	}
	public String getBankCard4() {
		return bankCard4;
	}
	public void setBankCard4(String bankCard4) {
		this.bankCard4 = bankCard4;
	}
	public String getSmsPwd() {
		return smsPwd;
	}
	public void setSmsPwd(String smsPwd) {
		this.smsPwd = smsPwd;
	}
	public String getEmailAddr() {
		return emailAddr;
	}
	public void setEmailAddr(String emailAddr) {
		this.emailAddr = emailAddr;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

}
