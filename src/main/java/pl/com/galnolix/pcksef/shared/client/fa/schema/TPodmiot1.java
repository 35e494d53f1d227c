package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Holds only a name and NIP, both nullable Strings stored without any check.
 */
public class TPodmiot1 {

    @c_2("Nazwa")
    protected String nazwa;
    @c_2("NIP")
    protected String nip;

    public String getNIP() {
        return nip;
    }

    public String getNazwa() {
        return nazwa;
    }

    public void setNIP(String value) {
        this.nip = value;
    }

    public void setNazwa(String value) {
        this.nazwa = value;
    }

}
