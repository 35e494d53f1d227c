/*
 * Declares the settings of this payment service, kept under the CPITCard2Service section of the
 * SettingsStore passed to ParamsBase. defineParams adds four definitions: a connection-type list,
 * an RS232 port, and an Ethernet address and port.
 */
package ecr.itcard;

import app.report.SettingsStore;

import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class ITCard2Service extends ParamsBase {

    ITCard2Service(SettingsStore settings) {
        super(settings);
    }

    @Override
    public String getSection() {
        return "CPITCard2Service";
    }

    @Override
    public String getName() {
        return "ITCard (protokół ECR-EFT)";
    }

    @Override
    public String getDescription() {
        return "Serwis kart płatniczych ITCard (protokół ECR-EFT).";
    }

    @Override
    protected void defineParams() {
        // The array order fixes the index of each connection type, so RS232 is index 0 and
        // Ethernet index 1; reordering changes what a stored index selects.
        ParamDef typeConnection = ParamDefs.createIndexed("ITCard2_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj połączenia", 0, new String[]{"RS232", "Ethernet"});
        params.add(typeConnection);

        ParamDef connectStringRS232 = ParamDefs.createIntRange("ITCard2_ConnectStringRS232", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0);
        params.add(connectStringRS232);

        ParamDef connectStringEthernetIP = ParamDefs.createIntRange("ITCard2_ConnectStringEthernetIP", ParamDef.Type2.vt_String, "Ethernet - IP terminala", "192.168.0.100", 0, 0);
        params.add(connectStringEthernetIP);

        // Unlike the string entries above, which pass 0, 0, this one gives the range 0 to 9999
        // with default 5050.
        ParamDef connectStringEthernetPort = ParamDefs.createIntRange("ITCard2_ConnectStringEthernetPort", ParamDef.Type2.vt_Integer, "Ethernet - port terminala", "5050", 0, 9999);
        params.add(connectStringEthernetPort);
    }
}
