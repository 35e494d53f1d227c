/*
 * Holds the requestAccepted flag of a response; optBoolean gives false when the key is missing.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class RequestAcceptedResponse {

    // ---- POLA ----

    private boolean accepted;

    // ---- KONWERSJA ----

    public RequestAcceptedResponse(JSONObject jRoot) {
        accepted = jRoot.optBoolean("requestAccepted");
    }

}
