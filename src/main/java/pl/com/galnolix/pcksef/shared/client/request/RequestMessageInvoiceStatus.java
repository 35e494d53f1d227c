/*
 * Status query that extends RequestHeader. It holds a session token, a reference number, an
 * element reference number, and a page size with a continuation token for paging through results.
 */
package pl.com.galnolix.pcksef.shared.client.request;

public class RequestMessageInvoiceStatus extends RequestHeader {
    private RequestMessageAuthToken authToken;
    private String pageSize;
    private String referenceNumber;
    private String xContinuationToken;
    /**
     * Field initializers run before the constructor body, so together with the constructor,
     * sessionToken, elementReferenceNumber and referenceNumber all begin as "".
     */
    private String sessionToken = "";
    private String elementReferenceNumber = "";

    /**
     * After construction, authToken, pageSize and xContinuationToken are still null; each must be
     * set explicitly when the request needs it.
     */
    public RequestMessageInvoiceStatus() {
        setReferenceNumber("");
    }

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public String getElementReferenceNumber() {
        return this.elementReferenceNumber;
    }

    public String getPageSize() {
        return this.pageSize;
    }

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public String getxContinuationToken() {
        return this.xContinuationToken;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setElementReferenceNumber(String elementReferenceNumber) {
        this.elementReferenceNumber = elementReferenceNumber;
    }

    /**
     * Page size is kept as a string, so no numeric check or range is applied here.
     */
    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setxContinuationToken(String xContinuationToken) {
        this.xContinuationToken = xContinuationToken;
    }
}
