/*
 * Holds the AdresSiedziby and OsobaNiefizyczna JSON values as TAdresSiedzibyZamieszkania1 and
 * TIdentyfikatorOsobyNiefizycznej1, so both nested types differ from those in TOsobaNiefizyczna.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaNiefizyczna2 {

    @SerializedName("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresSiedziby;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej1 osobaNiefizyczna;

    /**
     * Accessors do plain reads and writes; nothing checks that either value is present before
     * serialization.
     */
    public TAdresSiedzibyZamieszkania1 getAdresSiedziby() {
        return adresSiedziby;
    }

	public TIdentyfikatorOsobyNiefizycznej1 getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

	public void setAdresSiedziby(TAdresSiedzibyZamieszkania1 adresSiedziby) {
		this.adresSiedziby = adresSiedziby;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej1 osobaNiefizyczna) {
		this.osobaNiefizyczna = osobaNiefizyczna;
	}
}
