/*
 * Holds a reference number and a validUntil text, both empty after construction. validUntil stays
 * a plain string and is not parsed to a date here, unlike the timestamp in Exception.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoiceSessionOnlineResp {
    private String referenceNumber;
    private String validUntil;

    public InvoiceSessionOnlineResp() {
        setReferenceNumber("");
        setValidUntil("");
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

}
