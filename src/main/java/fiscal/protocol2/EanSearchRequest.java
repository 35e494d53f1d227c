/*
 * Builds a search command envelope with a fixed "code" of "ean_search" and a nested "content"
 * object that carries the EAN passed to setEan.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class EanSearchRequest {

    private String ean;
    private final String code = "ean_search";
    private final String eanKey = "ean";

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);

        JSONObject content = new JSONObject();
        // With org.json, putting a null value removes the key, so an unset EAN gives an empty
        // content object rather than a missing one.
        content.put(eanKey, ean);
        json.put("content", content);

        return json;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SETTERS">
    public void setEan(String ean) {
        this.ean = ean;
    }

//</editor-fold>
}
