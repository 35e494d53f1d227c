/*
 * Wraps one service reply. The body is parsed as JSON, and any status other than 200, 201 or 202
 * makes the constructor throw Przelewy24Exception with the body's error text. A body that cannot
 * be parsed becomes an empty object, so the getters then return 0 or an empty string. The getters
 * read keys under the nested data object.
 */
package payment.przelewy24;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class Przelewy24Response {

    protected JSONObject body;
    
    Przelewy24Response(int code, String response) throws Przelewy24Exception {

        try {
            this.body = new JSONObject(response);
        }
        catch (Exception ex) {
            this.body = new JSONObject();
        }

        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED && code != HttpURLConnection.HTTP_ACCEPTED) {
            throw new Przelewy24Exception("Błąd zwrócony przez serwis: " + getErrorMessage());
        }
    }

    /**
     * Returns the top-level error string, or an empty string when it is absent or not a readable
     * string.
     */
    private String getErrorMessage() {
        String error = new String();
        
        try {
            if (this.body.has("error")) {
                error = this.body.getString("error");
            }
        }
        catch (Exception ex) {
        }
        
        return error;
    }

    /**
     * A result of 0 cannot be told apart from a missing key, a missing data object or a
     * non-numeric value.
     */
    public long getDataLong(String key) {
        long value = 0;
        
        try {
            if (this.body.has("data")) {
                JSONObject json = this.body.getJSONObject("data");
                if (json.has(key)) {
                    value = json.getLong(key);
                }
            }
        }
        catch (Exception ex) {
        }
        
        return value;
    }

    public String getDataString(String key) {
        String value = new String();
        
        try {
            if (this.body.has("data")) {
                JSONObject json = this.body.getJSONObject("data");
                if (json.has(key)) {
                    value = json.getString(key);
                }
            }
        }
        catch (Exception ex) {
        }
        
        return value;
    }
}
