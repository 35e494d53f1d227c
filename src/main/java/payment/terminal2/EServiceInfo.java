/*
 * Describes one settings section for a card payment service: its section key, display name and
 * description, and the parameter definitions it registers. The SettingsStore given to the
 * constructor goes straight to ParamsBase. defineParams appends five definitions to the inherited
 * params list in display order: connection kind, serial port, terminal IP, terminal port and
 * receipt printing mode.
 */
package payment.terminal2;

import app.report.SettingsStore;

import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

/**
 * EServiceInfo.
 */
class EServiceInfo extends ParamsBase {
    EServiceInfo(SettingsStore globalStore) {
        super(globalStore);
    }

    @Override
    public String getSection() {
        return "CPeService2Service";
    }

    @Override
    public String getName() {
        return "eService (terminal Ingenico iPP3XX)";
    }

    @Override
    public String getDescription() {
        return "Serwis kart płatniczych eService (terminal płatniczy Ingenico iPP3XX).";
    }

    @Override
    protected void defineParams() {
        // Default index 0 selects RS232 from the two connection kinds.
        ParamDef paramDef = ParamDefs.createIndexed("ESV2_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj połączenia", 0, new String[]{"RS232", "Ethernet"});
        params.add(paramDef);

        // RS
        paramDef = ParamDefs.createIntRange("ESV2_RS232ConnectString", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0);
        params.add(paramDef);

        // Ethernet
        paramDef = ParamDefs.createIntRange("ESV2_HostIP", ParamDef.Type2.vt_String, "Ethernet - IP terminala", "192.168.0.100", 0, 0);
        params.add(paramDef);

        // Default port 3000; this entry passes 0 and 9999 as range bounds, where the other range
        // entries pass 0 and 0.
        paramDef = ParamDefs.createIntRange("ESV2_PortIP", ParamDef.Type2.vt_Integer, "Ethernet - port terminala", "3000", 0, 9999);
        params.add(paramDef);

        // Common
        paramDef = ParamDefs.createOptions("ESV2_PrintMode", ParamDef.Type2.vt_StringValuesList, "Tryb wydruku potwierdzeń", "ORIGINAL_AND_COPY",
                new String[]{"ORIGINAL_AND_COPY", "ORIGINAL_AND_ASK_FOR_COPY", "ORGINAL_ONLY", "NO_ORIGINAL_AND_ASK_FOR_COPY", "SCO", "NONE"},
                new String[]{"Oryginał i kopia", "Oryginał i pytanie o kopie", "Tylko oryginał", "Brak oryginału i pytanie o kopie", "Tryb SCO", "Brak wydruków"});
        params.add(paramDef);
    }

}
