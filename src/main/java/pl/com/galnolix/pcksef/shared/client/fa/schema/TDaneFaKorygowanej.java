package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Describes one invoice being corrected. TFa stores these in its daneFaKorygowanej list.
 */
public class TDaneFaKorygowanej {

    /**
     * The date is held as XMLGregorianCalendar, a mutable object, and the getter returns that same
     * instance.
     */
    @SerializedName("DataWystFaKorygowanej")
    protected XMLGregorianCalendar dataWystFaKorygowanej;
    @SerializedName("NrFaKorygowanej")
    protected String nrFaKorygowanej;
    /**
     * nrKSeF and nrKSeFN are boxed Bytes, so null is possible alongside any byte value. This class
     * does not keep the two consistent with each other or with nrKSeFFaKorygowanej.
     */
    @SerializedName("NrKSeF")
    protected Byte nrKSeF;
    /**
     * String number, kept separate from the Byte field nrKSeF.
     */
    @SerializedName("NrKSeFFaKorygowanej")
    protected String nrKSeFFaKorygowanej;
    @SerializedName("NrKSeFN")
    protected Byte nrKSeFN;

    /**
     * Gets the value of the dataWystFaKorygowanej property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDataWystFaKorygowanej() {
        return dataWystFaKorygowanej;
    }

    /**
     * Gets the value of the nrFaKorygowanej property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNrFaKorygowanej() {
        return nrFaKorygowanej;
    }

    /**
     * Gets the value of the nrKSeF property.
     *
     * @return
     *     possible object is
     *     {@link Byte }
     *
     */
    public Byte getNrKSeF() {
        // May return null; unboxing it to byte without a check throws NullPointerException.
        return nrKSeF;
    }

    /**
     * Gets the value of the nrKSeFFaKorygowanej property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNrKSeFFaKorygowanej() {
        return nrKSeFFaKorygowanej;
    }

    /**
     * Gets the value of the nrKSeFN property.
     *
     * @return
     *     possible object is
     *     {@link Byte }
     *
     */
    public Byte getNrKSeFN() {
        // May return null, like getNrKSeF.
        return nrKSeFN;
    }

    /**
     * Sets the value of the dataWystFaKorygowanej property.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setDataWystFaKorygowanej(XMLGregorianCalendar value) {
        this.dataWystFaKorygowanej = value;
    }

    /**
     * Sets the value of the nrFaKorygowanej property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNrFaKorygowanej(String value) {
        this.nrFaKorygowanej = value;
    }

    /**
     * Sets the value of the nrKSeF property.
     *
     * @param value
     *     allowed object is
     *     {@link Byte }
     *
     */
    public void setNrKSeF(Byte value) {
        // Any Byte value or null is accepted, with no range check.
        this.nrKSeF = value;
    }

    /**
     * Sets the value of the nrKSeFFaKorygowanej property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNrKSeFFaKorygowanej(String value) {
        this.nrKSeFFaKorygowanej = value;
    }

    /**
     * Sets the value of the nrKSeFN property.
     *
     * @param value
     *     allowed object is
     *     {@link Byte }
     *
     */
    public void setNrKSeFN(Byte value) {
        this.nrKSeFN = value;
    }

}
