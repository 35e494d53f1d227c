/*
 * Keeps the TAdresSiedzibyZamieszkania address and takes TIdentyfikatorOsobyFizycznej2 for the
 * OsobaFizyczna key, so JSON read here goes through that identifier type.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizyczna2 {

    @SerializedName(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;

    /**
     * Setters store the given reference without copying or null checks, so later changes to the
     * passed object show here.
     */
    @SerializedName(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

    public TOsobaFizyczna2() {
    }

    public TAdresSiedzibyZamieszkania getAdresZamieszkania() {
        return adresZamieszkania;
    }

    public TIdentyfikatorOsobyFizycznej2 getOsobaFizyczna() {
        return osobaFizyczna;
    }

    public void setAdresZamieszkania(TAdresSiedzibyZamieszkania value) {
        this.adresZamieszkania = value;
    }

    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej2 value) {
        this.osobaFizyczna = value;
    }

}
