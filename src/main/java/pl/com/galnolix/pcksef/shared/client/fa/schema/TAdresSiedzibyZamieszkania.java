package pl.com.galnolix.pcksef.shared.client.fa.schema;

/**
 * Adds rodzajAdresu to the fields inherited from TAdresSD.
 */
public class TAdresSiedzibyZamieszkania extends TAdresSD {

    /**
     * This field has no SerializedName annotation, unlike the other mapped fields.
     */
    protected String rodzajAdresu;

    /**
     * Gets the value of the rodzajAdresu property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRodzajAdresu() {
        // A null value is reported as "RAD", so the getter never returns null.
        return (rodzajAdresu == null) ? "RAD" : rodzajAdresu;
    }

    /**
     * Sets the value of the rodzajAdresu property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRodzajAdresu(String value) {
        this.rodzajAdresu = value;
    }

}
