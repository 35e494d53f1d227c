/*
 * Gson-mapped holder of two BigDecimal values, KursWalutyZW and P_15Z, and one calendar value,
 * P_6Z, each with a plain getter and setter pair.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

public class TZaliczkaCzesciowa {

    @SerializedName("KursWalutyZW")
    protected BigDecimal kursWalutyZW;
    @SerializedName("P_15Z")
    protected BigDecimal p_15Z;
    @SerializedName("P_6Z")
    protected XMLGregorianCalendar p_6Z;

    public BigDecimal getKursWalutyZW() {
        return kursWalutyZW;
    }

    public BigDecimal getP_15Z() {
        return p_15Z;
    }

    public XMLGregorianCalendar getP_6Z() {
        return p_6Z;
    }

    public void setKursWalutyZW(BigDecimal value) {
        this.kursWalutyZW = value;
    }

    public void setP_15Z(BigDecimal value) {
        this.p_15Z = value;
    }

    public void setP_6Z(XMLGregorianCalendar value) {
        this.p_6Z = value;
    }

}
