/*
 * Line item of an order, filled through setters and turned into JSON by toJson, which Order calls
 * for each of its items.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {
    private String name;
    private String type;
    private int qty;
    private int price;
    private String sku;

    public OrderItem() {
    }

    /**
     * qty and price are written even when unset, as 0; a null name, type or sku leaves that key
     * out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type);
        json.put("qty", qty);
        json.put("price", price);
        json.put("sku", sku);
        return json;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setType(String type) {
        this.type = type;
    }
}
