/*
 * Parses a firmware events reply: firmwareId is kept as a string and the events array becomes a
 * list of Event objects.
 */
package fiscal.protocol2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.rad3.Rad3Utils;

public class FirmwareEvents {

    // ---- POLA KLASY ----

    private String firmwareId;
    private List<Event> events;

    // ---- KONWERSJA ----

    public FirmwareEvents(JSONObject jRoot) {

        firmwareId = Rad3Utils.optNullableString(jRoot, "firmwareId");

        // The list is created before reading, so getEvents never returns null; a missing or
        // non-array events key leaves it empty.
        events = new ArrayList<>();
        JSONArray eventsList = jRoot.optJSONArray("events");
        if (eventsList != null) {
            for (int i=0 ; i<eventsList.length() ; i++) {
                try {
                    // An element that is not a JSON object makes getJSONObject throw and is
                    // skipped, so [{...}, 5, {...}] yields two events.
                    Event e = new Event(eventsList.getJSONObject(i));
                    events.add(e);
                } catch (JSONException ignored) {
                }
            }
        }

    }

    // ---- GETTERY ----

    public List<Event> getEvents() {
        return events;
    }

}
