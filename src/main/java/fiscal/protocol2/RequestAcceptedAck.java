/*
 * Holds the requestAccepted flag of a reply; optBoolean gives false when the key is missing.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class RequestAcceptedAck {

    // ---- POLA ----

    private boolean accepted;

    // ---- KONWERSJA ----

    public RequestAcceptedAck(JSONObject jRoot) {
        accepted = jRoot.optBoolean("requestAccepted");
    }

}
