package pl.com.galnolix.pcksef.shared.client.request;

/**
 * Common base of the requests sent to the PC-KSeF proxy (RequestMessage*); the body of each request
 * is in its subclass.
 */
public abstract class RequestHeader {
}
