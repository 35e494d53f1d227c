package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

import java.math.BigInteger;

/**
 * One key and value pair, optionally tied to a row by NrWiersza; BigInteger puts no upper limit on
 * the row number.
 */
public class TKluczWartosc {

    @c_2(value = "Klucz")
    protected String klucz;
    
    @c_2(value = "NrWiersza")
    protected BigInteger nrWiersza;
    
    @c_2(value = "Wartosc")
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
