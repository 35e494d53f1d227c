/*
 * Builds a request body with a single phone_number key that holds the value set by setPhoneNumber.
 */
package fiscal.protocol2;

import org.json.JSONObject;

public class PhoneRequest {

    // ---- POLA KLASY ----

    private String phoneNumber;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        try {
            // A null phone number removes the key, so an unset request serializes to an empty
            // object.
            jRoot.put("phone_number", phoneNumber);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        // The erased cast to E means the throwable is rethrown without wrapping, and the method
        // never returns normally.
        throw (E) throwable;
    }

}
