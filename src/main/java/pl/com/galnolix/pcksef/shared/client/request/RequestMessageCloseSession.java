/*
 * Request to close a session that extends RequestHeader. It holds an optional nested auth token, a
 * reference number, a session token and a tokensGeneratedBy string.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageCloseSession extends RequestHeader {
    private RequestMessageAuthToken authToken;
    private String referenceNumber;
    private String sessionToken;
    private String tokensGeneratedBy;

    /**
     * Only sessionToken gets a default of ""; authToken, referenceNumber and tokensGeneratedBy
     * stay null until set.
     */
    public RequestMessageCloseSession() {
        setSessionToken("");
    }

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public String getTokensGeneratedBy() {
        return this.tokensGeneratedBy;
    }

    /**
     * Stores the given object by reference, so later changes to it are visible through this
     * request.
     */
    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setTokensGeneratedBy(String tokensGeneratedBy) {
        this.tokensGeneratedBy = tokensGeneratedBy;
    }
}
