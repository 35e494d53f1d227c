/*
 * Builds a request body linking a vendor code, an mpuid and a location id, written under the keys
 * mp_vendor_code, mpuid and location_id.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class MpVendorInfo {

    // ---- POLA KLASY ----

    private String vendorCode;
    private String mpuid;
    private String locationId;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        // Fields left unset are null, and put drops null values, so those keys are absent from the
        // output rather than sent as null.
        try {
            // wysyłamy snake_case
            jRoot.put("mp_vendor_code", vendorCode);
            jRoot.put("mpuid", mpuid);
            jRoot.put("location_id", locationId);
        } catch (Throwable throwable) {
            // rethrowUnchecked throws the caught throwable unchanged, so callers see the same
            // exception type without a declared checked exception.
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
    }

    public void setMpuid(String mpuid) {
        this.mpuid = mpuid;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        throw (E) throwable;
    }

}
