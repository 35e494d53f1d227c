/*
 * IKsefContent variant wrapping one ContextSessionModel, read and written through a plain getter
 * and setter.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.context.session.ContextSessionModel;

/**
 * Reply with the session's tokens (key tokens).
 */
public class KsefContentSessionToken implements IKsefContent {
	/**
	 * Null until the setter or the deserializer fills it.
	 */
	private ContextSessionModel tokens;

	public ContextSessionModel getTokens() {
		return tokens;
	}

	public void setTokens(ContextSessionModel tokens) {
		this.tokens = tokens;
	}
}
