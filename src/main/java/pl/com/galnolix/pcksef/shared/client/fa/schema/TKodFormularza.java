/*
 * fromValue accepts only the exact name FA, throwing IllegalArgumentException otherwise; value()
 * returns that same name.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

public enum TKodFormularza {

    FA;

    public static TKodFormularza fromValue(String v) {
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
