package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

/**
 * <p>Klasa Java dla TTerminOpis complex type.
 * 
 */
public class TTerminOpis {

    /**
     * The count is a BigInteger with no sign check, so zero or a negative number is accepted.
     */
    @SerializedName("Ilosc")
    protected BigInteger ilosc;
    @SerializedName("Jednostka")
    protected String jednostka;
    /**
     * The unit and the starting event are stored as free text, so nothing ties them to the count.
     */
    @SerializedName("ZdarzeniePoczatkowe")
    protected String zdarzeniePoczatkowe;

    /**
     * Pobiera wartość właściwości ilosc.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getIlosc() {
        return ilosc;
    }

    /**
     * Pobiera wartość właściwości jednostka.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJednostka() {
        return jednostka;
    }

    /**
     * Pobiera wartość właściwości zdarzeniePoczatkowe.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getZdarzeniePoczatkowe() {
        return zdarzeniePoczatkowe;
    }

    /**
     * Ustawia wartość właściwości ilosc.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setIlosc(BigInteger value) {
        this.ilosc = value;
    }

    /**
     * Ustawia wartość właściwości jednostka.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJednostka(String value) {
        this.jednostka = value;
    }

    /**
     * Ustawia wartość właściwości zdarzeniePoczatkowe.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setZdarzeniePoczatkowe(String value) {
        this.zdarzeniePoczatkowe = value;
    }

}
