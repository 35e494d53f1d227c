/*
 * Reads an error reply: status, success, event id and trace id from the top level, and code,
 * message and exception from an optional nested error object.
 */
package model;

import org.json.JSONObject;

public class ErrorResponse {
    private int status;
    private boolean success;
    private String eventId;
    private String traceId;
    private int code;
    private String message;
    private String exception;

    public ErrorResponse(JSONObject json) {
        status = json.optInt("status",-1);
        success = json.optBoolean("success", false);
        eventId = json.optString("event_id", "");
        traceId = json.optString("trace_id", "");
        JSONObject error = json.optJSONObject("error");
        if (error!=null) {
            code = error.optInt("code",- 1);
            message = error.optString("message", "");
            exception = error.optString("exception", "");
        }
    }

    @Override
    public String toString() {
        // Code 12001 gets a fixed message; any other code yields the message and the code, then
        // the event id and trace id on separate lines.
        if (code==12001)
        {
            return "Karta nie została znaleziona.";
        } else {
            return message + " (Kod: " + code + ")\n\n" + "EventId: " + eventId + "\n" + "TraceId: " + traceId;
        }
    }
}
