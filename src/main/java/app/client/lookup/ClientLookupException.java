package app.client.lookup;

/**
 * A register lookup (GUS REGON, KAS VAT payers) failed: the service could not be reached or its
 * answer could not be read.
 */
public class ClientLookupException extends Exception {

    public ClientLookupException(String message) {
        super(message);
    }

    public ClientLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
