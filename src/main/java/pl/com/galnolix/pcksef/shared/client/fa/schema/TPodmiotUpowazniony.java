package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * <p>Klasa Java dla TPodmiotUpowazniony complex type.
 * 
 */
public class TPodmiotUpowazniony {

    /**
     * Two fields share the TAdres type, so the names Adres and AdresKoresp are the only way to
     * tell them apart when mapped.
     */
    @SerializedName("DaneIdentyfikacyjne")
    protected TPodmiot1 daneIdentyfikacyjne;
    @SerializedName("Adres")
    protected TAdres adres;
    @SerializedName("AdresKoresp")
    protected TAdres adresKoresp;
    /**
     * This is a raw list, so the compiler does not check the type of its elements; callers must
     * add elements of the type the mapping expects.
     */
    @SerializedName("DaneKontaktowe")
    protected ArrayList daneKontaktowe;
    @SerializedName("NrEORI")
    protected String nrEORI;
    /**
     * Held as a BigInteger, so a role code of any size can be stored; no range is checked here.
     */
    @SerializedName("RolaPU")
    protected BigInteger rolaPU;

    /**
     * Pobiera wartość właości daneIdentyfikacyjne.
     * 
     * @return
     *     possible object is
     *     {@link TPodmiot1 }
     *     
     */
    public TPodmiot1 getDaneIdentyfikacyjne() {
        return daneIdentyfikacyjne;
    }

    /**
     * Pobiera wartość właości adres.
     * 
     * @return
     *     possible object is
     *     {@link TAdres }
     *     
     */
    public TAdres getAdres() {
        return adres;
    }

    /**
     * Pobiera wartość właości adresKoresp.
     * 
     * @return
     *     possible object is
     *     {@link TAdres }
     *     
     */
    public TAdres getAdresKoresp() {
        return adresKoresp;
    }

    /**
     * Gets the value of the daneKontaktowe property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the daneKontaktowe property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDaneKontaktowe().add(newItem);
     * </pre>
     * 
     */
    public ArrayList getDaneKontaktowe() {
        // Creating the list on first access means this method never returns null, and once a
        // mapper has seen the list it may write an empty element list rather than none.
        if (daneKontaktowe == null) {
            daneKontaktowe = new ArrayList();
        }
        // Returns the stored list itself, which is why no setter exists: fill it through this
        // reference.
        return this.daneKontaktowe;
    }

    /**
     * Pobiera wartość właości nrEORI.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNrEORI() {
        return nrEORI;
    }

    /**
     * Pobiera wartość właości rolaPU.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRolaPU() {
        return rolaPU;
    }

    /**
     * Ustawia wartość właości daneIdentyfikacyjne.
     * 
     * @param value
     *     allowed object is
     *     {@link TPodmiot1 }
     *     
     */
    public void setDaneIdentyfikacyjne(TPodmiot1 value) {
        this.daneIdentyfikacyjne = value;
    }

    /**
     * Ustawia wartość właości adres.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdres }
     *     
     */
    public void setAdres(TAdres value) {
        this.adres = value;
    }

    /**
     * Ustawia wartość właości adresKoresp.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdres }
     *     
     */
    public void setAdresKoresp(TAdres value) {
        this.adresKoresp = value;
    }

    /**
     * Ustawia wartość właości nrEORI.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNrEORI(String value) {
        this.nrEORI = value;
    }

    /**
     * Ustawia wartość właości rolaPU.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRolaPU(BigInteger value) {
        this.rolaPU = value;
    }

}
