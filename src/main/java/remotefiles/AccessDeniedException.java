package remotefiles;

/**
 * The server refused the transfer (it answered with an error code).
 */
public class AccessDeniedException extends Exception {
    public AccessDeniedException() {
    }

    public AccessDeniedException(String message) {
        super(message);
    }
}
