/*
 * Holds the outcome of one HTTP call as a status, an HTTP code, a response body and an optional
 * exception. Instances are built only through the static factories.
 */
package http;

public class HttpResult {

	private final ResultStatus status;
	private final int code;
	private final String body;
	private final Exception error;

	private HttpResult(ResultStatus status, int code, String body, Exception error) {
		this.status = status;
		this.code = code;
		this.body = body;
		this.error = error;
	}
	
	/* ===== factories ===== */

	public static HttpResult cancelled(Exception e) {
		// Failures without an HTTP response use code -1 and an empty body, and keep the exception
		// as the error.
		return new HttpResult(ResultStatus.CANCELLED, -1, "", e);
	}

	public static HttpResult of(ResultStatus status, int code, String body) {
		return new HttpResult(status, code, body, null);
	}

	public static HttpResult networkError(Exception e) {
		return new HttpResult(ResultStatus.NETWORK_ERROR, -1, "", e);
	}

	public static HttpResult success(int code, String body) {
		return new HttpResult(ResultStatus.SUCCESS, code, body, null);
	}

    public static HttpResult unknownError(Exception e) {
        return new HttpResult(ResultStatus.UNKNOWN_ERROR, -1, "", e);
    }

	/* ===== getters ===== */
	
	public Exception getError() {
		return error;
	}

	public int getCode() {
		return code;
	}

	public ResultStatus getStatus() {
		return status;
	}

	/**
	 * Only SUCCESS counts, so a NOT_MODIFIED result is not a success here.
	 */
	public boolean isSuccess() {
		return status == ResultStatus.SUCCESS;
	}
}
