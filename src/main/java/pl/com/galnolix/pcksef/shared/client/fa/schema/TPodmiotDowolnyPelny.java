package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * <p>Klasa Java dla TPodmiotDowolnyPelny complex type.
 * 
 */
public class TPodmiotDowolnyPelny {

    /**
     * The address and both identity fields are independent; nothing here keeps them consistent
     * with one another.
     */
    @c_2("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania adresZamieszkaniaSiedziby;
    @c_2("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;
    @c_2("OsobaNiefizyczna")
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
