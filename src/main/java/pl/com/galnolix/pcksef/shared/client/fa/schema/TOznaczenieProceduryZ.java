/*
 * Holds six of the eight procedure codes in TOznaczenieProcedury and leaves out I_42 and I_63, so
 * fromValue("I_42") throws here but succeeds there.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

public enum TOznaczenieProceduryZ {

    WSTO_EE,
    IED,
    TT_D,
    B_SPV,
    B_SPV_DOSTAWA,
    B_MPV_PROWIZJA;

    public static TOznaczenieProceduryZ fromValue(String v) {
        return valueOf(v);
    }

    /**
     * Returns name(), so value and fromValue round-trip every constant.
     */
    public String value() {
        return name();
    }

}
