package pl.com.galnolix.pcksef.shared.client.fa.schema;

/**
 * Currency codes (ISO 4217); the constant name is also the text value.
 */
public enum TKodWaluty {

    PLN,
    EUR,
    USD,
    GBP,
    CHF,
    CZK,
    DKK,
    NOK,
    SEK,
    HUF,
    RON,
    BGN,
    UAH,
    JPY,
    CNY,
    CAD,
    AUD;

    public static TKodWaluty fromValue(String v) {
        return valueOf(v);
    }

    public String value() {
        return name();
    }
}
