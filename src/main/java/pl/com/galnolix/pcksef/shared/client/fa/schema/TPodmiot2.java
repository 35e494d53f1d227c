/*
 * Holds identification data: a name, the identifier strings NIP, NrVatUE and NrID, the codes KodUE
 * and KodKraju, and the BrakID flag, each mapped by Gson to a JSON key. Every field is independent
 * and set through its own setter. The class enforces no choice among the identifiers, so several
 * can be set at once and every non-null one is serialized.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiot2 {

    @SerializedName("BrakID")
    protected Byte brakID; //1 - brak nip i brak identyfikatora wg. systemu kraju
    /**
     * Two separate code types, TKodKraju and TKodyKrajowUE, sit side by side; setting one neither
     * clears nor checks the other.
     */
    @SerializedName("KodKraju")
    protected TKodKraju kodKraju;
    @SerializedName("KodUE")
    protected TKodyKrajowUE kodUE;
    @SerializedName("Nazwa")
    protected String nazwa;
    @SerializedName("NIP")
    protected String nip;
    @SerializedName("NrID")
    protected String nrID; //unikalny identyfikator wg. systemu kraju
    @SerializedName("NrVatUE")
    protected String nrVatUE;

    public Byte getBrakID() {
        return brakID;
    }

    public TKodKraju getKodKraju() {
        return kodKraju;
    }

    public TKodyKrajowUE getKodUE() {
        return kodUE;
    }

    public String getNIP() {
        return nip;
    }

    public String getNazwa() {
        return nazwa;
    }

    public String getNrID() {
        return nrID;
    }

    public String getNrVatUE() {
        return nrVatUE;
    }

    /**
     * Any Byte is accepted, so a value other than 1, or a BrakID of 1 alongside a non-null NIP, is
     * stored and written out as given.
     */
    public void setBrakID(Byte value) {
        this.brakID = value;
    }

    public void setKodKraju(TKodKraju value) {
        this.kodKraju = value;
    }

    public void setKodUE(TKodyKrajowUE value) {
        this.kodUE = value;
    }

    public void setNIP(String value) {
        this.nip = value;
    }

    public void setNazwa(String value) {
        this.nazwa = value;
    }

    public void setNrID(String value) {
        this.nrID = value;
    }

    public void setNrVatUE(String value) {
        this.nrVatUE = value;
    }

}
