/*
 * Holds a TAdresSiedzibyZamieszkania and a TIdentyfikatorOsobyNiefizycznej, which Gson maps to the
 * JSON keys AdresSiedziby and OsobaNiefizyczna.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaNiefizyczna {

    @SerializedName("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania adresSiedziby;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

    /**
     * Getters and setters store and return the same references with no copy or validation, so an
     * absent key leaves the field null.
     */
    public TAdresSiedzibyZamieszkania getAdresSiedziby() {
        return adresSiedziby;
    }

    public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

	public void setAdresSiedziby(TAdresSiedzibyZamieszkania adresSiedziby) {
		this.adresSiedziby = adresSiedziby;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna) {
		this.osobaNiefizyczna = osobaNiefizyczna;
	}
}
