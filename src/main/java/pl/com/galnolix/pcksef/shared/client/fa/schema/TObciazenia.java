/*
 * Gson maps Kwota to a BigDecimal and Powod to a string; TOdliczenia has the identical shape.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class TObciazenia {

    /**
     * BigDecimal keeps the scale it is given, so 10.5 and 10.50 are stored as-is and differ under
     * equals.
     */
    @SerializedName(value = "Kwota")
    protected BigDecimal kwota;

    @SerializedName(value = "Powod")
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
