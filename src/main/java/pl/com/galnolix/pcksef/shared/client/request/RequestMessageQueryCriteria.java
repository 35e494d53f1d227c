/*
 * Invoice search request that extends RequestHeader. It bundles a QueryInvoiceCriteria object with
 * a session token and an optional nested auth token. No field has a default, so each one stays
 * null until set.
 */
package pl.com.galnolix.pcksef.shared.client.request;

import pl.com.galnolix.pcksef.shared.client.request.query.QueryInvoiceCriteria;

public class RequestMessageQueryCriteria extends RequestHeader {
    private RequestMessageAuthToken authToken;
    private QueryInvoiceCriteria invoiceCriteria;
    private String sessionToken;

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public QueryInvoiceCriteria getInvoiceCriteria() {
        return this.invoiceCriteria;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    /**
     * Keeps the caller's criteria object itself, so edits made to it after this call are seen by
     * this request.
     */
    public void setInvoiceCriteria(QueryInvoiceCriteria invoiceCriteria) {
        this.invoiceCriteria = invoiceCriteria;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
