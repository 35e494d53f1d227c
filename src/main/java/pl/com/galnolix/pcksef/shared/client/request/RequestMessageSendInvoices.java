/*
 * Request to send several invoices under one session token, extending RequestHeader and holding an
 * optional nested auth token.
 */
package pl.com.galnolix.pcksef.shared.client.request;

import java.util.ArrayList;

public class RequestMessageSendInvoices extends RequestHeader {
    private RequestMessageAuthToken authToken;
    /**
     * Raw ArrayList whose element type is not checked at compile time; it is null until
     * setInvoices is called.
     */
    private ArrayList invoices;
    private String sessionToken;

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public ArrayList getInvoices() {
        return this.invoices;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setInvoices(ArrayList invoices) {
        this.invoices = invoices;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
