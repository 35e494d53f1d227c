/*
 * Declares the stored settings for the ElbeVik terminal: a connection type choice plus the RS232
 * port and the Ethernet address and port, all registered in defineParams under the fixed section
 * key.
 */
package app.terminal;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

/**
 * Settings section for the ElbeVik ECR-EFT card terminal; the section name is the key under which
 * the values are stored.
 */
class ElbeVikService extends ParamsBase {

    ElbeVikService(SettingsStore st) {
        super(st);
    }

    @Override
    public String getSection() {
        return "CPPT2Service";
    }

    @Override
    public String getName() {
        return " ElbeVik (protokół ECR-EFT)";
    }

    @Override
    public String getDescription() {
        return "Serwis kart płatniczych ElbeVik (protokół ECR-EFT).";
    }

    @Override
    protected void defineParams() {

        ParamDef def;

        // Two choices are offered, and 1 is passed as the default index.
        def = ParamDefs.createIndexed("IPT3_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj połączenia", 1, new String[]{"RS232", "Ethernet"});
        params.add(def);

        // Both range bounds are 0 and the default is empty.
        def = ParamDefs.createIntRange("IPT3_ConnectStringRS232", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0);
        params.add(def);

        def = ParamDefs.createIntRange("IPT3_ConnectStringEthernetIP", ParamDef.Type2.vt_String, "Ethernet - IP terminala", "10.255.255.2", 0, 0);
        params.add(def);

        // Accepts values from 0 to 9999 and defaults to "5002".
        def = ParamDefs.createIntRange("IPT3_ConnectStringEthernetPort", ParamDef.Type2.vt_Integer, "Ethernet - port terminala", "5002", 0, 9999);
        params.add(def);
    }

}
