/*
 * Reads only status, defaulting to -1, and success, defaulting to false, from a JSON reply.
 */
package model;

import org.json.JSONObject;

public class StatusResponse {
    private int status;
    private boolean success;

    public StatusResponse(JSONObject json) {
        this.status = json.optInt("status", -1);
        this.success = json.optBoolean("success", false);
    }

    public boolean isSuccess() {
        return success;
    }
}
