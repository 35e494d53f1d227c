package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TPrzewoznik complex type.
 * 
 */
public class TPrzewoznik {

    /**
     * Both fields may be null; nothing here requires either one.
     */
    @SerializedName("DaneIdentyfikacyjne")
    protected TPodmiot2 daneIdentyfikacyjne;
    @SerializedName("AdresPrzewoznika")
    protected TAdres adresPrzewoznika;

    /**
     * Pobiera wartość właściwości daneIdentyfikacyjne.
     * 
     * @return
     *     possible object is
     *     {@link TPodmiot2 }
     *     
     */
    public TPodmiot2 getDaneIdentyfikacyjne() {
        return daneIdentyfikacyjne;
    }

    /**
     * Pobiera wartość właściwości adresPrzewoznika.
     * 
     * @return
     *     possible object is
     *     {@link TAdres }
     *     
     */
    public TAdres getAdresPrzewoznika() {
        return adresPrzewoznika;
    }

    /**
     * Ustawia wartość właściwości daneIdentyfikacyjne.
     * 
     * @param value
     *     allowed object is
     *     {@link TPodmiot2 }
     *     
     */
    public void setDaneIdentyfikacyjne(TPodmiot2 value) {
        this.daneIdentyfikacyjne = value;
    }

    /**
     * Ustawia wartość właściwości adresPrzewoznika.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdres }
     *     
     */
    public void setAdresPrzewoznika(TAdres value) {
        this.adresPrzewoznika = value;
    }

}
