/*
 * Holds one Faktura together with a string id, as a plain data pair; the faktura field is named
 * "Faktura" in Gson JSON, while id keeps its field name.
 */
package pl.com.galnolix.pcksef.shared.client.request;

import com.google.gson.annotations.SerializedName;

import pl.com.galnolix.pcksef.shared.client.fa.schema.Faktura;

public class BatchInvoiceData {
    @SerializedName("Faktura")
    private Faktura faktura;
    private String id;

    public Faktura getFaktura() {
        return this.faktura;
    }

    public String getId() {
        return this.id;
    }

    public void setFaktura(Faktura faktura) {
        this.faktura = faktura;
    }

    public void setId(String id) {
        this.id = id;
    }
}
