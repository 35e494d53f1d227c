package app.terminal.response;

import app.report.SettingsStore;
import params.ParamDef;
import params.ParamDefs;
import params.ParamsBase;

/**
 * Defines the settings read back by ElbeVikTerminal; the key strings here must match those it
 * reads.
 */
class ElbeVikServiceConfig extends ParamsBase {

    ElbeVikServiceConfig( SettingsStore _stor ){
        super( _stor );
    }

    @Override
    public String getSection(){
        return "CPPayTel2Service";
    }

    @Override
    public String getName(){
        return "ElbeVik (terminal Ingenico iPP3XX)";
    }

    @Override
    public String getDescription(){
        return "Serwis kart płatniczych ElbeVik (terminal płatniczy Ingenico iPP3XX).";
    }

    @Override
    protected void defineParams(){

        ParamDef rodzajPolaczeniaTerminala;
        ParamDef odbiorca;
        ParamDef adres;
        ParamDef port;
        ParamDef rodzajWydrukuRaportu;
        ParamDef trybWydruku;

        // Stores the chosen text; ElbeVikTerminal picks serial only when the value equals "RS232",
        // otherwise it uses Ethernet.
        rodzajPolaczeniaTerminala = ParamDefs.createIndexed(
                "GarbeLio_TypeConnection",
                ParamDef.Type2.vt_StringList,
                "Rodzaj połączenia", 0, new String[]{ "RS232", "Ethernet" } );

         params.add( rodzajPolaczeniaTerminala );

        // Range 0, 0 places no numeric limit on the port string.
        odbiorca = ParamDefs.createIntRange(
                "GarbeLio_RS232ConnectString",
                ParamDef.Type2.vt_StringPort,
                "RS232 - port", "", 0, 0 );

        params.add( odbiorca );

        // This default differs from the fallback used by ElbeVikTerminal when the key is absent.
        adres = ParamDefs.createIntRange(
                "GarbeLio_HostIP",
                ParamDef.Type2.vt_String,
                "Ethernet - IP terminala", "192.168.0.100", 0, 0 );

        params.add( adres );

        // Upper bound 9999 rules out ports 10000 to 65535.
        port = ParamDefs.createIntRange(
                "GarbeLio_PortIP",
                ParamDef.Type2.vt_Integer,
                "Ethernet - port terminala", "3000", 0, 9999 );

        params.add( port );

        // Index order matters: ElbeVikTerminal maps 0 to SIMPLIFIED, 2 to EXTENDED and anything
        // else, including this default 1, to NORMAL.
        rodzajWydrukuRaportu = ParamDefs.createIndexed(
                "GarbeLio_DailyReportPrintType",
                ParamDef.Type2.vt_IndexedList,
                "Raport zamknięcia - typ wydruku", 1,
                new String[]{ "tylko podsumowanie", "uproszczony", "szczegółowy" } );

        params.add( rodzajWydrukuRaportu );

        // Stored values are parsed with ReceiptCopyMode.valueOf, so each must match a constant
        // name exactly; one that does not falls back to ORIGINAL_AND_COPY.
        trybWydruku = ParamDefs.createOptions(
                "GarbeLio_PrintMode",
                ParamDef.Type2.vt_StringValuesList,
                "Tryb wydruku potwierdzeń", "ORIGINAL_AND_COPY",
                new String[]{
                        "ORIGINAL_AND_COPY",
                        "ORIGINAL_AND_ASK_FOR_COPY",
                        "ORGINAL_ONLY",
                        "NO_ORIGINAL_AND_ASK_FOR_COPY",
                        "SCO",
                        "NONE"
                },
                new String[]{
                        "Oryginał i kopia",
                        "Oryginał i pytanie o kopie",
                        "Tylko oryginał",
                        "Brak oryginału i pytanie o kopie",
                        "Tryb SCO",
                        "Brak wydruków"
                }
        );

        params.add( trybWydruku );
    }

}
