/*
 * Builds the JSON for one location in an outgoing company report: an id plus a devices array, each
 * element produced by PosDeviceInfo.toJson. TaxpayerCompany nests these objects in its locations
 * array.
 */
package fiscal.protocol2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroup {

    // ---- POLA KLASY ----

    private String id;
    private List<PosDeviceInfo> devices;

    // ---- KONWERSJA ----

    public JSONObject toJson() throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put("id", id);
        JSONArray jDevices = new JSONArray();
        // A null list still yields an empty devices array rather than leaving the key out.
        if (devices != null) {
            for (PosDeviceInfo device : devices) {
                jDevices.put(device.toJson());
            }
        }
        jRoot.put("devices", jDevices);
        return jRoot;
    }

    // ---- SETTERY ----

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Each call replaces any earlier list with a new one holding only this device, so a second
     * call drops the first device.
     */
    public void setDevice(PosDeviceInfo device) {
        devices = new ArrayList<>();
        devices.add(device);
    }

}
