/*
 * Defines the configuration parameters of the PeP card payment service, stored under their own
 * section with a display name and description. PepTerminal later reads several of these keys, each
 * with its own fallback value.
 */
package app.terminal2;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class PepSettings extends ParamsBase {

    PepSettings(SettingsStore config) {
        super(config);
    }

    @Override
    public String getSection() {
        // Section name under which these parameters are kept in the settings store.
        return "CPPeP2Service";
    }

    @Override
    public String getName() {
        return "Polskie eP\u0142atno\u015bci (protok\u00f3\u0142 PeP)";
    }

    @Override
    public String getDescription() {
        return "Serwis kart p\u0142atniczych Polskie eP\u0142atno\u015bci (protok\u00f3\u0142 PeP).";
    }

    @Override
    protected void defineParams() {
        // PepTerminal treats the value RS232 as connection type 0 and anything else as 1.
        ParamDef param = ParamDefs.createIndexed("SPeP_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj po\u0142\u0105czenia", 0, new String[] {"RS232", "Ethernet"});
        params.add(param);

        param = ParamDefs.createIntRange("SPeP_RS232ConnectString", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0);
        params.add(param);

        param = ParamDefs.createIntRange("SPeP_TID", ParamDef.Type2.vt_String, "Ethernet - TID/POS ID terminala", "00000001", 0, 0);
        params.add(param);

        param = ParamDefs.createIndexed("SPeP_RejectedTrans", ParamDef.Type2.vt_StringList, "Logowa\u0107 odrzucone transakcje", 0, new String[]{"Nie", "Tak"});
        params.add(param);

        // Value in seconds, limited to 1 through 180 with a default of 60; PepTerminal multiplies
        // it by 1000.
        param = ParamDefs.createIntRange("SPeP_WaitTimeoutSec", ParamDef.Type2.vt_Integer, "Timeout komunikacji", "60", 1, 180);
        params.add(param);

        // The first array holds the stored values and the second the matching display labels in
        // the same order. PepTerminal passes the stored value to ReceiptCopyMode.valueOf and falls
        // back to ORIGINAL_AND_COPY if that call throws.
        param = ParamDefs.createOptions("SPeP_PrintMode", ParamDef.Type2.vt_StringValuesList,
                "Tryb wydruku potwierdze\u0144",
                "ORIGINAL_AND_COPY",
                new String[] {
                        "ORIGINAL_AND_COPY",
                        "ORIGINAL_AND_ASK_FOR_COPY",
                        "ORGINAL_ONLY",
                        "NO_ORIGINAL_AND_ASK_FOR_COPY",
                        "SCO",
                        "NONE"},
                new String[] {
                        "Orygina\u0142 i kopia",
                        "Orygina\u0142 i pytanie o kopie",
                        "Tylko orygina\u0142",
                        "Brak orygina\u0142u i pytanie o kopie",
                        "Tryb SCO",
                        "Brak wydruk\u00f3w"});
        params.add(param);

        param = ParamDefs.createIndexed("PEP_LoyaltyTrans", ParamDef.Type2.vt_StringList, "Aktywny program lojalno\u015bciowy", 0, new String[] {"Nie", "Tak"});
        params.add(param);
    }
}
