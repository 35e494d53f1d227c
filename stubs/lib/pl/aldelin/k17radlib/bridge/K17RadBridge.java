package pl.aldelin.k17radlib.bridge;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the K17 RAD library's bridge to the administration service, which the first commit
 * does not hold. There is no service here: a response handed to the bridge is kept (type and
 * JSON) in the order sent, and sentResponses() gives them back.
 */
public class K17RadBridge {

    /** One response handed to the bridge. */
    public static class Response {
        public final String type;
        public final JSONObject body;

        Response(String type, JSONObject body) {
            this.type = type;
            this.body = body;
        }
    }

    private static final List<Response> sent = new ArrayList<>();

    public void sendResponse(String type, JSONObject body) {
        synchronized (sent) {
            sent.add(new Response(type, body));
        }
    }

    public static List<Response> sentResponses() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
