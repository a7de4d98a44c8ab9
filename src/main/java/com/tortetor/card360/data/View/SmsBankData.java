/*
 * Holds one bank notification setup: the bank type, the sms or email channel with its number,
 * model and text to send, the card number and its last four digits, a service code, an email
 * address, and int flags that control what gets shown. The flags are only stored; nothing in this
 * class applies them to the other fields.
 */
package com.tortetor.card360.data.View;

public class SmsBankData {
	private int bankType;						// 銀行タイプ
	private String bankTypeName;				// 銀行名称
	/**
	 * An int code, with smsTypeName holding its display name; nothing here keeps the two
	 * consistent.
	 */
	private int smsType;						// 短信/email種類
	private String smsTypeName;			// 短信/email名称
	private String smsBankNo;				// 短信/email番号
	private String smsModel;				// 短信/email機種
	private String smsSendStr;			// 短信/emailテキスト
	private String bankCard;				    // 所有銀聯卡号
	/**
	 * Stored on its own rather than cut from bankCard, so setting bankCard does not change this
	 * field.
	 */
	private String bankCard4;				// 所有銀聯卡号後4位
	private String smsPwd;					// 通知服務コード
	/**
	 * The allowed values of this flag and of emailAddrDispFlag are not defined in this class.
	 */
	private int smsPwdDispFlag;		// 服務パスワード表示flag
	private String emailAddr;				// 通知Email
	private int  emailAddrDispFlag;		//電子メール表示flag
	/**
	 * Sets how bankCard is shown.
	 */
	private int  bankCardDispFlag;		//カードために、0：なし（表示なし）、1：後4位のみ、2：全部

	/**
	 * An int code with no values defined here.
	 */
	private int mobilType;					// 終端タイプ
	/**
	 * Sets how the card is shown. Unlike bankCardDispFlag, value 2 shows a masked form rather than
	 * the whole number.
	 */
	private int bankCard4DispFlag;		//カードために、0：なし（表示なし）、1：後4位、2：前6位+"*"+後4位	

	public int getBankType() {
		return bankType;
	}

	public void setBankType(int bankType) {
		this.bankType = bankType;
	}

	public String getBankTypeName() {
		return bankTypeName;
	}

	public void setBankTypeName(String bankTypeName) {
		this.bankTypeName = bankTypeName;
	}

	public int getSmsType() {
		return smsType;
	}

	public void setSmsType(int smsType) {
		this.smsType = smsType;
	}

	public String getSmsTypeName() {
		return smsTypeName;
	}

	public void setSmsTypeName(String smsTypeName) {
		this.smsTypeName = smsTypeName;
	}

	public String getSmsBankNo() {
		return smsBankNo;
	}

	public void setSmsBankNo(String smsBankNo) {
		this.smsBankNo = smsBankNo;
	}

	public String getSmsModel() {
		return smsModel;
	}

	public void setSmsModel(String smsModel) {
		this.smsModel = smsModel;
	}

	public String getSmsSendStr() {
		return smsSendStr;
	}

	public void setSmsSendStr(String smsSendStr) {
		this.smsSendStr = smsSendStr;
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

	public int getBankCardDispFlag() {
		return bankCardDispFlag;
	}

	public void setBankCardDispFlag(int bankCardDispFlag) {
		this.bankCardDispFlag = bankCardDispFlag;
	}
	
	public int getBankCard4DispFlag() {
		return bankCard4DispFlag;
	}

	public void setBankCard4DispFlag(int bankCard4DispFlag) {
		this.bankCard4DispFlag = bankCard4DispFlag;
	}

	public int getSmsPwdDispFlag() {
		return smsPwdDispFlag;
	}

	public void setSmsPwdDispFlag(int smsPwdDispFlag) {
		this.smsPwdDispFlag = smsPwdDispFlag;
	}

	public int getEmailAddrDispFlag() {
		return emailAddrDispFlag;
	}

	public void setEmailAddrDispFlag(int emailAddrDispFlag) {
		this.emailAddrDispFlag = emailAddrDispFlag;
	}
	
	public int getMobilType() {
		return mobilType;
	}

	public void setMobilType(int mobilType) {
		this.mobilType = mobilType;
	}

}
