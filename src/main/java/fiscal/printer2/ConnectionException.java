package fiscal.printer2;

/**
 * A shared-printer command that cannot be packed or recognised (an unknown command name or
 * type). It is a FiscalCommandException, so the request handler reports it to the client.
 */
public class ConnectionException extends FiscalCommandException {

    public ConnectionException(String message) {
        super(message);
    }
}
