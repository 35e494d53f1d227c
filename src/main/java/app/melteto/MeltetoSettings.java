/*
 * Declares the configurable parameters for this terminal type on top of ParamsBase. These are a
 * connection type, an RS232 port, an Ethernet address and port, and an encryption switch. They are
 * added in defineParams and reported under a fixed section, name and description.
 */
package app.melteto;

import app.report.SettingsStore;

import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

/**
 * Settings for MELTETO S.A. terminals
 */
class MeltetoSettings extends ParamsBase
{

    MeltetoSettings(SettingsStore settings)
    {
        super(settings);
    }


    @Override
    public String getSection()
    {
        // Fixed section name returned to ParamsBase, shared by every parameter defined below.
        return "CPPEKAOService";
    }

    @Override
    public String getName()
    {
        return " Melteto S.A. (protokół ECR-EFT)";
    }

    @Override
    public String getDescription()
    {
        return "Serwis kart płatniczych MELTETO (protokół ECR-EFT).";
    }

    @Override
    protected void defineParams()
    {
        ParamDef param;

        /* Rodzaj połączenia */
        param = ParamDefs.createIndexed("MELTETO_TypeConnection", ParamDef.Type2.vt_StringList
                , "Rodzaj połączenia", 0, new String[] {"RS232", "Ethernet"});
        // Indexed list whose default index 0 selects the first entry, RS232.
        params.add(param);

        /* Ustawienia połączenia RS232 */
        param = ParamDefs.createIntRange("MELTETO_ConnectStringRS232", ParamDef.Type2.vt_StringPort
                , "RS232 - port", "", 0, 0);
        // Port choice with an empty default; both range bounds are 0.
        params.add(param);

        /* Ustawienia połączenia Ethernet */
        param = ParamDefs.createIntRange("MELTETO_ConnectStringEthernetIP", ParamDef.Type2.vt_String
                , "Ethernet - IP terminala", "192.168.0.100", 0, 0);
        params.add(param);
        param = ParamDefs.createIntRange("MELTETO_ConnectStringEthernetPort", ParamDef.Type2.vt_Integer
                , "Ethernet - port terminala", "8282", 0, 9999);
        // Port defaults to 8282 and is limited to the range 0 to 9999.
        params.add(param);

        /* Komunikacja szyfrowana */
        param = ParamDefs.createIndexed("MELTETO_EnableEncryption ", ParamDef.Type2.vt_StringList
                , "Komunikacja szyfrowana", 1, new String[] {"Nie", "Tak"});
        // Default index 1 selects the second entry, so encryption is on unless changed.
        params.add(param);
    }
}
