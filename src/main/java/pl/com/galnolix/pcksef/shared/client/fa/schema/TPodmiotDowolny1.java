package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Same as TPodmiotDowolny but typed with TAdresSiedzibyZamieszkania1, so its address is not
 * interchangeable with that class's address.
 */
public class TPodmiotDowolny1 extends TPodmiotDowolnyBezAdresu {

    @c_2("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkaniaSiedziby;

    public TAdresSiedzibyZamieszkania1 getAdresZamieszkaniaSiedziby() {
        return adresZamieszkaniaSiedziby;
    }

    public void setAdresZamieszkaniaSiedziby(TAdresSiedzibyZamieszkania1 value) {
        this.adresZamieszkaniaSiedziby = value;
    }

}
