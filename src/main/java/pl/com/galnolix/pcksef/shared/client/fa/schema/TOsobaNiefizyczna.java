package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Registered-office address plus a non-person identifier, both nullable. This variant uses
 * TAdresSiedzibyZamieszkania and the plain identifier type.
 */
public class TOsobaNiefizyczna {

    @c_2("AdresSiedziby")
    protected TAdresSiedzibyZamieszkania adresSiedziby;
    @c_2("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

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
