/*
 * Request body carrying an mcuid and a location id, both fixed at construction and written under
 * the keys mcuid and location_id.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class McuLocationRequest {

    // ---- POLA KLASY ----

    private final String mcuid;
    private final String locationId;

    public McuLocationRequest(String mcuid, String locationId) {
        this.mcuid = mcuid;
        this.locationId = locationId;
    }

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        // Any exception from put, checked or not, is rethrown as is through rethrowUnchecked
        // instead of being wrapped.
        try {
            jRoot.put("mcuid", mcuid);
            jRoot.put("location_id", locationId);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        // E is inferred as RuntimeException at the call site and the cast is erased, so the
        // throwable passes through unchanged.
        throw (E) throwable;
    }

}
