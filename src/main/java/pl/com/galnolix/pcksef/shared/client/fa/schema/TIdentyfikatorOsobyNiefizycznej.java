package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

public class TIdentyfikatorOsobyNiefizycznej {

    @c_2(value = "NIP")
    protected String nip;

    @c_2(value = "PelnaNazwa")
    protected String pelnaNazwa;

    @c_2(value = "REGON")
    protected String regon;
    
    public TIdentyfikatorOsobyNiefizycznej() {
    }
    
    public String getNIP() {
        return nip;
    }

    public String getPelnaNazwa() {
        return pelnaNazwa;
    }

    public String getREGON() {
        return regon;
    }

    public void setNIP(String value) {
        this.nip = value;
    }

    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }

    public void setREGON(String value) {
        this.regon = value;
    }

}
