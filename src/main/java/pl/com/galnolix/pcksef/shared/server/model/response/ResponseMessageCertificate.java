/*
 * Pairs a private key string with a validity flag; valid starts false and the key null until their
 * setters run.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

public class ResponseMessageCertificate {
	private String privateKey;
	private boolean valid;

	public String getPrivateKey() {
		return privateKey;
	}

	public boolean isValid() {
		return valid;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public ResponseMessageCertificate() {
		super();
	}
}
