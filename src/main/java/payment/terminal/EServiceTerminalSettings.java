/*
 * Defines the settings section and two parameters for the eService card terminal. The keys use the
 * ESV prefix, which PaymentTerminal uses when it reads the same values back.
 */
package payment.terminal;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class EServiceTerminalSettings extends ParamsBase {

    EServiceTerminalSettings(SettingsStore settings)
    {
        super( settings );
    }

    @Override
    public String getSection()
    {
        return "CPeServiceService";
    }

    @Override
    public String getName()
    {
        return "eService (terminal VeriFone Vx510)";
    }

    @Override
    public String getDescription()
    {
        return "Serwis kart płatniczych eService (terminal płatniczy VeriFone Vx510).";
    }

    @Override
    protected void defineParams()
    {
        ParamDef _RS232_Connect =
            ParamDefs.createIntRange( "ESV_RS232ConnectString", ParamDef.Type2.vt_StringPort, "RS232 - port", "", 0, 0 );
        params.add( _RS232_Connect );

        // The timeout defaults to 60 seconds and is limited to 1 through 180. PaymentTerminal also
        // falls back to 60 when the key is missing.
        ParamDef _TimeoutSec =
            ParamDefs.createIntRange( "ESV_TimeoutSec", ParamDef.Type2.vt_Integer, "Timeout komunikacji", "60", 1, 180 );
        params.add( _TimeoutSec );
    }

}
