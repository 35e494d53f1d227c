/*
 * Mutable order filled through setters and serialized by toJson into a JSON object with snake_case
 * keys. Each OrderItem's own JSON goes under items, and the coupon codes go under coupons.
 */
package model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    private String id;
    private String type;
    private long createdAt;
    private String memberIdType;
    private String memberId;
    private int amount;
    private String currency;
    private String venueIdType;
    private String venueId;

    private ArrayList<OrderItem> items;
    private ArrayList<String> coupons;
    /**
     * count and limit are held for the getters only; toJson does not write them.
     */
    private int count;
    private int limit;

    public Order() {
    }

    public ArrayList<OrderItem> getItems() {
        return items;
    }

    /**
     * Scalar fields are always put, so unset numbers appear as 0; org.json's put removes the key
     * for a null value, so unset strings are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("type", type);
        json.put("created_at", createdAt);
        json.put("member_id_type", memberIdType);
        json.put("member_id", memberId);

        json.put("amount", amount);
        json.put("currency", currency);

        json.put("venue_id_type", venueIdType);
        json.put("venue_id", venueId);

        // items and coupons are written only when set; an empty list still produces an empty
        // array.
        if (items != null) {
            JSONArray itemsArray = new JSONArray();
            for (OrderItem item : items) {
                // Each item is serialized by OrderItem.toJson, keeping list order.
                itemsArray.put(item.toJson());
            }
            json.put("items", itemsArray);
        }

        if (coupons != null) {
            JSONArray couponsArray = new JSONArray();
            // Coupons are copied one by one into a fresh array, in list order.
            for (String coupon : coupons) {
                couponsArray.put(coupon);
            }
            json.put("coupons", couponsArray);
        }

        return json;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * The list is stored as given, so later changes to it show up in the next toJson.
     */
    public void setCoupons(ArrayList<String> coupons) {
        this.coupons = coupons;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItems(ArrayList<OrderItem> items) {
        this.items = items;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMemberIdType(String memberIdType) {
        this.memberIdType = memberIdType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public void setVenueIdType(String venueIdType) {
        this.venueIdType = venueIdType;
    }
}
