/*
 * Reads the loyalty value of a JSON block through Rad3Utils.optNullableString and returns it
 * unchanged from its getter.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class LoyaltyInfo {

    // ---- POLA ----

    private String loyalty;

    // ---- KONSTRUKTOR ----

    public LoyaltyInfo(JSONObject jRoot) {
        loyalty = Rad3Utils.optNullableString(jRoot, "loyalty");
    }

    // ---- GETTERY ----

    public String getLoyalty() {
        return loyalty;
    }

}
