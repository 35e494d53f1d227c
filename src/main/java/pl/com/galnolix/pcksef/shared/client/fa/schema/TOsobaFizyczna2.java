package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Residence address with a TIdentyfikatorOsobyFizycznej2 identifier.
 */
public class TOsobaFizyczna2 {

    @c_2(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;

    @c_2(value = "OsobaFizyczna")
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
