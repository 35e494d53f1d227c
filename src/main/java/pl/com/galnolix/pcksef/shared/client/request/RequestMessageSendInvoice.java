/*
 * Request to send one invoice that extends RequestHeader. It carries the Faktura, which Gson names
 * "Faktura" in JSON, along with a session token, a transmission mode string and an optional nested
 * auth token.
 */
package pl.com.galnolix.pcksef.shared.client.request;

import com.google.gson.annotations.SerializedName;

import pl.com.galnolix.pcksef.shared.client.fa.schema.Faktura;

public class RequestMessageSendInvoice extends RequestHeader {
    private RequestMessageAuthToken authToken;
    @SerializedName("Faktura")
    private Faktura faktura;
    private String sessionToken;
    private String transmissionMode;

    /**
     * Setting faktura to null matches the field's default; the invoice must be supplied through
     * setFaktura before it is sent.
     */
    public RequestMessageSendInvoice() {
        setFaktura(null);
    }

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public Faktura getFaktura() {
        return this.faktura;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public String getTransmissionMode() {
        return this.transmissionMode;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setFaktura(Faktura faktura) {
        this.faktura = faktura;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * No check limits the mode to particular values; any string is stored.
     */
    public void setTransmissionMode(String transmissionMode) {
        this.transmissionMode = transmissionMode;
    }
}
