/*
 * Adds an AdresZamieszkaniaSiedziby field of type TAdresSiedzibyZamieszkania to
 * TPodmiotDowolnyBezAdresu; Gson also serializes inherited fields, so the JSON object carries this
 * key alongside those of the superclass.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiotDowolny extends TPodmiotDowolnyBezAdresu {

    @SerializedName("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania adresZamieszkaniaSiedziby;

    public TAdresSiedzibyZamieszkania getAdresZamieszkaniaSiedziby() {
        return adresZamieszkaniaSiedziby;
    }

    public void setAdresZamieszkaniaSiedziby(TAdresSiedzibyZamieszkania value) {
        this.adresZamieszkaniaSiedziby = value;
    }

}
