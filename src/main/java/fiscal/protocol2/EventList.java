/*
 * Serializes a list of EventRecord entries as an events array inside a JSON object that has no
 * other keys.
 */
package fiscal.protocol2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventList {

    // ---- POLA KLASY ----

    private List<EventRecord> events;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        try {
            JSONArray jEvents = new JSONArray();
            // A null list, as before setEvents is called, produces an empty events array.
            if (events != null) {
                for (EventRecord event : events) {
                    jEvents.put(event.toJson());
                }
            }
            jRoot.put("events", jEvents);
        } catch (Throwable throwable) {
            // EventRecord.toJson throws the checked JSONException; rethrowUnchecked lets it leave
            // a method that declares none, and the throw keyword tells the compiler this branch
            // ends.
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setEvents(List<EventRecord> events) {
        this.events = events;
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        // The cast to E is erased, so the original throwable is rethrown as is; the
        // RuntimeException return type exists only so callers can write throw before the call.
        throw (E) throwable;
    }

}
