package pl.com.galnolix.pcksef.shared.client.fa.schema;

/**
 * Country prefixes of EU VAT numbers; the constant name is also the text value.
 */
public enum TKodyKrajowUE {

    AT,
    BE,
    BG,
    CY,
    CZ,
    DK,
    EE,
    FI,
    FR,
    DE,
    EL,
    HR,
    HU,
    IE,
    IT,
    LV,
    LT,
    LU,
    MT,
    NL,
    PL,
    PT,
    RO,
    SK,
    SI,
    ES,
    SE,
    XI;

    public static TKodyKrajowUE fromValue(String v) {
        return valueOf(v);
    }

    public String value() {
        return name();
    }
}
