/*
 * Builds a request body with a single radId key that holds the value set by setRadId.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class RadIdRequest {

    // ---- POLA KLASY ----

    private String radId;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        try {
            // An unset radId is null, and put with null drops the key, giving {}.
            jRoot.put("radId", radId);
        } catch (Throwable throwable) {
            // rethrowUnchecked throws the same throwable, so a JSONException escapes toJson
            // without being declared or wrapped.
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setRadId(String radId) {
        this.radId = radId;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        throw (E) throwable;
    }

}
