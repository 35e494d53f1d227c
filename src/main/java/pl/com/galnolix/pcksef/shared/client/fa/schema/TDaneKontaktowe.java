package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Contact pair of e-mail and telephone of an invoice party, both free-text strings that may be null.
 */
public class TDaneKontaktowe {

    @SerializedName("Email")
    protected String email;
    @SerializedName("Telefon")
    protected String telefon;

    public String getEmail() {
        return email;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public void setTelefon(String value) {
        this.telefon = value;
    }
}
