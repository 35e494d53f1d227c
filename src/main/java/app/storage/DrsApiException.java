/*
 * Carries a failed DRS response and resolves readable text for it in three steps. It first uses
 * the response's own message field. If that is empty, it uses text chosen by request purpose and
 * status. If that is also empty, it falls back to a generic text with the status code. The same
 * status maps to different text depending on the purpose: 495 means one thing for REG and another
 * for OTHER.
 */
package app.storage;

public class DrsApiException extends Exception {
    /**
     * The response is kept so that the status code is still available after construction.
     */
    private final DrsResponse response;
    private String message;

    /**
     * With an empty message field, purpose OTHER and status 491, the signature text is used. With
     * status 404, no case matches, describeError returns an empty string, and the message becomes
     * the generic one containing 404.
     */
    public DrsApiException(DrsResponse response, DrsApiClient.RequestPurpose purpose) {
        this.response = response;
        this.message = response.getString("message");
        if (this.message.isEmpty()) this.message = describeError(purpose);
        if (this.message.isEmpty()) this.message = "Błąd [" + response.getStatus() + "]";
    }

    /**
     * This returns an empty string, never null, when the purpose or status has no entry, and the
     * constructor relies on that for its last fallback. Each inner switch returns directly, so the
     * breaks only leave the outer switch for unmatched statuses.
     */
    private String describeError(DrsApiClient.RequestPurpose purpose) {
        int status = response.getStatus();
        switch (purpose) {
            case REG:
                switch (status) {
                    case 495:
                        return "Program pośredniczący o podanym identyfikatorze jest w statusie ZABLOKOWANY";
                    case 423:
                        return "Stanowisko zablokowane";
                    case 403:
                        return "W nagłówku żądania rejestracji nie jest wymagane podanie tokenu autentykacyjnego";
                    case 500:
                        return "Błąd przetwarzania żądania";
                    case 493:
                        return "We wskazanej lokalizacji (location_id) brak możliwości zarejestrowana programu pośredniczącego";
                    case 494:
                        return "Program pośredniczący o podanym identyfikatorze jest już zarejestrowany";
                }
                break;
            case REG_CONFIRM:
                switch (status) {
                    case 499:
                        return "Potwierdzenie rejestracji programu pośredniczącego wymagana przekazania w nagłówku http tokenu autentykacyjnego";
                    case 498:
                        return "Wskazany token jest niepoprawny";
                    case 497:
                        return "Wskazany token utracił ważność";
                    case 496:
                        return "Urządzenie jest w statusie nie pozwalającym na potwierdzenie rejestracji";
                    case 495:
                        return "Program pośredniczący o podanym identyfikatorze jest w statusie ZABLOKOWANY";
                    case 423:
                        return "Stanowisko zablokowane";
                    case 400:
                        return "Wystąpił błąd przetwarzania żądania. Może być spowodowany nieprawidłowym zaszyfrowaniem treści żądania.";
                    case 500:
                        return "Błąd przetwarzania żądania";
                }
                break;
            case OTHER:
                switch (status) {
                    case 496:
                        return "Wskazany token jest w stanie Zablokowany";
                    case 495:
                        return "Żądania na endpointach komunikacyjnych wymagają przekazania w nagłówku tokenu autentykacyjnego";
                    case 494:
                        return "Wskazany token jest niepoprawny";
                    case 493:
                        return "Wskazany token utracił ważność";
                    case 423:
                        return "Stanowisko zablokowane";
                    case 403:
                        return "Token stracił wartość po 7 dniach od daty wystawienia";
                    case 492:
                        return "Token jest w statusie nie pozwalającym na przetworzenie żądania";
                    case 491:
                        return "Podpis tokenu jest niepoprawny, błędny podpis";
                    case 500:
                        return "Błąd przetwarzania żądania";
                }
                break;
        }
        return "";
    }

    /**
     * The status is read from the wrapped response, so it always matches the response the message
     * was derived from.
     */
    public int getStatusCode() {
        return response.getStatus();
    }

    /**
     * The resolved text is returned only here, because the superclass is built without a message
     * and getMessage does not return it.
     */
    @Override
    public String getLocalizedMessage() {
        return message;
    }
}
