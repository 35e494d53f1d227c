/*
 * Pairs TAdresSiedzibyZamieszkania1 with TIdentyfikatorOsobyFizycznej2 under the usual
 * AdresZamieszkania and OsobaFizyczna keys; only the identifier type differs from TOsobaFizyczna3.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizyczna4 {

    @SerializedName(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkania;

    /**
     * A JSON OsobaFizyczna object is read through TIdentyfikatorOsobyFizycznej2, so keys that type
     * does not declare are dropped on read.
     */
    @SerializedName(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

    public TOsobaFizyczna4() {
    }

    public TAdresSiedzibyZamieszkania1 getAdresZamieszkania() {
        return adresZamieszkania;
    }

    public TIdentyfikatorOsobyFizycznej2 getOsobaFizyczna() {
        return osobaFizyczna;
    }

    public void setAdresZamieszkania(TAdresSiedzibyZamieszkania1 value) {
        this.adresZamieszkania = value;
    }

    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej2 value) {
        this.osobaFizyczna = value;
    }

}
