package http;

/**
 * HttpException – logiczny wyjątek HTTP.
 *
 * Zasady:
 * - jeśli istnieje HttpResult.getError() → jest cause
 * - HttpException zawiera zawsze HttpResult
 */
public class HttpException extends Exception {

    /**
     * Kept so callers can inspect the status, code and body behind the failure.
     */
    private final HttpResult result;

    public HttpException(String message, HttpResult result) {
        super(message);
        this.result = result;
    }

    public HttpException(String message, HttpResult result, Throwable cause) {
        super(message, cause);
        this.result = result;
    }
}
