/*
 * Gson-mapped holder of a BigDecimal WartoscZamowienia and a list ZamowienieWiersz. The list has
 * no setter, so callers add to the instance the getter creates on its first call. Nothing here
 * recomputes the amount from the list entries.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TZamowienie {

    @SerializedName("WartoscZamowienia")
    protected BigDecimal wartoscZamowienia;
    @SerializedName("ZamowienieWiersz")
    protected ArrayList zamowienieWiersz;

    public BigDecimal getWartoscZamowienia() {
        return wartoscZamowienia;
    }

    public ArrayList getZamowienieWiersz() {
        if (zamowienieWiersz == null) {
            zamowienieWiersz = new ArrayList();
        }
        return this.zamowienieWiersz;
    }

    public void setWartoscZamowienia(BigDecimal value) {
        this.wartoscZamowienia = value;
    }

}
