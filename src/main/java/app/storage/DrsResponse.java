/*
 * Holds the HTTP status and parsed JSON body of one DRS call and gives lenient accessors that
 * return a default instead of throwing. A missing or mistyped field yields an empty array, false,
 * an empty string or null, depending on the accessor. getErrorMessage renders the body for logs
 * with the crypto_key value masked.
 */
package app.storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrsResponse {

    protected int status;
    protected JSONObject body;

    /**
     * body must be non-null, because every accessor and getErrorMessage call methods on it
     * directly.
     */
    DrsResponse(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }

    public JSONArray getArray(String name) {
        JSONArray array = new JSONArray();
        try {
            if (body.has(name)) {
                array = body.getJSONArray(name);
            }
        } catch (Exception ignored) {}
        return array;
    }

    public boolean getBoolean(String name) {
        boolean value = false;
        try {
            if (body.has(name)) {
                value = body.getBoolean(name);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * A missing key, a JSON null or a non-string value all yield an empty string.
     */
    public String getString(String name) {
        String value = new String();
        try {
            if (body.has(name) && !body.isNull(name))
                value = body.getString(name);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Unlike the other accessors, this returns null when the key is missing or not an object, so
     * callers must check it.
     */
    public JSONObject getObject(String name) {
        try {
            if (body.has(name)) {
                return body.getJSONObject(name);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    public JSONObject getBody() {
        return body;
    }

    // pretty-printed body with the crypto_key value masked
    public String getErrorMessage() {
        // An empty body gives "", which sendRequest uses to skip logging.
        if (body.length() == 0)
            return "";

        try {
            String json = body.toString(2);
            try {
                // The offsets 14 and 15 are the lengths of the two key patterns, so the text is
                // cut right after the value's opening quote and resumes at its closing quote;
                // "crypto_key": "abc" becomes "crypto_key": "[...]".
                if (json.toLowerCase().contains("\"crypto_key\":\"")) {
                    json = json.substring(0, json.indexOf("\"crypto_key\":\"") + 14) +
                            "[...]" +
                            json.substring(json.indexOf("\"crypto_key\":") + 14, json.length()).
                                    substring(json.substring(json.indexOf("\"crypto_key\":") + 14, json.length()).indexOf("\""), json.substring(json.indexOf("\"crypto_key\":") + 14, json.length()).length());
                }
                if (json.toLowerCase().contains("\"crypto_key\": \"")) {
                    json = json.substring(0, json.indexOf("\"crypto_key\": \"") + 15) +
                            "[...]" +
                            json.substring(json.indexOf("\"crypto_key\":") + 15, json.length()).
                                    substring(json.substring(json.indexOf("\"crypto_key\":") + 15, json.length()).indexOf("\""), json.substring(json.indexOf("\"crypto_key\":") + 15, json.length()).length());
                }
                // The masked text is parsed again and re-printed; if any step throws, the unmasked
                // body is returned instead.
                return new JSONObject(json).toString(2);
            } catch (Exception e) {
                return body.toString(2);
            }
        } catch (JSONException jse) {
            return jse.getMessage();
        }
    }

}
