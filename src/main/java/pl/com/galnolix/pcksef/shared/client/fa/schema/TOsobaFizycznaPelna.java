package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Uses TAdresSiedzibyZamieszkania, not the ...1 address type, with the Pelny identifier. The two
 * address types are separate classes, so one cannot be passed where the other is expected.
 */
public class TOsobaFizycznaPelna {

    @c_2("AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;
    @c_2("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;

    public TAdresSiedzibyZamieszkania getAdresZamieszkania() {
        return adresZamieszkania;
    }

	public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
        return osobaFizyczna;
    }

	public void setAdresZamieszkania(TAdresSiedzibyZamieszkania adresZamieszkania) {
		this.adresZamieszkania = adresZamieszkania;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny osobaFizyczna) {
		this.osobaFizyczna = osobaFizyczna;
	}
}
