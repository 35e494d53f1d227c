/*
 * Lists eight procedure codes whose Java constant names also serve as their string values when
 * converting in either direction.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

public enum TOznaczenieProcedury {

    WSTO_EE,
    IED,
    TT_D,
    I_42,
    I_63,
    B_SPV,
    B_SPV_DOSTAWA,
    B_MPV_PROWIZJA;

    /**
     * Uses valueOf, so matching is exact and case-sensitive: "TT_D" resolves, while "tt_d" or any
     * unknown string throws IllegalArgumentException and null throws NullPointerException.
     */
    public static TOznaczenieProcedury fromValue(String v) {
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
