/*
 * Carries the logged-in user's account fields; username and password have getters only, and
 * nothing in this class assigns them, so a new instance returns null for both.
 */
package com.renvibex.android.model.types;

/**
 * The logged-in user's account details; email, tel and country come from reply 513.
 */
public class SUserInfo {
	private String username;
	private String userpassword;
	private String useremail;
	private String usertel;
	private String usercountry;

	public String getUsername() {
		return username;
	}

	public String getUserpassword() {
		return userpassword;
	}

	public String getUseremail() {
		return useremail;
	}

	public void setUseremail(String useremail) {
		this.useremail = useremail;
	}

	public String getUsertel() {
		return usertel;
	}

	public void setUsertel(String usertel) {
		this.usertel = usertel;
	}

	public String getUsercountry() {
		return usercountry;
	}

	public void setUsercountry(String usercountry) {
		this.usercountry = usercountry;
	}
}
