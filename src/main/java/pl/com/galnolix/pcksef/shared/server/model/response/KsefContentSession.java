/*
 * IKsefContent variant holding one TokenSessionRespModel in a single field. The plain setter and
 * getter write and read it with no check.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.TokenSessionRespModel;

/**
 * Reply with a new token session (key tokenSessionResp).
 */
public class KsefContentSession implements IKsefContent {
	/**
	 * Null until the setter or the deserializer fills it.
	 */
	private TokenSessionRespModel tokenSessionResp;

	public TokenSessionRespModel getTokenSessionResp() {
		return tokenSessionResp;
	}

	public void setTokenSessionResp(TokenSessionRespModel tokenSessionResp) {
		this.tokenSessionResp = tokenSessionResp;
	}
}
