package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

import java.math.BigDecimal;

/**
 * An amount paired with its reason; BigDecimal keeps the scale it was given.
 */
public class TObciazenia {

    @c_2(value = "Kwota")
    protected BigDecimal kwota;

    @c_2(value = "Powod")
    protected String powod;

    public TObciazenia() {
    }
    
    public BigDecimal getKwota() {
        return kwota;
    }

    public String getPowod() {
        return powod;
    }

    public void setKwota(BigDecimal value) {
        this.kwota = value;
    }

    public void setPowod(String value) {
        this.powod = value;
    }

}
