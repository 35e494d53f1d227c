/*
 * Has the same JSON shape as TOsobaFizycznaPelna, but the AdresZamieszkania value binds to
 * TAdresSiedzibyZamieszkania1 instead of TAdresSiedzibyZamieszkania; the identifier type is the
 * same in both.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizycznaPelna1 {

    @SerializedName("AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkania;
    @SerializedName("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;

    /**
     * Returns null until a setter runs or Gson fills the field from an AdresZamieszkania key.
     */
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
