package crypto.des;

/**
 * Checked exception for text that could not be encrypted or decrypted.
 */
public class CryptException extends Exception {

    public CryptException(String message) {
        super(message);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
