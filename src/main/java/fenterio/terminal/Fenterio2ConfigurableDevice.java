/*
 * Declares the settings of a card-payment terminal service, stored under a fixed section, with its
 * name, description and labels taken from Fenterio2Messages. defineParams registers five
 * definitions in this order: terminal IP address, terminal serial number, communication timeout in
 * seconds, receipt print mode, and whether to set the print mode on the terminal.
 * Fenterio2TerminalDevice reads these same keys, so a renamed key is no longer found there and its
 * fallback is used instead.
 */
package fenterio.terminal;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

class Fenterio2ConfigurableDevice extends ParamsBase {
    Fenterio2ConfigurableDevice(SettingsStore store) {
        super(store);
    }

    @Override
    public String getSection() {
        return "CPElavon2Service";
    }

    @Override
    public String getName() {
        return Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Fenterio_protokol_Smartlink");
    }

    @Override
    public String getDescription() {
        return Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Serwis_kart_platniczych_Fenterio_protokol_Smartlink");
    }

    @Override
    protected void defineParams() {
        ParamDef ip = ParamDefs.createIntRange("EL2_IP", ParamDef.Type2.vt_String, Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Ethernet_-_IP_terminala"), "192.168.0.100", 0, 0);
        params.add(ip);

        ParamDef ped = ParamDefs.createIntRange("EL2_PED", ParamDef.Type2.vt_String, Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Numer_seryjny_PED_terminala"), "00000000", 0, 0);
        params.add(ped);

        // The default of 60 seconds applies here; the device itself falls back to 10 seconds when
        // nothing is stored under this key.
        ParamDef timeout = ParamDefs.createIntRange("EL2_TimeoutSec", ParamDef.Type2.vt_Integer, Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Timeout_komunikacji"), "60", 1, 180);
        params.add(timeout);

        // The codes array and the labels array are parallel: the label at index i describes the
        // code at index i, so both must change together.
        ParamDef printMode = ParamDefs.createOptions("EL2_PrintMode", ParamDef.Type2.vt_StringValuesList, Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Tryb_wydruku_potwierdzen"), "ORIGINAL_AND_COPY", new String[]{
                "ORIGINAL_AND_COPY", "ORIGINAL_AND_ASK_FOR_COPY", "ORGINAL_ONLY", "NO_ORIGINAL_AND_ASK_FOR_COPY", "SCO", "NONE"}, new String[]{
                Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Oryginal_i_kopia"), Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Oryginal_i_pytanie_o_kopie"), Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Tylko_oryginal"), Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Brak_oryginalu_i_pytanie_o_kopie"), Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Tryb_SCO"), Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Brak_wydrukow")});
        params.add(printMode);

        // Index 1 is the default and selects the second label.
        ParamDef doNotSendPrintConfig = ParamDefs.createIndexed("EL2_TerminalInitPrintSend", ParamDef.Type2.vt_StringList, Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Ustawiaj_tryb_wydruku_na_terminalu"), 1, new String[]{Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Nie"), Fenterio2Messages.getInstance().getText("TFenterio2ConfigurableDevice.Tak")});
        params.add(doNotSendPrintConfig);
    }
}
