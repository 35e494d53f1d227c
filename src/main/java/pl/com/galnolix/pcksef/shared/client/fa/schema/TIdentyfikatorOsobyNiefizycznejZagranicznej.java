/*
 * Gson holder for NIP, PelnaNazwa and SkroconaNazwa strings; unlike
 * TIdentyfikatorOsobyNiefizycznejPelny it has no REGON field, so a REGON key is ignored on read
 * and never written.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TIdentyfikatorOsobyNiefizycznejZagranicznej {
    
    @SerializedName(value = "NIP")
    protected String nip;
    
    @SerializedName(value = "PelnaNazwa")
    protected String pelnaNazwa;

    @SerializedName(value = "SkroconaNazwa")
    protected String skroconaNazwa;
    
    /**
     * All three fields start null and stay so until a setter or Gson fills them.
     */
    public TIdentyfikatorOsobyNiefizycznejZagranicznej() {
    }
    
    public String getNIP() {
        return nip;
    }

    public String getPelnaNazwa() {
        return pelnaNazwa;
    }

    public String getSkroconaNazwa() {
        return skroconaNazwa;
    }

    public void setNIP(String value) {
        this.nip = value;
    }

    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }

    public void setSkroconaNazwa(String value) {
        this.skroconaNazwa = value;
    }

}
