/*
 * Same two keys as TObciazenia, Kwota as BigDecimal and Powod as string; both are null until set
 * and unchecked.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class TOdliczenia {

    /**
     * A zero or negative Kwota is accepted; nothing here enforces a sign.
     */
    @SerializedName(value = "Kwota")
    protected BigDecimal kwota;

    @SerializedName(value = "Powod")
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
