/*
 * Exception that carries an ErrorKind with its message; constructors given no kind use GENERAL.
 * The message is kept in its own field and returned unchanged by both getMessage and
 * getLocalizedMessage.
 */
package app.rpc;

public class ApiException extends Exception {
/** Typ bledu. */
public enum ErrorKind { COMMUNICATION, PROTOCOL, GENERAL, DRS_BLOCKED }

private ErrorKind errorType;
private String message;

public ApiException(String message) {
	super(message);
	this.message=message;
	errorType=ErrorKind.GENERAL;
	}

public ApiException(String message,Throwable cause) {
	super(message, cause);
	this.message=message;
	errorType=ErrorKind.GENERAL;
	}

public ApiException(String message, Throwable cause,ErrorKind error) {
	super(message, cause);
	this.message=message;
	errorType=error;
	}

public ApiException(String message,ErrorKind error) {
	super(message);	
	this.message=message;
	errorType=error;
	}

/** Zwraca typ błędu (z wyliczenia). */
public ErrorKind getErrorType() {
	return errorType;
	}

@Override
public String getLocalizedMessage() { return message; }
@Override
public String getMessage() { return message; }
}
