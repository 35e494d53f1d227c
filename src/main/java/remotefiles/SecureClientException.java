package remotefiles;

/**
 * The server's reply could not be understood (a broken or unexpected FTP reply).
 */
public class SecureClientException extends Exception {
    public SecureClientException() {
    }

    public SecureClientException(String message) {
        super(message);
    }
}
