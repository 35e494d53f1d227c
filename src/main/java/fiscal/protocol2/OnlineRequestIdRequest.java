/*
 * Pairs a radId with an onlineRequestId and writes both into one flat JSON object.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineRequestIdRequest {

    private String radId;
    private int onlineRequestId;

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("radId", radId);
        // Always present, and 0 unless setOnlineRequestId was called; org.json leaves radId out
        // when it is null.
        json.put("onlineRequestId", onlineRequestId);
        return json;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SETTERS">
    public void setOnlineRequestId(int onlineRequestId) {
        this.onlineRequestId = onlineRequestId;
    }

    public void setRadId(String radId) {
        this.radId = radId;
    }

//</editor-fold>
}
