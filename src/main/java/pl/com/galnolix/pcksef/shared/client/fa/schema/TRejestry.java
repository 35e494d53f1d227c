package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * <p>Klasa Java dla TRejestry complex type.
 * 
 */
public class TRejestry {

    /**
     * KRS, REGON and BDO are kept as strings, so leading zeros survive, and no format or check
     * digit is enforced.
     */
    @c_2("PelnaNazwa")
    protected String pelnaNazwa;
    @c_2("KRS")
    protected String krs;
    @c_2("REGON")
    protected String regon;
    @c_2("BDO")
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
