/*
 * Wraps a TPodmiot2 under DaneIdentyfikacyjne together with a TAdres and an IDNabywcy string, all
 * Gson-bound, with no logic beyond accessors that pass references through.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiot2K {

    @SerializedName("Adres")
    protected TAdres adres;
    @SerializedName("DaneIdentyfikacyjne")
    protected TPodmiot2 daneIdentyfikacyjne;
    /**
     * Plain string under the key IDNabywcy; nothing here ties it to the identifiers inside
     * daneIdentyfikacyjne.
     */
    @SerializedName("IDNabywcy")
    protected String idNabywcy;

    public TAdres getAdres() {
        return adres;
    }

    public TPodmiot2 getDaneIdentyfikacyjne() {
        return daneIdentyfikacyjne;
    }

    public String getIDNabywcy() {
        return idNabywcy;
    }

    public void setAdres(TAdres value) {
        this.adres = value;
    }

    public void setDaneIdentyfikacyjne(TPodmiot2 value) {
        this.daneIdentyfikacyjne = value;
    }

    public void setIDNabywcy(String value) {
        this.idNabywcy = value;
    }

}
