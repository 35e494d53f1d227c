package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Residence address with a TIdentyfikatorOsobyFizycznej1 identifier.
 */
public class TOsobaFizyczna1 {

    @c_2(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;

    @c_2(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej1 osobaFizyczna;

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
