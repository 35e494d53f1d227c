/*
 * Uses the same JSON keys as TOsobaNiefizyczna, AdresSiedziby and OsobaNiefizyczna, but the
 * address binds to TAdresSiedzibyZamieszkania1; the identifier stays
 * TIdentyfikatorOsobyNiefizycznej.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaNiefizyczna1 {

    @SerializedName("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresSiedziby;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

    /**
     * Returns null until the field is set or filled by Gson; because the field is protected, code
     * in this package can also change it directly.
     */
    public TAdresSiedzibyZamieszkania1 getAdresSiedziby() {
        return adresSiedziby;
    }

    public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

	public void setAdresSiedziby(TAdresSiedzibyZamieszkania1 adresSiedziby) {
		this.adresSiedziby = adresSiedziby;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna) {
		this.osobaNiefizyczna = osobaNiefizyczna;
	}
}
