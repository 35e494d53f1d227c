package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Uses TAdresSiedzibyZamieszkania1 for the address together with a TIdentyfikatorOsobyFizycznej2
 * identifier.
 */
public class TOsobaFizyczna4 {

    @c_2(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkania;

    @c_2(value = "OsobaFizyczna")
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
