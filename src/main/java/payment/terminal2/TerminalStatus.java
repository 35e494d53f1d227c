/*
 * Maps numeric status codes to constants with Polish descriptions. fromCode searches the constants
 * by code; an unmatched code returns Unknown and is stored in Unknown's rawValue so getDescription
 * can print it. Because enum constants are single shared instances, that stored value is global,
 * and each unmatched lookup overwrites the previous one.
 */
package payment.terminal2;

/**
 * TerminalStatus.
 */
enum TerminalStatus {
    ts00_Idle(0x00),
    ts01_WaitCard(0x01),
    ts02_WaitPIN(0x02),
    ts03_WaitEMVApp(0x03),
    ts04_WaitHost(0x04),
    ts05_WaitSign(0x05),
    ts06_WaitTrEnd(0x06),
    ts07_WaitNoCard(0x07),
    ts08_WaitBusy(0x08),
    ts09_InProgress(0x09),
    ts0A_WaitCopy(0x0A),
    ts0B_WaitAuthCode(0x0B),
    ts0C_WaitAction(0x0C),
    ts0D_BatchCompleted(0x0D),
    ts0E_DCCCurrency(0x0E),
    ts0F_CashBackAmount(0x0F),
    ts10_CheckCardCompleted(0x10),
    ts12_TransactionAccepted(0x12),
    ts80_AppInErrorState(0x80),
    ts81_ReconciliationNeeded(0x81),
    /**
     * 0xFFFF is Unknown's own code, so fromCode(0xFFFF) matches it in the loop and leaves rawValue
     * as it was.
     */
    Unknown(0xFFFF);

    private final int code;
    /**
     * Mutable and only ever changed on Unknown, by fromCode; zero until the first unmatched code.
     */
    private int rawValue;

    TerminalStatus(int code) {
        this.code = code;
        this.rawValue = 0;
    }

    /**
     * Linear search over values(); the codes are all distinct, so at most one constant can match.
     */
    static TerminalStatus fromCode(int code) {
        for (TerminalStatus status : TerminalStatus.values()) {
            if (code == status.code)
                return status;
        }
        // Example: 0x11 lies between ts10 and ts12 and has no constant, so fromCode(0x11) sets
        // rawValue to 17 and Unknown's description ends in 11.
        Unknown.rawValue = code;
        return Unknown;
    }

    String getDescription() {
        switch (this) {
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
            case ts12_TransactionAccepted:
                return "Transakcja zaakceptowana";
            case ts80_AppInErrorState:
                return "Terminal w stanie błędu. Na przykład gdy nienadzorowany, nieprodukcyjny terminal nie jest w stanie wykonać transakcji";
            case ts81_ReconciliationNeeded:
                return "Transakcja jest niemożliwa do wykonania, dopóki nie zostanie wykonana operacja uzgodnienia";
            case Unknown:
                return String.format("Nieznany kasie status terminala. Kod tego statusu: %02x", rawValue);
            // Not reached while every constant has a case; it lets the method end in a return on
            // all paths.
            default:
                return "?";
        }
    }
}
