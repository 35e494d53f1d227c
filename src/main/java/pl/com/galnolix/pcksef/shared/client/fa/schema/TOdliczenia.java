package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

import java.math.BigDecimal;

/**
 * Same shape as TObciazenia, holding an amount and its reason, but a separate type, so the two
 * cannot be swapped for each other.
 */
public class TOdliczenia {

    @c_2(value = "Kwota")
    protected BigDecimal kwota;

    @c_2(value = "Powod")
    protected String powod;

    public TOdliczenia() {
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
