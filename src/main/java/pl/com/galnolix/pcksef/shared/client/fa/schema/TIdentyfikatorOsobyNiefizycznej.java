/*
 * Plain Gson-mapped holder for three strings under the JSON keys NIP, PelnaNazwa and REGON;
 * setters store whatever they are given, with no format or null checks.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TIdentyfikatorOsobyNiefizycznej {

    @SerializedName(value = "NIP")
    protected String nip;

    @SerializedName(value = "PelnaNazwa")
    protected String pelnaNazwa;

    @SerializedName(value = "REGON")
    protected String regon;
    
    /**
     * The no-argument constructor leaves every field null, and Gson's default output skips fields
     * that are still null.
     */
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
