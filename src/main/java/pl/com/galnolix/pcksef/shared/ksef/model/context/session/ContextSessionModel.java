/*
 * Holds an access token and a refresh token, each a SessionToken and both null after construction.
 * toString writes a labelled line only for a token that is set, so a new instance prints as an
 * empty string. Each token's text comes from SessionToken.toString, which already ends with its
 * own newline.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

public class ContextSessionModel {

	//AccessToken
	private SessionToken accessToken;

	//RefreshToken
	private SessionToken refreshToken;

	public ContextSessionModel() {
		setAccessToken(null); //Default AccessToken Value
		setRefreshToken(null); //Default RefreshToken Value
	}

	public SessionToken getAccessToken() {
		return accessToken;
	}

	public SessionToken getRefreshToken() {
		return refreshToken;
	}

	public void setAccessToken(SessionToken accessToken) {
		this.accessToken = accessToken;
	}

	public void setRefreshToken(SessionToken refreshToken) {
		this.refreshToken = refreshToken;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (getAccessToken() != null) {
			sb.append("AccessToken: ");
			sb.append(getAccessToken());
			sb.append("\n");
		}

		if (getRefreshToken() != null) {
			sb.append("RefreshToken: ");
			sb.append(getRefreshToken());
			sb.append("\n");
		}

		return sb.toString();
	}
}
