/*
 * Extends Activity with the name of its bank, null until set.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.data.DB.Activity;

/**
 * A card activity as listed, with its bank's name.
 */
public class CardActivityData extends Activity {
	private String bankName;

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
}
