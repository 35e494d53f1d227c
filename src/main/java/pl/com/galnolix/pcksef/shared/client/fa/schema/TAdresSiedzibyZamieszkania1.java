package pl.com.galnolix.pcksef.shared.client.fa.schema;

/**
 * Same extension as TAdresSiedzibyZamieszkania, but built on TAdres1.
 */
public class TAdresSiedzibyZamieszkania1 extends TAdres1 {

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
        // Null falls back to "RAD"; a value that was explicitly set, even an empty one, is
        // returned as is.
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
