package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Same identifier set as TPodmiot2 plus IDWew. Nothing here checks which alternatives are filled
 * or that they exclude each other.
 */
public class TPodmiot3 {

    @c_2("BrakID")
    protected Byte brakID; //1 - brak nip i brak identyfikatora wg. systemu kraju
    @c_2("IDWew")
    protected String idWew;
    @c_2("KodKraju")
    protected TKodKraju kodKraju;
    @c_2("KodUE")
    protected TKodyKrajowUE kodUE;
    @c_2("Nazwa")
    protected String nazwa;
    @c_2("NIP")
    protected String nip;
    @c_2("NrID")
    protected String nrID; //unikalny identyfikator wg. systemu kraju
    @c_2("NrVatUE")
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
