/*
 * Same mapping as TIdentyfikatorOsobyNiefizycznej but without REGON: only the NIP and PelnaNazwa
 * keys, each a string stored as given.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TIdentyfikatorOsobyNiefizycznej1 {
    
    @SerializedName(value = "NIP")
    protected String nip;

    @SerializedName(value = "PelnaNazwa")
    protected String pelnaNazwa;
    
    /**
     * Fields start null; a REGON key in incoming JSON has no field here, so Gson drops it when
     * reading.
     */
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
