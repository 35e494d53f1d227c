package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * <p>Klasa Java dla TRozliczenie complex type.
 * 
 */
public class TRozliczenie {

    /**
     * The two raw lists take elements of any type, and the compiler does not check them.
     */
    @SerializedName("Obciazenia")
    protected ArrayList obciazenia;
    /**
     * This total is stored on its own and is never computed from obciazenia; it must be kept in
     * step with the list by hand.
     */
    @SerializedName("SumaObciazen")
    protected BigDecimal sumaObciazen;
    @SerializedName("Odliczenia")
    protected ArrayList odliczenia;
    @SerializedName("SumaOdliczen")
    protected BigDecimal sumaOdliczen;
    /**
     * DoZaplaty and DoRozliczenia are independent fields; nothing here makes sure only one of them
     * is set.
     */
    @SerializedName("DoZaplaty")
    protected BigDecimal doZaplaty;
    @SerializedName("DoRozliczenia")
    protected BigDecimal doRozliczenia;

    /**
     * Gets the value of the obciazenia property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the obciazenia property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObciazenia().add(newItem);
     * </pre>
     * 
     */
    public ArrayList getObciazenia() {
        // Lazy creation means this method never returns null, but it does allocate a list even
        // when the caller only reads it.
        if (obciazenia == null) {
            obciazenia = new ArrayList();
        }
        return this.obciazenia;
    }

    /**
     * Pobiera wartość właości sumaObciazen.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getSumaObciazen() {
        return sumaObciazen;
    }

    /**
     * Gets the value of the odliczenia property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the odliczenia property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOdliczenia().add(newItem);
     * </pre>
     * 
     */
    public ArrayList getOdliczenia() {
        // The caller gets the same live list back, so adding to it changes this object directly.
        if (odliczenia == null) {
            odliczenia = new ArrayList();
        }
        return this.odliczenia;
    }

    /**
     * Pobiera wartość właości sumaOdliczen.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getSumaOdliczen() {
        // BigDecimal keeps its scale, so 10.0 and 10.00 are not equal under equals but compare as
        // equal with compareTo.
        return sumaOdliczen;
    }

    /**
     * Pobiera wartość właości doZaplaty.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDoZaplaty() {
        return doZaplaty;
    }

    /**
     * Pobiera wartość właości doRozliczenia.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDoRozliczenia() {
        return doRozliczenia;
    }

    /**
     * Ustawia wartość właości sumaObciazen.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setSumaObciazen(BigDecimal value) {
        this.sumaObciazen = value;
    }

    /**
     * Ustawia wartość właości sumaOdliczen.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setSumaOdliczen(BigDecimal value) {
        this.sumaOdliczen = value;
    }

    /**
     * Ustawia wartość właości doZaplaty.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDoZaplaty(BigDecimal value) {
        this.doZaplaty = value;
    }

    /**
     * Ustawia wartość właości doRozliczenia.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDoRozliczenia(BigDecimal value) {
        this.doRozliczenia = value;
    }

}
