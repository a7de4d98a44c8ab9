/*
 * Holds one user's mail string, which starts empty rather than null.
 */
package com.tortetor.card360.data.View;

public class UserMailData {
	private String userMail = "";

	public String getUserMail() {
		return userMail;
	}

	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}
}
