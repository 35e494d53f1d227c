/*
 * Pairs an address and an identifier, mapped by Gson under AdresZamieszkania and OsobaFizyczna,
 * using the unnumbered TAdresSiedzibyZamieszkania and TIdentyfikatorOsobyFizycznej types.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizyczna {

    @SerializedName(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;

    @SerializedName(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

    /**
     * Both references start null and are stored as given, so the nested objects are shared with
     * whoever set them.
     */
    public TOsobaFizyczna() {
    }

    public TAdresSiedzibyZamieszkania getAdresZamieszkania() {
        return adresZamieszkania;
    }

    public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        return osobaFizyczna;
    }

    public void setAdresZamieszkania(TAdresSiedzibyZamieszkania value) {
        this.adresZamieszkania = value;
    }

    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
        this.osobaFizyczna = value;
    }

}
