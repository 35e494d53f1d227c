/*
 * Checked exception carrying a numeric error code from the payment terminal and turning it into a
 * Polish message on demand. No text is handed to the Exception constructor, so getMessage rebuilds
 * the message from the code on every call, and toString, which goes through getLocalizedMessage,
 * shows the same text.
 */
package payment.terminal2;

/**
 * TerminalErrorException.
 */
class TerminalErrorException extends Exception {
    private final int code;

    TerminalErrorException(int code) {
        this.code = code;
    }

    private String formatMessage(int code, String description) {
        // %02x prints the code as lowercase hex padded to two digits: 0x0A gives 0a, 0x40 gives
        // 40, and 0x1FF gives 1ff with nothing cut off.
        return String.format("Terminal przysłał błąd o kodzie %02x: \"%s\"", code, description);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        // Code 0 returns a success text without the code; anything outside 0x01 to 0x0B and 0x40
        // falls to the default text.
        switch (code) {
            // Kody błędów związane z wykonaniem polecenia.
            case 0x00:
                return "Operacja wykonana poprawnie";
            case 0x01:
                return formatMessage(code, "błąd ogólny");
            case 0x02:
                return formatMessage(code, "nieznany kod funkcji");
            case 0x03:
                return formatMessage(code, "nieprawidłowe argumenty funkcji");
            case 0x04:
                return formatMessage(code, "naruszenie bezpieczeństwa");
            case 0x05:
                return formatMessage(code, "spróbuj ponownie...");
            case 0x06:
                return formatMessage(code, "nieprawidłowy numer kasy");
            case 0x07:
                return formatMessage(code, "nieprawidłowa kolejność wywołań funkcji, operacja niemożliwa w aktualnym stanie terminala");
            case 0x08:
                return formatMessage(code, "dane, o które prosi kasa nie są dostępne");
            case 0x09:
                return formatMessage(code, "brak pamięci na wykonanie tej operacji");
            case 0x0A:
                return formatMessage(code, "nie udało się wybór aplikacji terminala");
            case 0x0B:
                return formatMessage(code, "niski poziom baterii, transakcja odrzucona");
            case 0x40:
                return formatMessage(code, "trwa inna transakcja, nieprawidłowa kolejność zleceń do terminala");
            default:
                return formatMessage(code, "taki kod błędu nie jest jeszcze znany programowi kasowemu, musiał się pojawić niedawno");
        }
    }
}
