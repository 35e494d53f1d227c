/*
 * Describes the configuration section for the FirstData card service: its section key, display
 * name, Polish description and the parameters that defineParams adds to the inherited params list.
 * The keys registered here (connection type, RS232 port, IP, port, timeout and print mode) are the
 * same keys FirstDataTerminal reads from its preferences when it is built.
 */
package firstdata;

import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;
import app.report.SettingsStore;

class FirstDataServiceInfo extends ParamsBase {

    FirstDataServiceInfo( SettingsStore settings ) {
        super( settings );
    }

    @Override
    public String getSection() { return "CPFirstDataService"; }

    @Override
    public String getName() {
        return "FirstData Cyvevia (Desk3200/Lane3000/Vx520/Vx820)";
    }

    @Override
    public String getDescription() {
        return "Serwis kart płatniczych FirstData Cyvevia (terminale płatnicze " +
                "Desk3200 / Lane3000 / Vx520 / Vx820).";
    }

    @Override
    protected void defineParams() {
        // Indexed list whose default index 0 is "RS232"; the terminal compares the stored string
        // with "RS232" and treats every other value as Ethernet.
        ParamDef param = ParamDefs.createIndexed(
                "FData_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj połączenia", 0, new String[]{"RS232","Ethernet"});
        params.add(param);
        // The bounds 0 and 0 are passed for this string-typed port entry and for the IP entry
        // below.
        param = ParamDefs.createIntRange(
                "FData_RS232ConnectString", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0);
        params.add(param);
        param = ParamDefs.createIntRange(
                "FData_IP", ParamDef.Type2.vt_String, "Ethernet - IP terminala", "192.168.0.100", 0, 0);
        params.add(param);
        param = ParamDefs.createIntRange(
                "FData_Port", ParamDef.Type2.vt_Integer, "Ethernet - port terminala", "5050", 0, 9999);
        params.add(param);
        // Accepted range is 1 to 180 seconds with a default of 60; the terminal multiplies the
        // stored value by 1000 to get milliseconds.
        param = ParamDefs.createIntRange(
                "FData_WaitTimeoutSec", ParamDef.Type2.vt_Integer, "Timeout komunikacji", "60", 1, 180);
        params.add(param);
        // The stored values are passed to ReceiptCopyMode.valueOf by the terminal, so any value
        // with no matching constant makes it fall back to ORIGINAL_AND_COPY.
        param = ParamDefs.createOptions(
                "FData_PrintMode",ParamDef.Type2.vt_StringValuesList,"Tryb wydruku potwierdzeń",
                "ORIGINAL_AND_COPY", new String[] {"ORIGINAL_AND_COPY","ORIGINAL_AND_ASK_FOR_COPY",
                "ORGINAL_ONLY","NO_ORIGINAL_AND_ASK_FOR_COPY","SCO","NONE"},
                new String[] {"Oryginał i kopia","Oryginał i pytanie o kopie",
                "Tylko oryginał","Brak oryginału i pytanie o kopie",
                "Tryb SCO","Brak wydruków"});
        params.add(param);
    }
}
