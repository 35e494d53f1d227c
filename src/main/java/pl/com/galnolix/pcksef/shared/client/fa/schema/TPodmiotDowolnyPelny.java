package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TPodmiotDowolnyPelny complex type.
 * 
 */
public class TPodmiotDowolnyPelny {

    /**
     * The address and both identity fields are independent; nothing here keeps them consistent
     * with one another.
     */
    @SerializedName("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania adresZamieszkaniaSiedziby;
    @SerializedName("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

    /**
     * Pobiera wartość właściwości adresZamieszkaniaSiedziby.
     * 
     * @return
     *     possible object is
     *     {@link TAdresSiedzibyZamieszkania }
     *     
     */
    public TAdresSiedzibyZamieszkania getAdresZamieszkaniaSiedziby() {
        // Returns null when no address was set.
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
     *     {@link TAdresSiedzibyZamieszkania }
     *     
     */
    public void setAdresZamieszkaniaSiedziby(TAdresSiedzibyZamieszkania value) {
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
