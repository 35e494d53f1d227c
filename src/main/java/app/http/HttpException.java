/*
 * Checked failure raised by HttpClient; it holds the HTTP status, or 0 when wrapping another
 * exception.
 */
package app.http;

public class HttpException extends Exception {

	private int statusCode;

	public HttpException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public HttpException(String msg, Throwable cause) {
		super(msg, cause);
		this.statusCode = 0;
	}

}
