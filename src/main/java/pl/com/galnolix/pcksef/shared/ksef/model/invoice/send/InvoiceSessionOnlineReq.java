/*
 * Combines a form code and an encryption block into one session request.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoiceSessionOnlineReq {
    private InvoiceSessionOnlineEncryption encryption;
    private InvoiceSessionOnlineFormCode formCode;

    /**
     * Both parts are created here, so callers can fill them through the getters without null
     * checks. The setters can replace them, including with null.
     */
    public InvoiceSessionOnlineReq() {
        setFormCode(new InvoiceSessionOnlineFormCode());
        setEncryption(new InvoiceSessionOnlineEncryption());
    }

    public InvoiceSessionOnlineEncryption getEncryption() {
        return encryption;
    }

    public InvoiceSessionOnlineFormCode getFormCode() {
        return formCode;
    }

    public void setEncryption(InvoiceSessionOnlineEncryption encryption) {
        this.encryption = encryption;
    }

    public void setFormCode(InvoiceSessionOnlineFormCode formCode) {
        this.formCode = formCode;
    }

}
