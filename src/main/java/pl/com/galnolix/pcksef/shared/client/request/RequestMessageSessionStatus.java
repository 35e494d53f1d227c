/*
 * Session status request that extends RequestHeader. It holds a session token and a reference
 * number, both starting as "" through field initializers rather than null.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageSessionStatus extends RequestHeader {
    private String sessionToken = "";
    private String referenceNumber = "";

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
