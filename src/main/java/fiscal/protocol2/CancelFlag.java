/*
 * Holds the isCanceled flag of a JSON block; a missing or non-boolean value reads as false.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class CancelFlag {

    // ---- POLA ----

    private boolean canceled;

    // ---- KONWERSJA ----

    public CancelFlag(JSONObject jRoot) {
        canceled = jRoot.optBoolean("isCanceled");
    }

}
