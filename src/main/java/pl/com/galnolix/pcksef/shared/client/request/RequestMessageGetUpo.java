/*
 * Request for a UPO that extends RequestHeader. It holds two reference numbers, a session
 * reference and a session token, plus an optional nested auth token.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageGetUpo extends RequestHeader {
    private RequestMessageAuthToken authToken;
    private String invoiceReferenceNumber;
    private String referenceNumber;
    private String sessionToken;

    /**
     * Sets the three string fields to "" so their getters never return null before a setter runs;
     * authToken is left null.
     */
    public RequestMessageGetUpo() {
        setSessionToken("");
        setReferenceNumber("");
        setInvoiceReferenceNumber("");
    }

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public String getInvoiceReferenceNumber() {
        return this.invoiceReferenceNumber;
    }

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    /**
     * Any string is accepted, including null, which would undo the constructor's empty default.
     */
    public void setInvoiceReferenceNumber(String invoiceReferenceNumber) {
        this.invoiceReferenceNumber = invoiceReferenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
