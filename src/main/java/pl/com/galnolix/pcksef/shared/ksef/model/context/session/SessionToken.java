/*
 * Holds a token string and its validUntil text, both empty after construction, with no date
 * conversion. toString prints each on its own line ending in a newline, and ContextSessionModel
 * adds one more newline after it.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

public class SessionToken {

	//Token
	private String token;

	//ValidUntil
	private String validUntil;

	public SessionToken() {
		setToken(""); //Default Token Value
		setValidUntil(""); //Default ValidUntil Value
	}

	public String getToken() {
		return token;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}

	@Override
	public String toString() {
		return "Token: " +  getToken() + "\nValidUntil: " + getValidUntil()+ "\n";
	}
}
