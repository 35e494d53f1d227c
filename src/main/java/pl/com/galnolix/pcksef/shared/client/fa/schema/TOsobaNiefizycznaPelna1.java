/*
 * Binds AdresSiedziby to TAdresSiedzibyZamieszkania1 and OsobaNiefizyczna to
 * TIdentyfikatorOsobyNiefizycznejPelny, so it differs from TOsobaNiefizycznaPelna only in the
 * address type.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TOsobaNiefizycznaPelna1 {

    @SerializedName("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresSiedziby;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

    /**
     * No copies are made, so a caller holding the returned address shares it with this object and
     * with its later serialization.
     */
    public TAdresSiedzibyZamieszkania1 getAdresSiedziby() {
        return adresSiedziby;
    }

	public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

	public void setAdresSiedziby(TAdresSiedzibyZamieszkania1 adresSiedziby) {
		this.adresSiedziby = adresSiedziby;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna) {
		this.osobaNiefizyczna = osobaNiefizyczna;
	}
}
