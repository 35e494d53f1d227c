/*
 * Header holder that Gson maps under DataWytworzeniaFa, KodFormularza, SystemInfo and
 * WariantFormularza. KodFormularza nests a TNaglowekKodFormularza, whose defaults come only from
 * its getters, not from its fields.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TNaglowek {

    /**
     * The setter keeps the caller's calendar object itself, so later changes to that object show
     * through here.
     */
    @SerializedName(value = "DataWytworzeniaFa")
    protected XMLGregorianCalendar dataWytworzeniaFa;

    @SerializedName(value = "KodFormularza")
    protected TNaglowekKodFormularza kodFormularza;

    @SerializedName(value = "SystemInfo")
    protected String systemInfo;

    /**
     * Primitive byte, so it defaults to 0 and is always present in Gson output, unlike the object
     * fields, which are omitted while null; values above 127 cannot be held.
     */
    @SerializedName(value = "WariantFormularza")
    protected byte wariantFormularza;

    public TNaglowek() {
    }
    
    public XMLGregorianCalendar getDataWytworzeniaFa() {
        return dataWytworzeniaFa;
    }

    public TNaglowekKodFormularza getKodFormularza() {
        return kodFormularza;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public byte getWariantFormularza() {
        return wariantFormularza;
    }

    public void setDataWytworzeniaFa(XMLGregorianCalendar value) {
        this.dataWytworzeniaFa = value;
    }

    public void setKodFormularza(TNaglowekKodFormularza value) {
        this.kodFormularza = value;
    }

    public void setSystemInfo(String value) {
        this.systemInfo = value;
    }

    public void setWariantFormularza(byte value) {
        this.wariantFormularza = value;
    }

}
