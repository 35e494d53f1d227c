package http;

/**
 * The default messages for failed HTTP calls: a Polish text for the result's status, with the
 * HTTP code when a response arrived.
 */
public class DefaultApiConfig implements MessageResolver {

    @Override
    public String toMessage(HttpResult result) {
        String text;
        switch (result.getStatus()) {
            case NETWORK_ERROR:
                text = "Brak połączenia z serwerem";
                break;
            case CANCELLED:
                text = "Przerwano połączenie z serwerem";
                break;
            case BAD_REQUEST:
                text = "Serwer odrzucił nieprawidłowe żądanie";
                break;
            case UNAUTHORIZED:
            case FORBIDDEN:
                text = "Brak uprawnień do usługi";
                break;
            case NOT_FOUND:
                text = "Nie znaleziono usługi na serwerze";
                break;
            case SERVER_ERROR:
                text = "Błąd serwera";
                break;
            default:
                text = "Błąd komunikacji z serwerem";
                break;
        }
        return result.getCode() > 0 ? text + " (HTTP " + result.getCode() + ")" : text;
    }
}
