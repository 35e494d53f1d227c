/*
 * Gson-mapped holder of four scalar fields and four list fields, each under the JSON key named in
 * its annotation. Scalars are read and replaced through getter and setter pairs. Lists have no
 * setters, so callers fill them by adding to the list a getter returns. A list field stays null
 * until its getter is first called, so under Gson's default settings an untouched list is left out
 * of the JSON, while a list fetched once but left empty is written as an empty array.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TWarunkiTransakcji {

    @SerializedName("KursUmowny")
    protected BigDecimal kursUmowny;
    @SerializedName("NrPartiiTowaru")
    protected ArrayList nrPartiiTowaru;
    /**
     * Boxed Byte, so an unset value stays null and is kept apart from zero, and Gson's defaults
     * omit it.
     */
    @SerializedName("PodmiotPosredniczacy")
    protected Byte podmiotPosredniczacy;
    @SerializedName("Transport")
    protected ArrayList transport;
    @SerializedName("Umowy")
    protected ArrayList umowy;
    @SerializedName("WalutaUmowna")
    protected TKodWaluty walutaUmowna;
    @SerializedName("WarunkiDostawy")
    protected String warunkiDostawy;
    @SerializedName("Zamowienia")
    protected ArrayList zamowienia;

    public BigDecimal getKursUmowny() {
        return kursUmowny;
    }

    public ArrayList getNrPartiiTowaru() {
        // Creating the list on first access lets callers add to it without a null check; later
        // calls return that same instance.
        if (nrPartiiTowaru == null) {
            nrPartiiTowaru = new ArrayList();
        }
        return this.nrPartiiTowaru;
    }

    public Byte getPodmiotPosredniczacy() {
        return podmiotPosredniczacy;
    }

    public ArrayList getTransport() {
        if (transport == null) {
            transport = new ArrayList();
        }
        return this.transport;
    }

    public ArrayList getUmowy() {
        if (umowy == null) {
            umowy = new ArrayList();
        }
        return this.umowy;
    }

    public TKodWaluty getWalutaUmowna() {
        return walutaUmowna;
    }

    public String getWarunkiDostawy() {
        return warunkiDostawy;
    }

    public ArrayList getZamowienia() {
        if (zamowienia == null) {
            zamowienia = new ArrayList();
        }
        return this.zamowienia;
    }

    public void setKursUmowny(BigDecimal value) {
        this.kursUmowny = value;
    }

    public void setPodmiotPosredniczacy(Byte value) {
        this.podmiotPosredniczacy = value;
    }

    public void setWalutaUmowna(TKodWaluty value) {
        this.walutaUmowna = value;
    }

    public void setWarunkiDostawy(String value) {
        this.warunkiDostawy = value;
    }

}
