package datasync;

/**
 * Unchecked wrapper the exchange worker throws around a failure while connecting to the store
 * server (or closing its session), so that the worker handles it as a connection failure.
 */
public class ExchangeWrapperException extends RuntimeException {

    public ExchangeWrapperException(Throwable cause) {
        super(cause);
    }
}
