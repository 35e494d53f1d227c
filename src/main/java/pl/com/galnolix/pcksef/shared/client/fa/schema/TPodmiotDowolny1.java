/*
 * Same as TPodmiotDowolny except that AdresZamieszkaniaSiedziby binds to
 * TAdresSiedzibyZamieszkania1, so the same JSON key is read into a different address type;
 * inherited fields come from TPodmiotDowolnyBezAdresu.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiotDowolny1 extends TPodmiotDowolnyBezAdresu {

    @SerializedName("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkaniaSiedziby;

    public TAdresSiedzibyZamieszkania1 getAdresZamieszkaniaSiedziby() {
        return adresZamieszkaniaSiedziby;
    }

    public void setAdresZamieszkaniaSiedziby(TAdresSiedzibyZamieszkania1 value) {
        this.adresZamieszkaniaSiedziby = value;
    }

}
