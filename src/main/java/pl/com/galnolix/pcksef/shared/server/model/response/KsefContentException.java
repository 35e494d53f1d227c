/*
 * One IKsefContent variant, wrapping a single ExceptionModel that is read and written through a
 * plain getter and setter.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.error.ExceptionModel;

/**
 * Reply carrying a KSeF exception (key exception).
 */
public class KsefContentException implements IKsefContent {
	/**
	 * Null until the setter or the deserializer fills it.
	 */
	private ExceptionModel ksefException;

	public ExceptionModel getKsefException() {
		return ksefException;
	}

	public void setKsefException(ExceptionModel ksefException) {
		this.ksefException = ksefException;
	}
}
