/*
 * Maps terminal status codes to named states with Polish descriptions. fromCode scans the
 * constants in declaration order. When none matches, it records the raw code on the single Unknown
 * constant and returns it. getDescription on Unknown therefore shows whichever unmatched code was
 * looked up last. For the other constants currentCode stays 0 and is not read.
 */
package app.terminal.response;

enum TerminalStatus {

    ts00_Idle( 0x0 ), // bezczynny
    ts01_WaitCard( 0x1 ),
    ts02_WaitPIN( 0x2 ),
    ts03_WaitEMVApp( 0x3 ), // wybór aplikacji
    ts04_WaitHost( 0x4 ), // oczekiwanie na host
    ts05_WaitSign( 0x5 ),
    ts06_WaitTrEnd( 0x6 ),
    ts07_WaitNoCard( 0x7 ), // prosi o usunięcie karty
    ts08_WaitBusy( 0x8 ), // zajęty inna operacją
    ts09_InProgress( 0x9 ), // transakcja jest przetwarzana
    ts0A_WaitCopy( 0xA ), // oczekuje na wydruk kopii
    ts0B_WaitAuthCode( 0xB ), // oczekuje wprowadzenia kodu autoryzacji
    ts0C_WaitAction( 0xC ), // oczekiwanie na użytkownika
    ts0D_BatchCompleted( 0xD ),
    ts0E_DCCCurrency( 0xE ),
    ts0F_CashBackAmount( 0xF ),
    ts10_CheckCardCompleted( 0x10 ),

    ts80_AppInErrorState( 0x80 ),
    ts81_ReconciliationNeeded( 0x81 ),

    /**
     * 0xFFFF is Unknown's own code, so fromCode(0xFFFF) matches it in the loop. That lookup leaves
     * the code stored by an earlier unmatched lookup unchanged.
     */
    Unknown( 0xFFFF );

    TerminalStatus( int _code ){
        code = _code;
        currentCode = 0;
    }

    static TerminalStatus fromCode( int _code ){
        for( TerminalStatus t: values() )
            if( _code == t.code )
                return t;

        // This writes to the one shared Unknown instance, so a later unmatched lookup overwrites
        // the code seen by earlier callers.
        Unknown.currentCode = _code;
        return Unknown;
    }

    String getDescription(){

        switch( this ){

            case ts00_Idle:
                return "Gotowy na nową transakcję";

            case ts01_WaitCard:
                return "Oczekiwanie na odczyt karty";

            case ts02_WaitPIN:
                return "Oczekiwanie na PIN";

            case ts03_WaitEMVApp:
                return "Oczekiwanie na wybór aplikacji";

            case ts04_WaitHost:
                return "Trwa komunikacja z centrum";

            case ts05_WaitSign:
                return "Oczekiwanie na podpis";

            case ts06_WaitTrEnd:
                return "Oczekiwanie na zakończenie transakcji";

            case ts07_WaitNoCard:
                return "Oczekiwanie na wyjęcie karty";

            case ts08_WaitBusy:
                return "Terminal zajęty inna operacją";

            case ts09_InProgress:
                return "Transakcja jest przetwarzana";

            case ts0A_WaitCopy:
                return "Oczekiwanie na wydruk kopii";

            case ts0B_WaitAuthCode:
                return "Oczekiwanie na wprowadzenie kodu autoryzacji";

            case ts0C_WaitAction:
                return "Oczekiwanie na użytkownika";

            case ts0D_BatchCompleted:
                return "Terminal czeka na wykonanie zamknięcia dnia";

            case ts0E_DCCCurrency:
                return "Oczekiwanie na wybór waluty";

            case ts0F_CashBackAmount:
                return "Oczekiwanie na wprowadzenie kwoty wypłaty";

            case ts10_CheckCardCompleted:
                return "Zakończono sprawdzanie karty. Oczekiwanie na wyjęcie karty";

            case ts80_AppInErrorState:
                return "Terminal w stanie błędu. Na przykład gdy nienadzorowany, nieprodukcyjny terminal nie jest w stanie wykonać transakcji";

            case ts81_ReconciliationNeeded:
                return "Transakcja jest niemożliwa do wykonania, dopóki nie zostanie wykonana operacja uzgodnienia";

            case Unknown:
                // %02x pads to at least two hex digits. For example, 7 prints 07, 0x5A prints 5a
                // and 0x123 prints 123.
                return String.format("Nieznany kasie status terminala. Kod tego statusu: %02x", currentCode );

            // Every constant above has its own case, so this returns only for a constant that
            // lacks one.
            default:
                return "?";
        }
    }

    private final int code;
    private int currentCode;
}
