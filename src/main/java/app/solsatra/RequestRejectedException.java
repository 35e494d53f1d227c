/*
 * Exception whose message comes from an HTTP-style status code when one is set and from the detail
 * text otherwise. The only constructor sets status to 0, so getMessage returns the detail.
 */
package app.solsatra;

public class RequestRejectedException extends Exception {
    private final int status;
    private final String detail;

    public RequestRejectedException(String detail) {
        this.status = 0;
        this.detail = detail;
    }

    /**
     * 400 and 500 map to fixed Polish texts; any other code is reported with its number in
     * brackets.
     */
    private String describeStatus() {
        switch (status) {
            case 400: // request processing error (bad request)
                return "Wystąpił błąd przetwarzania żądania. Może być spowodowany nieprawidłowym zaszyfrowaniem treści żądania";

            case 500: // internal server error
                return "Błąd przetwarzania żądania";

            default:
                return "Nieznany powód odrzucenia operacji [" + status + "]";
        }
    }

    @Override
    public String getMessage() {
        if (status != 0) {
            return describeStatus();
        } else {
            return detail;
        }
    }
}
