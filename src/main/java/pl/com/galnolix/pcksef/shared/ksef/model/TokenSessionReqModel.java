/*
 * Collects the challenge, the encrypted token and a ContextIdentifier for a token-based session
 * request. The constructor sets challenge and encrypted token to empty strings. The context
 * identifier stays null until setContextIdentifier is called. All three are plain get/set fields
 * with no checks.
 */
package pl.com.galnolix.pcksef.shared.ksef.model;

import pl.com.galnolix.pcksef.shared.ksef.model.context.ContextIdentifier;

public class TokenSessionReqModel {

	//Challenge
	private String challenge;

	//ContextIdentifier
	private ContextIdentifier contextIdentifier = null;

	//EncryptedToken
	private String encryptedToken;

	public TokenSessionReqModel() {
		setChallenge(""); //Default Challenge Value
		setEncryptedToken(""); //Default EncryptedToken Value
	}

	public String getChallenge() {
		return challenge;
	}

	public ContextIdentifier getContextIdentifier() {
		return contextIdentifier;
	}

	public String getEncryptedToken() {
		return encryptedToken;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public void setContextIdentifier(ContextIdentifier contextIdentifierValue) {
		this.contextIdentifier = contextIdentifierValue;
	}

	public void setEncryptedToken(String encryptedToken) {
		this.encryptedToken = encryptedToken;
	}
}
