/*
 * Wraps a member lookup reply. The constructor keeps the HTTP code and request id, reads status
 * and success, and, when data is present, builds a Member from data.member. Callers read the
 * member's display name and points through getMember.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberResponse {
    private int httpCode;
    private String requestId;
    private int status;
    private boolean success;
    private Member member;

    public MemberResponse(int httpCode, JSONObject json, String requestId) {
        this.httpCode = httpCode;
        this.requestId = requestId;

        // Missing status gives 0 and missing success gives false.
        status = json.optInt("status", 0);
        success = json.optBoolean("success", false);

        // If data exists but lacks a member object, getJSONObject throws and the JSONException is
        // rethrown unchecked; without data, member stays null.
        if (json.has("data")) {
            try {
                JSONObject m = json.getJSONObject("data").getJSONObject("member");
                member = new Member(m);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public Member getMember() {
        return member;
    }

    public boolean isSuccess() {
        return success;
    }

    public class Member {
        private String id;
        private String supportId;
        private String email;
        private String displayName;
        private String firstName;
        private String lastName;
        private int points;
        private boolean verified;
        private boolean active;
        private int createdAt;
        private int updatedAt;

        public Member(JSONObject json) {
            id = json.optString("id");
            supportId = json.optString("support_id");
            email = json.optString("email");
            displayName = json.optString("display_name");
            firstName = json.optString("first_name");
            lastName = json.optString("last_name");
            points = json.optInt("points", 0);
            // Missing is_verified and is_active default to true, while missing numbers default to
            // 0 and missing strings to empty.
            verified = json.optBoolean("is_verified", true);
            active = json.optBoolean("is_active", true);
            createdAt = json.optInt("created_at", 0);
            updatedAt = json.optInt("updated_at", 0);
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getPoints() {
            return points;
        }
    }
}
