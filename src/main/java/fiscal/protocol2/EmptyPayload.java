package fiscal.protocol2;

import org.json.JSONObject;

/** Model odpowiedzi bez pól do odczytania */
public class EmptyPayload {

    // ---- KONWERSJA ----

    public EmptyPayload(JSONObject jRoot) {
        // Zawartość bloku jest ignorowana
    }

}
