/*
 * Pairs a reference number with an AuthenticationTokenModel. The constructor installs an empty
 * AuthenticationTokenModel and an empty reference number, so getAuthenticationToken returns null
 * only if a caller sets null.
 */
package pl.com.galnolix.pcksef.shared.ksef.model;

public class TokenSessionRespModel {

	//AuthenticationToken
	private AuthenticationTokenModel authenticationToken;

	//ReferenceNumber
	private String referenceNumber;

	public TokenSessionRespModel() {
		setAuthenticationToken(new AuthenticationTokenModel()); //Default AuthenticationToken Value
		setReferenceNumber(""); //Default ReferenceNumber Value
	}

	public AuthenticationTokenModel getAuthenticationToken() {
		return authenticationToken;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setAuthenticationToken(AuthenticationTokenModel authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	@Override
	public String toString() {
		// The token part is rendered by AuthenticationTokenModel.toString, so its lines follow the
		// header line.
		return "ReferenceNumber: " + getReferenceNumber() + "\nAuthenticationToken: \n" + getAuthenticationToken();
	}
}
