/*
 * Reads the price value of a JSON block as a string and returns it unchanged from getPrice.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class PriceInfo {

    // ---- POLA ----

    private String price;

    // ---- KONWERSJA ----

    public PriceInfo(JSONObject jRoot) {
        this.price = Rad3Utils.optNullableString(jRoot, "price");
    }

    // ---- GETTERY ----

    public String getPrice() {
        return price;
    }

}
