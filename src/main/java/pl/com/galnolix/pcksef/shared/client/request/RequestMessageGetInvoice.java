/*
 * Request to fetch one invoice, extending RequestHeader. It is keyed by a KSeF reference number
 * and carries a session token and an optional nested auth token, all null until set.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageGetInvoice extends RequestHeader {
    private RequestMessageAuthToken authToken;
    private String ksefReferenceNumber;
    private String sessionToken;

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public String getKsefReferenceNumber() {
        return this.ksefReferenceNumber;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setKsefReferenceNumber(String ksefReferenceNumber) {
        this.ksefReferenceNumber = ksefReferenceNumber;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
