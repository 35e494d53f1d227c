/*
 * Checked exception holding a numeric error code sent by the terminal. No message is passed to
 * Exception; getMessage builds one from the code instead. Code 0x00 yields a plain success text,
 * known codes 0x01–0x0B and 0x40 get a Polish description, and any other code gets a generic
 * unknown-code text.
 */
package app.terminal.response;

class TerminalErrorException extends Exception{

    TerminalErrorException( int _code ){
        code = _code;
    }

    private String formatMessage( int _code, String _msg ){
        return String.format( "Terminal przysłał błąd o kodzie %02x: \"%s\"", _code, _msg );
    }

    public int getCode(){
        return code;
    }

    @Override
    public String getMessage(){

        String msg;

        switch( code ){
            // Success returns early and skips formatMessage, so this text has no code prefix.
            case 0x00: return "Operacja wykonana poprawnie";

            case 0x01: msg = "błąd ogólny";
                break;

            case 0x02: msg = "nieznany kod funkcji";
                break;

            case 0x03: msg = "nieprawidłowe argumenty funkcji";
                break;

            case 0x04: msg = "naruszenie bezpieczeństwa";
                break;

            case 0x05: msg = "spróbuj ponownie...";
                break;

            case 0x06: msg = "nieprawidłowy numer kasy";
                break;

            case 0x07: msg = "nieprawidłowa kolejność wywołań funkcji, operacja niemożliwa w aktualnym stanie terminala";
                break;

            case 0x08: msg = "dane, o które prosi kasa nie są dostępne";
                break;

            case 0x09: msg = "brak pamięci na wykonanie tej operacji";
                break;

            case 0x0A: msg = "nie udało się wybór aplikacji terminala";
                break;

            case 0x0B: msg = "niski poziom baterii, transakcja odrzucona";
                break;

            case 0x40: msg = "trwa inna transakcja, nieprawidłowa kolejność zleceń do terminala";
                break;

            default:
                msg = "taki kod błędu nie jest jeszcze znany programowi kasowemu, musiał się pojawić niedawno";
                break;
        }

        // For example, code 0x0A gives: Terminal przysłał błąd o kodzie 0a: "nie udało się wybór
        // aplikacji terminala". %02x pads to two digits but widens for larger codes, so 0x1F4
        // prints 1f4.
        return this.formatMessage( code, msg );
    }

    private final int code;
}
