package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Same as the REGON-bearing identifier but with only NIP and full name; a REGON cannot be carried
 * here.
 */
public class TIdentyfikatorOsobyNiefizycznej1 {
    
    @c_2(value = "NIP")
    protected String nip;

    @c_2(value = "PelnaNazwa")
    protected String pelnaNazwa;
    
    public TIdentyfikatorOsobyNiefizycznej1() {
    }

    public String getNIP() {
        return nip;
    }

    public String getPelnaNazwa() {
        return pelnaNazwa;
    }
    
    public void setNIP(String value) {
        this.nip = value;
    }

    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }
}
