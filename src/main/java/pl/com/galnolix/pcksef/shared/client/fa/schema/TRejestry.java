package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TRejestry complex type.
 * 
 */
public class TRejestry {

    /**
     * KRS, REGON and BDO are kept as strings, so leading zeros survive, and no format or check
     * digit is enforced.
     */
    @SerializedName("PelnaNazwa")
    protected String pelnaNazwa;
    @SerializedName("KRS")
    protected String krs;
    @SerializedName("REGON")
    protected String regon;
    @SerializedName("BDO")
    protected String bdo;

    /**
     * Pobiera wartość właściwości pelnaNazwa.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPelnaNazwa() {
        return pelnaNazwa;
    }

    /**
     * Pobiera wartość właściwości krs.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKRS() {
        // The accessor uses the upper-case spelling getKRS, while the field is lower case.
        return krs;
    }

    /**
     * Pobiera wartość właściwości regon.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getREGON() {
        return regon;
    }

    /**
     * Pobiera wartość właściwości bdo.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBDO() {
        return bdo;
    }

    /**
     * Ustawia wartość właściwości pelnaNazwa.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }

    /**
     * Ustawia wartość właściwości krs.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKRS(String value) {
        this.krs = value;
    }

    /**
     * Ustawia wartość właściwości regon.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREGON(String value) {
        this.regon = value;
    }

    /**
     * Ustawia wartość właściwości bdo.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBDO(String value) {
        this.bdo = value;
    }

}
