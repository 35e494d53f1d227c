package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TPodmiotDowolnyPelny1 complex type.
 * 
 */
public class TPodmiotDowolnyPelny1 {

    /**
     * Differs from TPodmiotDowolnyPelny only in the address type, which is
     * TAdresSiedzibyZamieszkania1, so code written for one class will not compile against the
     * other.
     */
    @SerializedName("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkaniaSiedziby;
    @SerializedName("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

    /**
     * Pobiera wartość właściwości adresZamieszkaniaSiedziby.
     * 
     * @return
     *     possible object is
     *     {@link TAdresSiedzibyZamieszkania1 }
     *     
     */
    public TAdresSiedzibyZamieszkania1 getAdresZamieszkaniaSiedziby() {
        return adresZamieszkaniaSiedziby;
    }

    /**
     * Pobiera wartość właściwości osobaFizyczna.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyFizycznejPelny }
     *     
     */
    public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Pobiera wartość właściwości osobaNiefizyczna.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyNiefizycznejPelny }
     *     
     */
    public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Ustawia wartość właściwości adresZamieszkaniaSiedziby.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdresSiedzibyZamieszkania1 }
     *     
     */
    public void setAdresZamieszkaniaSiedziby(TAdresSiedzibyZamieszkania1 value) {
        // Stores the reference as given, and null clears it.
        this.adresZamieszkaniaSiedziby = value;
    }

    /**
     * Ustawia wartość właściwości osobaFizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyFizycznejPelny }
     *     
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny value) {
        this.osobaFizyczna = value;
    }

    /**
     * Ustawia wartość właściwości osobaNiefizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyNiefizycznejPelny }
     *     
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny value) {
        this.osobaNiefizyczna = value;
    }

}
