package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Address without the gmina, powiat and wojewodztwo fields that TAdresPolski1 has. Every field may
 * be null and none is checked.
 */
public class TAdresZagraniczny {

    /**
     * Country code is typed as TKodKraju, the same type used by TAdresPolski1.
     */
    @SerializedName("KodKraju")
    protected TKodKraju kodKraju;
    /**
     * Kept as free text; no postal-code format is enforced.
     */
    @SerializedName("KodPocztowy")
    protected String kodPocztowy;
    @SerializedName("Miejscowosc")
    protected String miejscowosc;
    /**
     * House and unit numbers are strings, so mixed letters and digits are kept unchanged.
     */
    @SerializedName("NrDomu")
    protected String nrDomu;
    @SerializedName("NrLokalu")
    protected String nrLokalu;
    @SerializedName("Ulica")
    protected String ulica;

    /**
     * Gets the value of the kodKraju property.
     *
     * @return
     *     possible object is
     *     {@link TKodKraju }
     *
     */
    public TKodKraju getKodKraju() {
        // Returns null until setKodKraju is called.
        return kodKraju;
    }

    /**
     * Gets the value of the kodPocztowy property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getKodPocztowy() {
        return kodPocztowy;
    }

    /**
     * Gets the value of the miejscowosc property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMiejscowosc() {
        return miejscowosc;
    }

    /**
     * Gets the value of the nrDomu property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNrDomu() {
        return nrDomu;
    }

    /**
     * Gets the value of the nrLokalu property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNrLokalu() {
        return nrLokalu;
    }

    /**
     * Gets the value of the ulica property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getUlica() {
        return ulica;
    }

    /**
     * Sets the value of the kodKraju property.
     *
     * @param value
     *     allowed object is
     *     {@link TKodKraju }
     *
     */
    public void setKodKraju(TKodKraju value) {
        // Accepts null, which clears the value.
        this.kodKraju = value;
    }

    /**
     * Sets the value of the kodPocztowy property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setKodPocztowy(String value) {
        this.kodPocztowy = value;
    }

    /**
     * Sets the value of the miejscowosc property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMiejscowosc(String value) {
        this.miejscowosc = value;
    }

    /**
     * Sets the value of the nrDomu property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNrDomu(String value) {
        this.nrDomu = value;
    }

    /**
     * Sets the value of the nrLokalu property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNrLokalu(String value) {
        this.nrLokalu = value;
    }

    /**
     * Sets the value of the ulica property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUlica(String value) {
        this.ulica = value;
    }

}
