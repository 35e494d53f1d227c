/*
 * Holds two strings, an encrypted symmetric key and an initialization vector, both empty after
 * construction and changed only through the setters. No encoding or length is checked here.
 * InvoiceSessionOnlineReq builds one of these in its constructor.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoiceSessionOnlineEncryption {
    private String encryptedSymmetricKey;
    private String initializationVector;

    public InvoiceSessionOnlineEncryption() {
        setEncryptedSymmetricKey("");
        setInitializationVector("");
    }

    public String getEncryptedSymmetricKey() {
        return encryptedSymmetricKey;
    }

    public String getInitializationVector() {
        return initializationVector;
    }

    public void setEncryptedSymmetricKey(String encryptedSymmetricKey) {
        this.encryptedSymmetricKey = encryptedSymmetricKey;
    }

    public void setInitializationVector(String initializationVector) {
        this.initializationVector = initializationVector;
    }
}
