/*
 * IKsefContent variant holding one SessionStatusModel in a single field. The plain setter and
 * getter write and read it with no check.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.context.session.SessionStatusModel;

/**
 * Reply with the status of a session (key sessionStatus).
 */
public class KsefContentSessionStatus implements IKsefContent {
	/**
	 * Null until the setter or the deserializer fills it.
	 */
	private SessionStatusModel sessionStatus;

	public SessionStatusModel getSessionStatus() {
		return sessionStatus;
	}

	public void setSessionStatus(SessionStatusModel sessionStatus) {
		this.sessionStatus = sessionStatus;
	}
}
