/*
 * Pairs a TAdresSiedzibyZamieszkania with a TIdentyfikatorOsobyFizycznejPelny under the JSON keys
 * AdresZamieszkania and OsobaFizyczna. TOsobaFizyczna5 uses the same keys, so one JSON object can
 * bind to either class, while its nested values are read through different types.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizycznaPelna {

    @SerializedName("AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania adresZamieszkania;
    @SerializedName("OsobaFizyczna")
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
