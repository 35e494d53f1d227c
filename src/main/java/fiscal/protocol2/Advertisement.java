/*
 * Wraps one entry of a receipt's advertisements array and keeps only its advertisementText value.
 * Receipt builds one of these for each array element that is a JSON object.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

/** Obiekt zagnieżdżony w protokole `receipt` */
public class Advertisement {

    // ---- POLA ----

    private String text;

    // ---- KONWERSJA ----

    public Advertisement(JSONObject jRoot) {
        text = Rad3Utils.optNullableString(jRoot, "advertisementText");
    }

    // ---- GETTERY ----

    public String getText() {
        return text;
    }

}
