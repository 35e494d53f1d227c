package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TSkonto complex type.
 * 
 */
public class TSkonto {

    @SerializedName("WarunkiSkonta")
    protected String warunkiSkonta;
    /**
     * The discount amount is stored as free text, so no number format or range is checked.
     */
    @SerializedName("WysokoscSkonta")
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
