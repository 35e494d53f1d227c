/*
 * Gson-mapped holder of five fields under the keys shown in their annotations: a calendar value, a
 * BigInteger, a BigDecimal amount, a string and a boxed Byte. Each pair of accessors reads or
 * replaces one field with no checks, so any combination of set and null fields is accepted. Under
 * Gson's defaults the null fields are left out of the output.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public class TZaplataCzesciowa {

    @SerializedName("DataZaplatyCzesciowej")
    protected XMLGregorianCalendar dataZaplatyCzesciowej;
    /**
     * BigInteger rather than int, so the value has no upper bound and stays null when unset
     * instead of defaulting to zero.
     */
    @SerializedName("FormaPlatnosci")
    protected BigInteger formaPlatnosci;
    @SerializedName("KwotaZaplatyCzesciowej")
    protected BigDecimal kwotaZaplatyCzesciowej;
    @SerializedName("OpisPlatnosci")
    protected String opisPlatnosci;
    @SerializedName("PlatnoscInna")
    protected Byte platnoscInna;

    public XMLGregorianCalendar getDataZaplatyCzesciowej() {
        return dataZaplatyCzesciowej;
    }

    public BigInteger getFormaPlatnosci() {
        return formaPlatnosci;
    }

    public BigDecimal getKwotaZaplatyCzesciowej() {
        return kwotaZaplatyCzesciowej;
    }

    public String getOpisPlatnosci() {
        return opisPlatnosci;
    }

    public Byte getPlatnoscInna() {
        return platnoscInna;
    }

    public void setDataZaplatyCzesciowej(XMLGregorianCalendar value) {
        this.dataZaplatyCzesciowej = value;
    }

    public void setFormaPlatnosci(BigInteger value) {
        this.formaPlatnosci = value;
    }

    public void setKwotaZaplatyCzesciowej(BigDecimal value) {
        this.kwotaZaplatyCzesciowej = value;
    }

    public void setOpisPlatnosci(String value) {
        this.opisPlatnosci = value;
    }

    public void setPlatnoscInna(Byte value) {
        this.platnoscInna = value;
    }

}
