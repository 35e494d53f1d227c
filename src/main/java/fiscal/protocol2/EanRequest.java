/*
 * Serializes a single EAN value into a flat JSON object under the "ean" key; with org.json a null
 * ean removes the key, leaving the object empty.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class EanRequest {

    private String ean;

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ean", ean);
        return json;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SETTERS">
    public void setEan(String ean) {
        this.ean = ean;
    }

//</editor-fold>
}
