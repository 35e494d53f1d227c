/*
 * Reads the environment value of a JSON block through Rad3Utils.optNullableString and returns it
 * unchanged.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class EnvironmentInfo {

    // ---- POLA ----

    private String environment;

    // ---- KONWERSJA ----

    public EnvironmentInfo(JSONObject jRoot) {
        environment = Rad3Utils.optNullableString(jRoot, "environment");
    }

    public String getEnvironment() {
        return environment;
    }

}
