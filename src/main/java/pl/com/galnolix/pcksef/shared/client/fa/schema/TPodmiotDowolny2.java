package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Klasa Java dla TPodmiotDowolny2 complex type.
 * 
 */
public class TPodmiotDowolny2
    extends TPodmiotDowolnyBezAdresu3
{

    /**
     * The annotation value is the element name used when this object is mapped to or from the
     * document, so it must match the schema spelling exactly, including case.
     */
    @SerializedName("AdresZamieszkaniaSiedziby")
    protected TAdresSiedzibyZamieszkania1 adresZamieszkaniaSiedziby;

    /**
     * Pobiera wartość właściwości adresZamieszkaniaSiedziby.
     * 
     * @return
     *     possible object is
     *     {@link TAdresSiedzibyZamieszkania1 }
     *     
     */
    public TAdresSiedzibyZamieszkania1 getAdresZamieszkaniaSiedziby() {
        // Returns null when no address was set; the fields inherited from the parent class are
        // kept separately.
        return adresZamieszkaniaSiedziby;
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
        this.adresZamieszkaniaSiedziby = value;
    }

}
