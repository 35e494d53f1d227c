/*
 * Builds the JSON for one POS device in DeviceGroup's devices array. It writes mcuid, pos_ver,
 * last_receipt_no, unique_number and model from the values given to the setters.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class PosDeviceInfo {

    // ---- POLA KLASY ----

    private String mcuid;
    private String posVersion;
    private String lastReceiptNumber;
    /**
     * uniqueNumber and model start as empty strings, so they are written even if their setters are
     * never called. The three fields that start as null are left out by put until they are set.
     */
    private String uniqueNumber = "";
    private String model = "";

    // ---- KONWERSJA ----

    public JSONObject toJson() throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put("mcuid", mcuid);
        jRoot.put("pos_ver", posVersion);
        jRoot.put("last_receipt_no", lastReceiptNumber);
        jRoot.put("unique_number", uniqueNumber);
        jRoot.put("model", model);
        return jRoot;
    }

    // ---- SETTERY ----


    public void setMcuid(String mcuid) {
        this.mcuid = mcuid;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPosVersion(String posVersion) {
        this.posVersion = posVersion;
    }

    public void setUniqueNumber(String uniqueNumber) {
        this.uniqueNumber = uniqueNumber;
    }

    public void setLastReceiptNumber(String lastReceiptNumber) {
        this.lastReceiptNumber = lastReceiptNumber;
    }

}
