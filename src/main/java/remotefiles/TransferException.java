package remotefiles;

/**
 * A data transfer broke off before it was complete.
 */
public class TransferException extends java.io.IOException {
    public TransferException() {
    }

    public TransferException(String message) {
        super(message);
    }
}
