/*
 * Holds the response's isAccepted flag; optBoolean gives false when the key is missing or
 * unreadable.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class AcceptedResponse {

    // ---- POLA ----

    private boolean accepted;

    // ---- KONWERSJA ----

    public AcceptedResponse(JSONObject jRoot) {
        accepted = jRoot.optBoolean("isAccepted");
    }

}
