/*
 * Holds the reply's isAccepted flag; optBoolean gives false when the key is missing or unreadable.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class AcceptedReply {

    // ---- POLA ----

    private boolean accepted;

    // ---- KONWERSJA ----

    public AcceptedReply(JSONObject jRoot) {
        accepted = jRoot.optBoolean("isAccepted");
    }

}
