/*
 * Reads the version value of a JSON block through Rad3Utils.optNullableString and returns it
 * unchanged.
 */
package fiscal.protocol2;

import org.json.JSONObject;
import app.rad3.Rad3Utils;

public class VersionInfo {

    // ---- POLA ----

    private String version;

    // ---- KONWERSJA ----

    public VersionInfo(JSONObject jRoot) {
        version = Rad3Utils.optNullableString(jRoot, "version");
    }

    // ---- GETTERY ----

    public String getVersion() {
        return version;
    }

}
