package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Klasa Java dla TTransport complex type.
 * 
 */
public class TTransport {

    /**
     * Start and end are not compared, so an end time before the start is accepted.
     */
    @SerializedName("DataGodzRozpTransportu")
    protected XMLGregorianCalendar dataGodzRozpTransportu;
    @SerializedName("DataGodzZakTransportu")
    protected XMLGregorianCalendar dataGodzZakTransportu;
    @SerializedName("NrZleceniaTransportu")
    protected String nrZleceniaTransportu;
    /**
     * OpisLadunku is held as a BigInteger, so it is a numeric code and not free text, and any size
     * fits.
     */
    @SerializedName("OpisLadunku")
    protected BigInteger opisLadunku;
    @SerializedName("JednostkaOpakowania")
    protected String jednostkaOpakowania;
    @SerializedName("WysylkaZ")
    protected TAdres wysylkaZ;
    /**
     * This raw list gets no element type check, while WysylkaZ and WysylkaDo each hold a single
     * TAdres.
     */
    @SerializedName("WysylkaPrzez")
    protected ArrayList wysylkaPrzez;
    @SerializedName("WysylkaDo")
    protected TAdres wysylkaDo;
    /**
     * The transport kind is a BigInteger code; no range is checked here.
     */
    @SerializedName("RodzajTransportu")
    protected BigInteger rodzajTransportu;
    @SerializedName("Przewoznik")
    protected TPrzewoznik przewoznik;
    /**
     * Byte holds only -128 to 127, and because it is a wrapper a null value means the element is
     * not there.
     */
    @SerializedName("LadunekInny")
    protected Byte ladunekInny;
    /**
     * The description is stored whatever ladunekInny holds; nothing links the two fields.
     */
    @SerializedName("OpisInnegoLadunku")
    protected String opisInnegoLadunku;
    /**
     * Like ladunekInny, this is a nullable Byte, and opisInnegoTransportu is not tied to it.
     */
    @SerializedName("TransportInny")
    protected Byte transportInny;
    @SerializedName("OpisInnegoTransportu")
    protected String opisInnegoTransportu;

    /**
     * Pobiera wartość właściwości dataGodzRozpTransportu.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDataGodzRozpTransportu() {
        return dataGodzRozpTransportu;
    }

    /**
     * Pobiera wartość właściwości dataGodzZakTransportu.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDataGodzZakTransportu() {
        return dataGodzZakTransportu;
    }

    /**
     * Pobiera wartość właściwości nrZleceniaTransportu.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNrZleceniaTransportu() {
        return nrZleceniaTransportu;
    }

    /**
     * Pobiera wartość właściwości opisLadunku.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getOpisLadunku() {
        return opisLadunku;
    }

    /**
     * Pobiera wartość właściwości jednostkaOpakowania.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJednostkaOpakowania() {
        return jednostkaOpakowania;
    }

    /**
     * Pobiera wartość właściwości wysylkaZ.
     * 
     * @return
     *     possible object is
     *     {@link TAdres }
     *     
     */
    public TAdres getWysylkaZ() {
        return wysylkaZ;
    }

    /**
     * Gets the value of the wysylkaPrzez property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the wysylkaPrzez property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWysylkaPrzez().add(newItem);
     * </pre>
     * 
     */
    public ArrayList getWysylkaPrzez() {
        // The list is created lazily, so this method never returns null, and the same live list is
        // handed back each time.
        if (wysylkaPrzez == null) {
            wysylkaPrzez = new ArrayList();
        }
        // Because there is no setter, replacing the stops means clearing this list and adding new
        // entries.
        return this.wysylkaPrzez;
    }

    /**
     * Pobiera wartość właściwości wysylkaDo.
     * 
     * @return
     *     possible object is
     *     {@link TAdres }
     *     
     */
    public TAdres getWysylkaDo() {
        return wysylkaDo;
    }

    /**
     * Pobiera wartość właściwości rodzajTransportu.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRodzajTransportu() {
        return rodzajTransportu;
    }

    /**
     * Pobiera wartość właściwości przewoznik.
     * 
     * @return
     *     possible object is
     *     {@link TPrzewoznik }
     *     
     */
    public TPrzewoznik getPrzewoznik() {
        return przewoznik;
    }

    /**
     * Pobiera wartość właściwości ladunekInny.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getLadunekInny() {
        // Unboxing the result into a byte throws NullPointerException when the field was never
        // set.
        return ladunekInny;
    }

    /**
     * Pobiera wartość właściwości opisInnegoLadunku.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOpisInnegoLadunku() {
        return opisInnegoLadunku;
    }

    /**
     * Pobiera wartość właściwości transportInny.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getTransportInny() {
        // Check for null before unboxing, because an unset field holds null and not zero.
        return transportInny;
    }

    /**
     * Pobiera wartość właściwości opisInnegoTransportu.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOpisInnegoTransportu() {
        return opisInnegoTransportu;
    }

    /**
     * Ustawia wartość właściwości dataGodzRozpTransportu.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDataGodzRozpTransportu(XMLGregorianCalendar value) {
        this.dataGodzRozpTransportu = value;
    }

    /**
     * Ustawia wartość właściwości dataGodzZakTransportu.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDataGodzZakTransportu(XMLGregorianCalendar value) {
        this.dataGodzZakTransportu = value;
    }

    /**
     * Ustawia wartość właściwości nrZleceniaTransportu.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNrZleceniaTransportu(String value) {
        this.nrZleceniaTransportu = value;
    }

    /**
     * Ustawia wartość właściwości opisLadunku.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setOpisLadunku(BigInteger value) {
        this.opisLadunku = value;
    }

    /**
     * Ustawia wartość właściwości jednostkaOpakowania.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJednostkaOpakowania(String value) {
        this.jednostkaOpakowania = value;
    }

    /**
     * Ustawia wartość właściwości wysylkaZ.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdres }
     *     
     */
    public void setWysylkaZ(TAdres value) {
        this.wysylkaZ = value;
    }

    /**
     * Ustawia wartość właściwości wysylkaDo.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdres }
     *     
     */
    public void setWysylkaDo(TAdres value) {
        this.wysylkaDo = value;
    }

    /**
     * Ustawia wartość właściwości rodzajTransportu.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRodzajTransportu(BigInteger value) {
        this.rodzajTransportu = value;
    }

    /**
     * Ustawia wartość właściwości przewoznik.
     * 
     * @param value
     *     allowed object is
     *     {@link TPrzewoznik }
     *     
     */
    public void setPrzewoznik(TPrzewoznik value) {
        this.przewoznik = value;
    }

    /**
     * Ustawia wartość właściwości ladunekInny.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setLadunekInny(Byte value) {
        // Accepts null, which removes the flag rather than setting it to zero.
        this.ladunekInny = value;
    }

    /**
     * Ustawia wartość właściwości opisInnegoLadunku.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOpisInnegoLadunku(String value) {
        this.opisInnegoLadunku = value;
    }

    /**
     * Ustawia wartość właściwości transportInny.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setTransportInny(Byte value) {
        this.transportInny = value;
    }

    /**
     * Ustawia wartość właściwości opisInnegoTransportu.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOpisInnegoTransportu(String value) {
        this.opisInnegoTransportu = value;
    }

}
