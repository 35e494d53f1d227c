/*
 * Request to validate one invoice, extending RequestHeader. It holds the Faktura, named "Faktura"
 * in Gson JSON, and an optional nested auth token; the constructor leaves faktura null.
 */
package pl.com.galnolix.pcksef.shared.client.request;

import com.google.gson.annotations.SerializedName;

import pl.com.galnolix.pcksef.shared.client.fa.schema.Faktura;

public class RequestMessageValidateInvoice extends RequestHeader {
    private RequestMessageAuthToken authToken;
    @SerializedName("Faktura")
    private Faktura faktura;

    public RequestMessageValidateInvoice() {
        setFaktura(null);
    }

    public RequestMessageAuthToken getAuthToken() {
        return this.authToken;
    }

    public Faktura getFaktura() {
        return this.faktura;
    }

    public void setAuthToken(RequestMessageAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setFaktura(Faktura faktura) {
        this.faktura = faktura;
    }
}
