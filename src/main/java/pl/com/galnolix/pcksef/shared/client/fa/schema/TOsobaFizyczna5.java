/*
 * Holds a TAdresSiedzibyZamieszkania1 and a TIdentyfikatorOsobyFizycznej, which Gson maps to the
 * JSON keys AdresZamieszkania and OsobaFizyczna.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaFizyczna5 {

    @SerializedName("AdresZamieszkania")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkania;
    @SerializedName("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

    /**
     * Accessors pass references through with no copy or check, so an unset field reads as null and
     * changes made to a returned object show up here.
     */
    public TAdresSiedzibyZamieszkania1 getAdresZamieszkania() {
        return adresZamieszkania;
    }

	public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        return osobaFizyczna;
    }

	public void setAdresZamieszkania(TAdresSiedzibyZamieszkania1 adresZamieszkania) {
		this.adresZamieszkania = adresZamieszkania;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej osobaFizyczna) {
		this.osobaFizyczna = osobaFizyczna;
	}
}
