/*
 * Builds a request body that holds only the mcuid set through setMcuid.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class McuIdRequest {

    // ---- POLA KLASY ----

    private String mcuid;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        // The catch passes any JSONException from put through rethrowUnchecked, so it leaves
        // toJson unwrapped even though toJson declares no checked exception.
        try {
            // If mcuid was never set, put with a null value leaves the key out, giving {}.
            jRoot.put("mcuid", mcuid);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setMcuid(String mcuid) {
        this.mcuid = mcuid;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        throw (E) throwable;
    }

}
