package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TPodmiotDowolnyBezAdresu complex type.
 * 
 */
public class TPodmiotDowolnyBezAdresu {

    /**
     * Both identity fields can be set at once, because neither setter clears the other; choosing
     * one kind of party is left to the caller.
     */
    @SerializedName("OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;
    @SerializedName("OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

    /**
     * Pobiera wartość właściwości osobaFizyczna.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyFizycznej }
     *     
     */
    public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        // Returns null until the setter has been called; no default object is ever created.
        return osobaFizyczna;
    }

    /**
     * Pobiera wartość właściwości osobaNiefizyczna.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyNiefizycznej }
     *     
     */
    public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Ustawia wartość właściwości osobaFizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyFizycznej }
     *     
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
        this.osobaFizyczna = value;
    }

    /**
     * Ustawia wartość właściwości osobaNiefizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyNiefizycznej }
     *     
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
        this.osobaNiefizyczna = value;
    }

}
