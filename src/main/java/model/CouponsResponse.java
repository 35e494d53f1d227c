/*
 * Parses a coupon-list JSON reply into nested entry and coupon objects and answers lookups over
 * it. The constructor keeps the HTTP code and request id, reads status and success, and builds one
 * CouponEntry per element of data.items. Each entry builds its Coupon, whose params object is
 * turned into plain maps. findCouponId and toJson both read the ruleId param of each entry through
 * CouponEntry.getParam.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsResponse {
    private int httpCode;
    private String requestId;
    private int status;
    private boolean success;
    /**
     * Stays null unless the reply has both a data object and an items array inside it; an empty
     * items array gives an empty list.
     */
    private ArrayList<CouponEntry> coupons2 = null;

    public CouponsResponse(int httpCode, JSONObject json, String requestId) throws JSONException {
        this.httpCode = httpCode;
        this.requestId = requestId;

        // Missing status defaults to 0 and missing success to false.
        status = json.optInt("status", 0);
        success = json.optBoolean("success", false);

        if (json.has("data")) {
            if (json.getJSONObject("data").has("items")) {
                JSONArray jsonArray = json.getJSONObject("data").getJSONArray("items");
                if (jsonArray != null) {
                    coupons2 = new ArrayList<>();
                    for (int i=0; i<jsonArray.length(); i++) {
                        coupons2.add(new CouponEntry(jsonArray.optJSONObject(i)));
                    }
                }
            }
        }
    }

    /**
     * Returns the id of the first entry, in items order, whose ruleId param is a String equal to
     * ruleId ignoring case, so "abc" matches "ABC"; null when none matches.
     */
    public String findCouponId(String ruleId) {
        for (CouponEntry e : coupons2) {
            if (e==null)
                continue;
            Object obj = e.getParam("ruleId");
            if (obj==null)
                continue;
            // A numeric ruleId such as 5 is skipped rather than compared as text.
            if (!(obj instanceof String))
                continue;
            if (obj.toString().equalsIgnoreCase(ruleId))
                return e.getId();
        }
        return null;
    }

    /**
     * Collects the String ruleId params of the entries in items order; an entry without a coupon,
     * without params or without a String ruleId adds nothing.
     */
    public ArrayList<String> toJson() {
        ArrayList<String> list = new ArrayList<>();
        for (CouponEntry e : coupons2) {
            if (e==null)
                continue;
            Object obj = e.getParam("ruleId");
            if (obj==null)
                continue;
            if (!(obj instanceof String))
                continue;
            list.add(obj.toString());
        }
        return list;
    }

    public boolean isSuccess() {
        return success;
    }

    public class CouponEntry {
        private String id;
        private Integer expirationAt;
        private Coupon coupon;

        public CouponEntry(JSONObject jsonObject) {
            id = jsonObject.optString("id");
            // optInt gives 0 when expiration_at is missing or not a number.
            expirationAt = jsonObject.optInt("expiration_at");
            JSONObject c = jsonObject.optJSONObject("coupon");
            if (c != null)
                coupon = new Coupon(c);
        }

        private Object getParam(String name) {
            // Null when the entry had no coupon object, or when the key is absent from params.
            return coupon!=null && coupon.getParams()!=null ? coupon.getParams().get(name) : null;
        }

        public String getId() {
            return id;
        }
    }

    public class Coupon {
        private String id;
        private String name;
        private String imgLogo;
        private Integer validFrom;
        private Integer validUntil;
        private Integer createdAt;
        private Integer updatedAt;
        private HashMap<String,Object> params = new HashMap<>();

        public Coupon(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            imgLogo = json.optString("img_logo");
            validFrom = json.optInt("valid_from");
            validUntil = json.optInt("valid_until");
            createdAt = json.optInt("created_at");
            updatedAt = json.optInt("updated_at");
            JSONObject p = json.optJSONObject("params");
            if (p != null) {
                try {
                    // A malformed params object surfaces as an unchecked RuntimeException, so this
                    // constructor declares no checked exception.
                    params = parseParams(p);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Copies every key of json into a new map, recursing into nested objects, so {"a":{"b":1}}
         * becomes a map whose "a" value is itself a map holding b=1; arrays and scalars are stored
         * as org.json returns them.
         */
        public HashMap<String,Object> parseParams(JSONObject json) throws JSONException {
            HashMap<String,Object> map = new HashMap<>();
            // names() returns null for an empty object, so an empty params object gives an empty
            // map.
            JSONArray jsonArray = json.names();
            if (jsonArray == null)
                return map;

            for (int i=0; i<jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                Object value = json.get(key);

                if (value instanceof JSONObject) {
                    value = parseParams((JSONObject)value);
                }
                map.put(key, value);
            }
            return map;
        }

        public HashMap<String, Object> getParams() {
            return params;
        }
    }
}
