package pl.com.galnolix.pcksef.shared.client.fa.schema;

/**
 * <p>Klasa Java dla TRodzajFaktury.
 * 
 * <p>Poniższy fragment schematu wyjaśnia, jaka zawartość jest oczekiwana w klasie.
 * <pre>
 * &lt;simpleType name="TRodzajFaktury">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="VAT"/>
 *     &lt;enumeration value="KOR"/>
 *     &lt;enumeration value="ZAL"/>
 *     &lt;enumeration value="ROZ"/>
 *     &lt;enumeration value="UPR"/>
 *     &lt;enumeration value="KOR_ZAL"/>
 *     &lt;enumeration value="KOR_ROZ"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
public enum TRodzajFaktury {


    /**
     * Faktura podstawowa.
     * 
     */
    VAT,

    /**
     * Faktura korygująca.
     * 
     */
    KOR,

    /**
     * Faktura zaliczkowa.
     * 
     */
    ZAL,

    /**
     * Faktura rozliczająca otrzymaną zaliczkę.
     * 
     */
    ROZ,

    /**
     * Faktura przedstawiana w ramach art. 106f ust. 3 ustawy - jest to preferowana forma oznaczenia faktury uproszczonej na podstawie art. 106e ust. 1 ustawy. .
     * 
     */
    UPR,

    /**
     * Faktura korygująca fakturę zaliczkową.
     * 
     */
    KOR_ZAL,

    /**
     * Faktura korygująca fakturę rozliczającą.
     * 
     */
    KOR_ROZ;

    /**
     * valueOf matches the exact constant name, so "kor" or " KOR" throws IllegalArgumentException
     * and a null argument throws NullPointerException.
     */
    public static TRodzajFaktury fromValue(String v) {
        return valueOf(v);
    }

    public String value() {
        // Returns the constant name, so fromValue(value()) gives back the same constant; renaming
        // a constant changes the text written out.
        return name();
    }

}
