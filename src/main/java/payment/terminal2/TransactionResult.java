/*
 * Maps numeric operation result codes to constants with Polish descriptions, recording any
 * unmatched code on the shared Unknown constant so its description and getRawCode can report it.
 */
package payment.terminal2;

/**
 * TransactionResult.
 */
enum TransactionResult {
    tr00_Accepted(0),
    tr01_Refused(1),
    tr02_NoConection(2),
    tr03_WrongPin(3),
    tr04_CardNotSupported(4),
    tr05_NoSufficientFunds(5),
    tr06_CardNotValid(6),
    tr07_TransactionInterruptedByUser(7),
    tr08_TimeoutExceeded(8),
    Unknown(999);

    private final int code;
    /**
     * Starts equal to code, so getRawCode of a known result is its own code; only Unknown's copy
     * is later rewritten.
     */
    private int lastCode;

    TransactionResult(int code) {
        this.code = code;
        this.lastCode = code;
    }

    static TransactionResult fromCode(int code) {
        for (TransactionResult result : TransactionResult.values()) {
            if (code == result.code)
                return result;
        }
        // Each unmatched lookup overwrites the last; fromCode(999) matches Unknown directly and
        // leaves lastCode untouched.
        Unknown.lastCode = code;
        return Unknown;
    }

    String getDescription() {
        switch (this) {
            case tr00_Accepted:
                return "Akceptacja";
            case tr01_Refused:
                return "Odrzucono";
            case tr02_NoConection:
                return "Brak połączenia";
            case tr03_WrongPin:
                return "Nieprawidłowy PIN";
            case tr04_CardNotSupported:
                return "Nieobsługiwany typ karty";
            case tr05_NoSufficientFunds:
                return "Brak środków";
            case tr06_CardNotValid:
                return "Karta nieważna";
            case tr07_TransactionInterruptedByUser:
                return "Transakcja przerwana przez użytkownika";
            case tr08_TimeoutExceeded:
                return "Upłynął czas oczekiwania";
            case Unknown:
                // Example: fromCode(12) gives Unknown, whose text ends in 0c, since %02x prints
                // hex.
                return String.format("Nieznany kasie kod wyniku operacji: %02x", lastCode);
            default:
                return "?";
        }
    }

    int getRawCode() {
        return lastCode;
    }
}
