/*
 * One key/value entry: Gson maps Klucz and Wartosc as strings and NrWiersza as a BigInteger.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

public class TKluczWartosc {

    @SerializedName(value = "Klucz")
    protected String klucz;
    
    /**
     * BigInteger takes a whole number of any size, including zero or negatives, with no range
     * check here; while null it is left out of Gson's default output.
     */
    @SerializedName(value = "NrWiersza")
    protected BigInteger nrWiersza;
    
    @SerializedName(value = "Wartosc")
    protected String wartosc;

    public TKluczWartosc() {
    }
    
    public String getKlucz() {
        return klucz;
    }

    public BigInteger getNrWiersza() {
        return nrWiersza;
    }

    public String getWartosc() {
        return wartosc;
    }

    public void setKlucz(String value) {
        this.klucz = value;
    }

    public void setNrWiersza(BigInteger value) {
        this.nrWiersza = value;
    }

    public void setWartosc(String value) {
        this.wartosc = value;
    }

    
}
