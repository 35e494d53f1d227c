/*
 * Holds a token string and its validUntil timestamp as text. On each call it converts that text to
 * a Date through Utils.DataString2Date, or further to epoch milliseconds. Both fields start as
 * empty strings.
 */
package pl.com.galnolix.pcksef.shared.ksef.model;

import java.util.Date;

import pl.com.galnolix.pcksef.shared.Utils;

public class AuthenticationTokenModel {

	//Token
	private String token;

	//ValidUntil
	private String validUntil;

	public AuthenticationTokenModel() {
		setToken(""); //Default Token Value
		setValidUntil(""); //Default ValidUntil Value
	}

	public String getToken() {
		return token;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public Date getValidUntilAsDate() {
		return Utils.DataString2Date(getValidUntil());
	}

	/**
	 * Calls getValidUntilAsDate and then getTime, so the result is the epoch milliseconds of
	 * whatever Date that conversion returns.
	 */
	public long getValidUntilDateAsLong() {
		return getValidUntilAsDate().getTime();
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}

	@Override
	public String toString() {
		return "Token: " +  getToken() + "\nValidUntil: \n" + getValidUntil();
	}
}
