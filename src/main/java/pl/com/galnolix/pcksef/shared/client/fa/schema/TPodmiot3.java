/*
 * Holds the same identification fields as TPodmiot2 plus an IDWew string, each mapped by Gson to a
 * JSON key of the same name. Fields are independent: setters store any value without validation,
 * and no rule decides which identifiers may appear together, so whatever combination a caller sets
 * is serialized.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiot3 {

    @SerializedName("BrakID")
    protected Byte brakID; //1 - brak nip i brak identyfikatora wg. systemu kraju
    /**
     * An extra string not present in TPodmiot2; it is stored and written independently of NIP and
     * the other identifiers.
     */
    @SerializedName("IDWew")
    protected String idWew;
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

    public String getIDWew() {
        return idWew;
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
     * Stores any Byte, null included; a null leaves BrakID out of Gson output, while 0 or any
     * other value is written as given.
     */
    public void setBrakID(Byte value) {
        this.brakID = value;
    }

    public void setIDWew(String value) {
        this.idWew = value;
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
