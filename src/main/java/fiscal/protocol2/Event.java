/*
 * Parses one element of a firmware events array into three strings, eventId, name and params, each
 * read by key through Rad3Utils.optNullableString. FirmwareEvents creates one for each array
 * element that is a JSON object and collects them into its list.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

/** Model danych dla bloku `events` */
public class Event {

    // ---- POLA KLASY ----

    private String eventId;
    private String name;
    private String params;

    // ---- KONWERSJA ----

    public Event(JSONObject jRoot) {
        eventId = Rad3Utils.optNullableString(jRoot, "eventId");
        name = Rad3Utils.optNullableString(jRoot, "name");
        params = Rad3Utils.optNullableString(jRoot, "params");
    }

    // ---- GETTERY ----

    public String getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

}
