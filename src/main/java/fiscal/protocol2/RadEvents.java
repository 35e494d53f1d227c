/*
 * Serializes the event records reported for one rad id: a radId plus an events array of
 * EventRecord JSON. The array has the same shape that EventList writes without an id.
 */
package fiscal.protocol2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadEvents {

    // ---- POLA KLASY ----

    private String radId;
    private List<EventRecord> events;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        try {
            jRoot.put("radId", radId);
            JSONArray jEvents = new JSONArray();
            // A null list, when setEvents was not called or was given null, produces an empty
            // events array.
            if (events != null) {
                for (EventRecord event : events) {
                    // EventRecord.toJson declares JSONException; the surrounding catch passes it,
                    // or any other throwable, on unchanged through rethrowUnchecked.
                    jEvents.put(event.toJson());
                }
            }
            jRoot.put("events", jEvents);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setRadId(String radId) {
        this.radId = radId;
    }

    public void setEvents(List<EventRecord> events) {
        this.events = events;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        throw (E) throwable;
    }

}
