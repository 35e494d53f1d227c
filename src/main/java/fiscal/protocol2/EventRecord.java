/*
 * Builds the JSON for one reported event, used as an element of the events arrays written by
 * EventList and RadEvents. Fields are filled through setters and written under camelCase keys,
 * except ecrType, which goes out as ecr_type.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord {

    // ---- POLA KLASY ----

    private String eventId;
    private String eventType;
    private String success;
    private String result;
    private String ecrType;

    // ---- KONWERSJA ----

    public JSONObject toJson() throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put("eventId", eventId);
        jRoot.put("eventType", eventType);
        // success is stored as text but sent as a JSON boolean: "TRUE" or "true" becomes true, any
        // other text such as "1" becomes false, and null leaves the key out.
        if (success != null) {
            jRoot.put("success", success.toLowerCase().equals("true") ? true : false);
        }
        // org.json's put removes the key when the value is null, so an unset result or ecrType
        // does not appear in the output.
        jRoot.put("result", result);
        jRoot.put("ecr_type", ecrType);
        return jRoot;
    }

    // ---- SETTERY ----

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setEcrType(String ecrType) {
        this.ecrType = ecrType;
    }

}
