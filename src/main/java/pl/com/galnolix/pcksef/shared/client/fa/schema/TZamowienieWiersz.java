/*
 * Gson-mapped record of twenty scalar fields, each read and written under the JSON key in its
 * annotation, with no checks and no derived values. Strings, BigDecimal amounts, a BigInteger,
 * boxed Byte fields and the types TGTU and TOznaczenieProceduryZ are stored exactly as set. Under
 * Gson's default settings any field left null is omitted. Several Java field names differ from
 * their keys and from their getter names, so renaming a field must keep its annotation string
 * unchanged or the JSON key changes.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;

public class TZamowienieWiersz {

    @SerializedName("CNZ")
    protected String cnz;
    @SerializedName("GTINZ")
    protected String gtinz;
    @SerializedName("GTUZ")
    protected TGTU gtuz;
    @SerializedName("IndeksZ")
    protected String indeksZ;
    @SerializedName("KwotaAkcyzyZ")
    protected BigDecimal kwotaAkcyzyZ;
    /**
     * BigInteger takes line numbers of any size without overflow; the value is stored as given, so
     * nothing keeps the numbers unique or in sequence across the rows of a list.
     */
    @SerializedName("NrWierszaZam")
    protected BigInteger nrWierszaZam;
    /**
     * BigDecimal keeps the scale it was given, so an amount set as 10.50 is written as 10.50
     * rather than 10.5.
     */
    @SerializedName("P_11NettoZ")
    protected BigDecimal p_11NettoZ;
    @SerializedName("P_11VatZ")
    protected BigDecimal p_11VatZ;
    @SerializedName("P_12Z")
    protected String p_12Z;
    @SerializedName("P_12Z_XII")
    protected BigDecimal p_12Z_XII;
    /**
     * Boxed Byte rather than byte, so an unset value stays null and is left out of the output
     * instead of being written as 0.
     */
    @SerializedName("P_12Z_Zal_15")
    protected Byte p_12Z_Zal_15;
    @SerializedName("P_7Z")
    protected String p_7Z;
    @SerializedName("P_8AZ")
    protected String p_8AZ;
    /**
     * P_8BZ is a BigDecimal while P_8AZ is a String, so only P_8BZ is written as a JSON number.
     */
    @SerializedName("P_8BZ")
    protected BigDecimal p_8BZ;
    @SerializedName("P_9AZ")
    protected BigDecimal p_9AZ;
    @SerializedName("PKWiUZ")
    protected String pkWiUZ;
    @SerializedName("PKOBZ")
    protected String pkobz;
    @SerializedName("ProceduraZ")
    protected TOznaczenieProceduryZ proceduraZ;
    @SerializedName("StanPrzedZ")
    protected Byte stanPrzedZ;
    /**
     * The field is uu_idz and its key is UU_IDZ, while the accessors are getUUIDZ and setUUIDZ
     * without the underscore; Gson goes by the field and its annotation, not by these method
     * names.
     */
    @SerializedName("UU_IDZ")
    protected String uu_idz;

    public String getCNZ() {
        return cnz;
    }

    public String getGTINZ() {
        return gtinz;
    }

    public TGTU getGTUZ() {
        return gtuz;
    }

    public String getIndeksZ() {
        return indeksZ;
    }

    public BigDecimal getKwotaAkcyzyZ() {
        return kwotaAkcyzyZ;
    }

    public BigInteger getNrWierszaZam() {
        return nrWierszaZam;
    }

    public String getPKOBZ() {
        return pkobz;
    }

    public String getPKWiUZ() {
        return pkWiUZ;
    }

    public BigDecimal getP_11NettoZ() {
        return p_11NettoZ;
    }

    public BigDecimal getP_11VatZ() {
        return p_11VatZ;
    }

    public String getP_12Z() {
        return p_12Z;
    }

    public BigDecimal getP_12Z_XII() {
        return p_12Z_XII;
    }

    public Byte getP_12Z_Zal_15() {
        return p_12Z_Zal_15;
    }

    public String getP_7Z() {
        return p_7Z;
    }

    public String getP_8AZ() {
        return p_8AZ;
    }

    public BigDecimal getP_8BZ() {
        return p_8BZ;
    }

    public BigDecimal getP_9AZ() {
        return p_9AZ;
    }

    public TOznaczenieProceduryZ getProceduraZ() {
        return proceduraZ;
    }

    public Byte getStanPrzedZ() {
        return stanPrzedZ;
    }

    public String getUUIDZ() {
        return uu_idz;
    }

    public void setCNZ(String value) {
        this.cnz = value;
    }

    public void setGTINZ(String value) {
        this.gtinz = value;
    }

    public void setGTUZ(TGTU value) {
        this.gtuz = value;
    }

    public void setIndeksZ(String value) {
        this.indeksZ = value;
    }

    public void setKwotaAkcyzyZ(BigDecimal value) {
        this.kwotaAkcyzyZ = value;
    }

    public void setNrWierszaZam(BigInteger value) {
        this.nrWierszaZam = value;
    }

    public void setPKOBZ(String value) {
        this.pkobz = value;
    }

    public void setPKWiUZ(String value) {
        this.pkWiUZ = value;
    }

    public void setP_11NettoZ(BigDecimal value) {
        this.p_11NettoZ = value;
    }

    public void setP_11VatZ(BigDecimal value) {
        this.p_11VatZ = value;
    }

    public void setP_12Z(String value) {
        this.p_12Z = value;
    }

    public void setP_12Z_XII(BigDecimal value) {
        this.p_12Z_XII = value;
    }

    public void setP_12Z_Zal_15(Byte value) {
        this.p_12Z_Zal_15 = value;
    }

    public void setP_7Z(String value) {
        this.p_7Z = value;
    }

    public void setP_8AZ(String value) {
        this.p_8AZ = value;
    }

    public void setP_8BZ(BigDecimal value) {
        this.p_8BZ = value;
    }

    public void setP_9AZ(BigDecimal value) {
        this.p_9AZ = value;
    }

    public void setProceduraZ(TOznaczenieProceduryZ value) {
        this.proceduraZ = value;
    }

    public void setStanPrzedZ(Byte value) {
        this.stanPrzedZ = value;
    }

    public void setUUIDZ(String value) {
        this.uu_idz = value;
    }

}
