/*
 * Groups a TAdres, a TPodmiot1 under DaneIdentyfikacyjne and a TKodyKrajowUE under
 * PrefiksPodatnika into one Gson-bound object; each value is stored and returned by reference.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiot1K {

    @SerializedName("Adres")
    protected TAdres adres;
    @SerializedName("DaneIdentyfikacyjne")
    protected TPodmiot1 daneIdentyfikacyjne;
    /**
     * Stays null until set, and while it is null Gson by default leaves the PrefiksPodatnika key
     * out of its output.
     */
    @SerializedName("PrefiksPodatnika")
    protected TKodyKrajowUE prefiksPodatnika;

    public TAdres getAdres() {
        return adres;
    }

    public TPodmiot1 getDaneIdentyfikacyjne() {
        return daneIdentyfikacyjne;
    }

    public TKodyKrajowUE getPrefiksPodatnika() {
        return prefiksPodatnika;
    }

    public void setAdres(TAdres value) {
        this.adres = value;
    }

    public void setDaneIdentyfikacyjne(TPodmiot1 value) {
        this.daneIdentyfikacyjne = value;
    }

    public void setPrefiksPodatnika(TKodyKrajowUE value) {
        this.prefiksPodatnika = value;
    }

}
