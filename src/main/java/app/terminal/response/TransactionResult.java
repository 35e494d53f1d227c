/*
 * Maps operation result codes 0–8 to named outcomes with Polish descriptions; unmatched codes
 * become Unknown. Here currentCode starts equal to code, so Unknown reports 999 until fromCode
 * stores an unmatched code on it. After that, getCurrentCode and getDescription on Unknown reflect
 * the latest such code.
 */
package app.terminal.response;

enum TransactionResult {

    // *** Wyniki operacji ***

    tr00_Accepted(0),
    tr01_Refused(1),
    tr02_NoConection(2),
    tr03_WrongPin(3),

    tr04_CardNotSupported (4),
    tr05_NoSufficientFunds(5),

    tr06_CardNotValid(6),
    tr07_TransactionInterruptedByUser(7),
    tr08_TimeoutExceeded(8),

    Unknown(999);

    TransactionResult( int _code ){
        code = _code;
        currentCode = code;
    }

    /**
     * For example, fromCode(12) returns Unknown and its description ends with 0c. fromCode(999)
     * matches Unknown in the loop and keeps the previously stored code.
     */
    static TransactionResult fromCode( int _code ){
        for( TransactionResult t: values() )
            if( _code == t.code )
                return t;

        Unknown.currentCode = _code;
        return Unknown;
    }

    String getDescription(){

        switch( this ){

            case tr00_Accepted: return "Akceptacja";
            case tr01_Refused: return "Odrzucono";

            case tr02_NoConection: return "Brak połączenia";
            case tr03_WrongPin: return "Nieprawidłowy PIN";
            case tr04_CardNotSupported: return "Nieobsługiwany typ karty";
            case tr05_NoSufficientFunds: return "Brak środków";
            case tr06_CardNotValid: return "Karta nieważna";
            case tr07_TransactionInterruptedByUser: return "Transakcja przerwana przez użytkownika";
            case tr08_TimeoutExceeded: return "Upłynął czas oczekiwania";

            case Unknown:
                return String.format("Nieznany kasie kod wyniku operacji: %02x", currentCode);
        }

        // Reached only by a constant without a case in the switch above.
        return "?";
    }

    /**
     * For matched constants this equals their fixed code. For Unknown it is 999 or the last
     * unmatched code.
     */
    int getCurrentCode(){
        return currentCode;
    }

    private final int code;
    private int currentCode;
}
