/*
 * Binds AdresSiedziby to TAdresSiedzibyZamieszkania and OsobaNiefizyczna to
 * TIdentyfikatorOsobyNiefizycznejPelny; only the identifier type sets it apart from
 * TOsobaNiefizyczna.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaNiefizycznaPelna {

    @SerializedName("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania adresSiedziby;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

    /**
     * Return the stored references as they are, so both stay null until a setter runs or Gson
     * reads the matching key.
     */
    public TAdresSiedzibyZamieszkania getAdresSiedziby() {
        return adresSiedziby;
    }

    public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

	public void setAdresSiedziby(TAdresSiedzibyZamieszkania adresSiedziby) {
		this.adresSiedziby = adresSiedziby;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna) {
		this.osobaNiefizyczna = osobaNiefizyczna;
	}
}
