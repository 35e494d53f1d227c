package app.printer2;

/**
 * A print on the non-fiscal printer failed: a missing print format or a template error.
 * NonFiscalPrinter wraps it in the exception type of the API call that printed.
 */
class NonFiscalException extends Exception {

	NonFiscalException(String message) {
		super(message);
	}

	NonFiscalException(String message, Throwable cause) {
		super(message, cause);
	}
}
