package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Contact pair of e-mail and telephone, both free-text strings that may be null. Neither is
 * format-checked.
 */
public class TDaneKontaktowePU {

    @SerializedName("EmailPU")
    protected String emailPU;
    @SerializedName("TelefonPU")
    protected String telefonPU;

    /**
     * Gets the value of the emailPU property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmailPU() {
        // Returns null when no e-mail has been set.
        return emailPU;
    }

    /**
     * Gets the value of the telefonPU property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTelefonPU() {
        return telefonPU;
    }

    /**
     * Sets the value of the emailPU property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmailPU(String value) {
        // Accepts any string, including null.
        this.emailPU = value;
    }

    /**
     * Sets the value of the telefonPU property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTelefonPU(String value) {
        this.telefonPU = value;
    }

}
