/*
 * Same two Gson keys as TOsobaFizyczna, but the identifier is TIdentyfikatorOsobyFizycznej1 while
 * the address stays TAdresSiedzibyZamieszkania; the field types alone tell these classes apart.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizyczna1 {

    @SerializedName(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;

    @SerializedName(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej1 osobaFizyczna;

    /**
     * Nothing is initialised, so either getter returns null until its setter or Gson fills it.
     */
    public TOsobaFizyczna1() {
    }

    public TAdresSiedzibyZamieszkania getAdresZamieszkania() {
        return adresZamieszkania;
    }

    public TIdentyfikatorOsobyFizycznej1 getOsobaFizyczna() {
        return osobaFizyczna;
    }

    public void setAdresZamieszkania(TAdresSiedzibyZamieszkania value) {
        this.adresZamieszkania = value;
    }

    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej1 value) {
        this.osobaFizyczna = value;
    }

}
