/*
 * Parses a venue reply whose data object may carry a venue and an address, and turns them into
 * display text through describe.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueResponse {
    private int status;
    private boolean success;
    private Venue venue;
    private Address address;

    public VenueResponse(JSONObject json) throws JSONException {
        // With no default given, a missing status reads as 0 and a missing success as false.
        this.status = json.optInt("status");
        this.success = json.optBoolean("success");
        JSONObject data = json.optJSONObject("data");
        // venue and address are each optional: a missing data object or key leaves the field null,
        // while a key holding a non-object value makes getJSONObject throw.
        if (data!=null && data.has("venue"))
            this.venue = new Venue(data.getJSONObject("venue"));
        if (data!=null && data.has("address"))
            this.address = new Address(data.getJSONObject("address"));
    }

    /**
     * Builds the venue name plus a newline, then the address as street, zip and city on one line
     * and country on the next; with neither present it returns an empty string.
     */
    public String describe() {
        String text = "";
        if (venue!=null)
            text += venue.getName() + "\n";
        if (address!=null)
            text += address.toString();
        return text;
    }

    public boolean isSuccess() {
        return success;
    }

    public class Venue {
        private String id;
        private String name;
        private String description;
        private boolean enabled;

        public Venue(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            description = json.optString("description");
            enabled = json.optBoolean("enabled");
        }

        public String getName() {
            return name;
        }
    }

    public class Address {
        private String id;
        private String street;
        private String city;
        private String zip;
        private String country;

        public Address(JSONObject json) {
            id = json.optString("id");
            street = json.optString("street");
            city = json.optString("city");
            zip = json.optString("zip");
            country = json.optString("country");
        }

        @Override
        public String toString() {
            return street + ", " + zip + " " + city + ",\n" + country;
        }
    }
}
