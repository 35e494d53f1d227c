package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Klasa Java dla TTerminPlatnosci complex type.
 * 
 */
public class TTerminPlatnosci {

    /**
     * A fixed date and a described term can both be set; neither setter clears the other.
     */
    @SerializedName("Termin")
    protected XMLGregorianCalendar termin;
    @SerializedName("TerminOpis")
    protected TTerminOpis terminOpis;

    /**
     * Pobiera wartość właściwości termin.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTermin() {
        // Returns the stored calendar, which is mutable, so changes made through the result alter
        // this object.
        return termin;
    }

    /**
     * Pobiera wartość właściwości terminOpis.
     * 
     * @return
     *     possible object is
     *     {@link TTerminOpis }
     *     
     */
    public TTerminOpis getTerminOpis() {
        return terminOpis;
    }

    /**
     * Ustawia wartość właściwości termin.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTermin(XMLGregorianCalendar value) {
        this.termin = value;
    }

    /**
     * Ustawia wartość właściwości terminOpis.
     * 
     * @param value
     *     allowed object is
     *     {@link TTerminOpis }
     *     
     */
    public void setTerminOpis(TTerminOpis value) {
        this.terminOpis = value;
    }

}
