/*
 * Parses an authentication reply. The token and crypto_key values come from snake_case keys
 * through Rad3Utils.optNullableString, and the nested location_data object, when present, becomes
 * a CompanyDetails.
 */
package fiscal.protocol2;

import org.json.JSONObject;
import app.rad3.Rad3Utils;

public class AuthResponse {

    // ---- POLA ----

    private String token;
    private String cryptoKey;
    private CompanyDetails locationData;

    // ---- KONWERSJA ----

    public AuthResponse(JSONObject jRoot) {
        token = Rad3Utils.optNullableString(jRoot, "token");
        cryptoKey = Rad3Utils.optNullableString(jRoot, "crypto_key");
        // optJSONObject returns null when location_data is absent or is not an object, so
        // locationData stays null and CompanyDetails is not built.
        JSONObject jLocation = jRoot.optJSONObject("location_data");
        locationData = jLocation != null ? new CompanyDetails(jLocation) : null;
    }

    // ---- GETTERY ----

    public String getCryptoKey() {
        return cryptoKey;
    }

    public String getToken() {
        return token;
    }

}
