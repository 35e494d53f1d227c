/*
 * Builds the JSON for one company in MpCompanyRequest's companies array: its nip plus a locations
 * array of DeviceGroup objects.
 */
package fiscal.protocol2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxpayerCompany {

    // ---- POLA KLASY ----

    private String nip;
    private List<DeviceGroup> locations;

    // ---- KONWERSJA ----

    public JSONObject toJson() throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put("nip", nip);
        JSONArray jLocations = new JSONArray();
        // An unset location list still yields an empty locations array.
        if (locations != null) {
            for (DeviceGroup group : locations) {
                jLocations.put(group.toJson());
            }
        }
        jRoot.put("locations", jLocations);
        return jRoot;
    }

    // ---- SETTERY ----

    public void setNip(String nip) {
        this.nip = nip;
    }

    /**
     * Each call replaces the list with a new one holding only this group, so the company reports
     * at most one location.
     */
    public void setLocation(DeviceGroup group) {
        locations = new ArrayList<>();
        locations.add(group);
    }

}
