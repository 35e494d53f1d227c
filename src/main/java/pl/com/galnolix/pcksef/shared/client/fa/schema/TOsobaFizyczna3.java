/*
 * Uses TAdresSiedzibyZamieszkania1 for AdresZamieszkania and TIdentyfikatorOsobyFizycznej1 for
 * OsobaFizyczna; of the TOsobaFizyczna variants shown, TOsobaFizyczna3 and TOsobaFizyczna4 are the
 * ones on the numbered address type.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizyczna3 {

    @SerializedName(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkania;

    @SerializedName(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej1 osobaFizyczna;

    /**
     * Fields start null, and Gson's default output omits either one while it is still null.
     */
    public TOsobaFizyczna3() {
    }

    public TAdresSiedzibyZamieszkania1 getAdresZamieszkania() {
        return adresZamieszkania;
    }

    public TIdentyfikatorOsobyFizycznej1 getOsobaFizyczna() {
        return osobaFizyczna;
    }

    public void setAdresZamieszkania(TAdresSiedzibyZamieszkania1 value) {
        this.adresZamieszkania = value;
    }

    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej1 value) {
        this.osobaFizyczna = value;
    }

}
