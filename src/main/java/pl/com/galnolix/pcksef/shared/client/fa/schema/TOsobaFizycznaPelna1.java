package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Same shape as TOsobaFizycznaPelna but with TAdresSiedzibyZamieszkania1. Both fields may be null
 * until set.
 */
public class TOsobaFizycznaPelna1 {

    @c_2("AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkania;
    @c_2("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;

    public TAdresSiedzibyZamieszkania1 getAdresZamieszkania() {
        return adresZamieszkania;
    }

	public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
        return osobaFizyczna;
    }

	public void setAdresZamieszkania(TAdresSiedzibyZamieszkania1 adresZamieszkania) {
		this.adresZamieszkania = adresZamieszkania;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny osobaFizyczna) {
		this.osobaFizyczna = osobaFizyczna;
	}
}
