/*
 * Declares the settings of a card payment service under the section CPPePService: connection type,
 * serial port, terminal id, contactless use, terminal timeout and a loyalty program switch.
 * defineParams adds them in display order to the inherited params list.
 */
package payment.terminal;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class PepService extends ParamsBase {

//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Konstruktor">

    PepService(SettingsStore props) {
        super(props);
    }

//</editor-fold>
//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Abstract">

    @Override
    public String getSection() {
        return "CPPePService";
    }

    @Override
    public String getName() {
        return "Polskie ePłatności (terminal VeriFone Vx510)";
    }

    @Override
    public String getDescription() {
        return "Serwis kart płatniczych Polskie ePłatności (terminal płatniczy VeriFone Vx510).";
    }

    @Override
    protected void defineParams() {
        // Defaults to index 0 of its list, which is RS232 here and "Nie" for the yes/no lists
        // below.
        ParamDef p1 = ParamDefs.createIndexed("PEP_TypeConnection", ParamDef.Type2.vt_StringList, "Rodzaj połączenia", 0, new String[]{"RS232", "Ethernet"});
        params.add(p1);
        p1 = ParamDefs.createIntRange("PEP_RS232ConnectString", ParamDef.Type2.vt_StringPort, "RS232 - port", "0", 0, 0);
        params.add(p1);
        p1 = ParamDefs.createIntRange("PEP_TID", ParamDef.Type2.vt_String, "Ethernet - TID/POS ID terminala", "00000001", 0, 0);
        params.add(p1);
        p1 = ParamDefs.createIndexed("PEP_UseContactless", ParamDef.Type2.vt_StringList, "Używać kart bezstykowych?", 0, new String[]{"Nie", "Tak"});
        params.add(p1);
        // Only the timeout has a real range, 1 to 180 with default 60; the other createIntRange
        // calls pass 0 and 0.
        p1 = ParamDefs.createIntRange("PEP_TimeoutSec", ParamDef.Type2.vt_Integer, "Czas oczekiwania na terminal", "60", 1, 180);
        params.add(p1);
        p1 = ParamDefs.createIndexed("PEP_LoyaltyTrans", ParamDef.Type2.vt_StringList, "Aktywny program lojalnościowy", 0, new String[]{"Nie", "Tak"});
        params.add(p1);
    }

//</editor-fold>
}
