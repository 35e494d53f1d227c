package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * <p>Klasa Java dla TSkonto complex type.
 * 
 */
public class TSkonto {

    @c_2("WarunkiSkonta")
    protected String warunkiSkonta;
    /**
     * The discount amount is stored as free text, so no number format or range is checked.
     */
    @c_2("WysokoscSkonta")
    protected String wysokoscSkonta;

    /**
     * Pobiera wartość właściwości warunkiSkonta.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWarunkiSkonta() {
        return warunkiSkonta;
    }

    /**
     * Pobiera wartość właściwości wysokoscSkonta.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWysokoscSkonta() {
        return wysokoscSkonta;
    }

    /**
     * Ustawia wartość właściwości warunkiSkonta.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWarunkiSkonta(String value) {
        this.warunkiSkonta = value;
    }

    /**
     * Ustawia wartość właściwości wysokoscSkonta.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWysokoscSkonta(String value) {
        this.wysokoscSkonta = value;
    }

}
