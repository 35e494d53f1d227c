/*
 * Gson-mapped bank account, with its number and bank name under the JSON keys NrRB and NazwaBanku.
 * The accessors read and write both fields with no format check.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Bank account for the payment: account number and the bank's name.
 */
public class TRachunekBankowy {

    /**
     * The number is stored as given, with no length or checksum test.
     */
    @SerializedName("NrRB")
    protected String nrRB;
    @SerializedName("NazwaBanku")
    protected String nazwaBanku;

    public String getNrRB() {
        return nrRB;
    }

    public String getNazwaBanku() {
        return nazwaBanku;
    }

    public void setNrRB(String value) {
        this.nrRB = value;
    }

    public void setNazwaBanku(String value) {
        this.nazwaBanku = value;
    }
}
