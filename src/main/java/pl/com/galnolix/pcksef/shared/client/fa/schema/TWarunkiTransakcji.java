package pl.com.galnolix.pcksef.shared.client.fa.schema;

import mapping.ElementName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Transaction terms. Scalar fields stay null until set, and the list fields have getters only.
 */
public class TWarunkiTransakcji {

    @ElementName("KursUmowny")
    protected BigDecimal kursUmowny;
    @ElementName("NrPartiiTowaru")
    protected ArrayList nrPartiiTowaru;
    @ElementName("PodmiotPosredniczacy")
    protected Byte podmiotPosredniczacy;
    @ElementName("Transport")
    protected ArrayList transport;
    @ElementName("Umowy")
    protected ArrayList umowy;
    @ElementName("WalutaUmowna")
    protected TKodWaluty walutaUmowna;
    @ElementName("WarunkiDostawy")
    protected String warunkiDostawy;
    @ElementName("Zamowienia")
    protected ArrayList zamowienia;

    public BigDecimal getKursUmowny() {
        return kursUmowny;
    }

    /**
     * Created on first call and returned live rather than as a copy. Items are added through this
     * reference, which is why there is no setter. Reading it also leaves an empty list behind
     * where the field was null.
     */
    public ArrayList getNrPartiiTowaru() {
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
