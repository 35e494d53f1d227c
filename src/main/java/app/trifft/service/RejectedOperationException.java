/*
 * Exception for operations the service refused, built either from an HTTP status with the parsed
 * error body or from plain text. getMessage prefers the error body, then a fixed text chosen by
 * status code, then the given text.
 */
package app.trifft.service;

import model.ErrorResponse;

/** Raised when a service rejected the operation. */
public class RejectedOperationException extends Exception {

	private final int statusCode;

	private final String errorText;

	private ErrorResponse response = null;

	public RejectedOperationException(int statusCode, ErrorResponse errorResponse) {
		this.statusCode = statusCode;
		this.errorText = "";
		this.response = errorResponse;
	}

	public RejectedOperationException(String errorText) {
		this.statusCode = 0;
		this.errorText = errorText;
	}

	/**
	 * 400 and 500 map to fixed texts; any other code, such as 404, gives the unknown-reason text
	 * with the code in brackets.
	 */
	private String getHttpStatusText() {
		String wynik;
		switch (statusCode) {
			case 400 : {
				wynik = "Wystąpił błąd przetwarzania żądania. Może być spowodowany nieprawidłowym zaszyfrowaniem treści żądania";
				break;
			}
			case 500 : {
				wynik = "Błąd przetwarzania żądania";
				break;
			}
			default : wynik = "Nieznany powód odrzucenia operacji [" + statusCode + "]";
		}
		return wynik;
	}

	@Override
	public String getMessage() {
		return (response != null) ? response.toString() : (statusCode != 0 ? getHttpStatusText() : errorText);
	}
}
