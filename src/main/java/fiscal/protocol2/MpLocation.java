/*
 * Parses an mpuid and a location_id from a JSON reply; only the location id has a getter.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class MpLocation {

    // ---- POLA ----

    private String mpuid;
    private String locationId;

    // ---- KONWERSJA ----

    public MpLocation(JSONObject jRoot) {
        mpuid = Rad3Utils.optNullableString(jRoot, "mpuid");
        locationId = Rad3Utils.optNullableString(jRoot, "location_id");
    }

    public String getLocationId() {
        return locationId;
    }

}
