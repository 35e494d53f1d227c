package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Pairs a residence address with a TIdentyfikatorOsobyFizycznej; numbered variants differ only in
 * which address and identifier types they use.
 */
public class TOsobaFizyczna {

    @c_2(value = "AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;

    @c_2(value = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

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
