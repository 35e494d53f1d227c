package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Pelny identifier with TAdresSiedzibyZamieszkania. Both fields may be null until set.
 */
public class TOsobaNiefizycznaPelna {

    @c_2("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania adresSiedziby;
    @c_2("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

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
