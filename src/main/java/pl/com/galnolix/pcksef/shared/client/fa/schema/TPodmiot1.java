/*
 * Holds two strings that Gson binds to the JSON keys Nazwa and NIP, with plain accessors and no
 * format check on either.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPodmiot1 {

    @SerializedName("Nazwa")
    protected String nazwa;
    @SerializedName("NIP")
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
