package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Holds two alternative address forms, one under AdresPol and one under AdresZagr. Nothing here
 * keeps the two exclusive, so both, either or neither may be set at once.
 */
public class TAdresSD {

    @SerializedName("AdresPol")
    protected TAdresPolski1 adresPol;
    @SerializedName("AdresZagr")
    protected TAdresZagraniczny adresZagr;

    /**
     * Gets the value of the adresPol property.
     *
     * @return
     *     possible object is
     *     {@link TAdresPolski1 }
     *
     */
    public TAdresPolski1 getAdresPol() {
        return adresPol;
    }

    /**
     * Gets the value of the adresZagr property.
     *
     * @return
     *     possible object is
     *     {@link TAdresZagraniczny }
     *
     */
    public TAdresZagraniczny getAdresZagr() {
        return adresZagr;
    }

    /**
     * Sets the value of the adresPol property.
     *
     * @param value
     *     allowed object is
     *     {@link TAdresPolski1 }
     *
     */
    public void setAdresPol(TAdresPolski1 value) {
        // Replaces the reference only; adresZagr is left as it was.
        this.adresPol = value;
    }

    /**
     * Sets the value of the adresZagr property.
     *
     * @param value
     *     allowed object is
     *     {@link TAdresZagraniczny }
     *
     */
    public void setAdresZagr(TAdresZagraniczny value) {
        // Replaces the reference only; adresPol is left as it was.
        this.adresZagr = value;
    }

}
