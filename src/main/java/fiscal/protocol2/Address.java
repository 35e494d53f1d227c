/*
 * Maps a nested address JSON object onto string fields, each read through
 * Rad3Utils.optNullableString under the key that matches the field name. The getters expose some
 * values under other names: the building value is returned as the house number and the local value
 * as the apartment number.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

/** Obiekt zagnieżdżony w bloku `address` */
public class Address {

    // ---- POLA ----

    private String street;
    private String building;
    private String local;
    private String city;
    private String postalCode;
    private String postOffice;

    public Address(JSONObject jRoot) {
        street = Rad3Utils.optNullableString(jRoot, "street");
        building = Rad3Utils.optNullableString(jRoot, "building");
        local = Rad3Utils.optNullableString(jRoot, "local");
        city = Rad3Utils.optNullableString(jRoot, "city");
        postalCode = Rad3Utils.optNullableString(jRoot, "postalCode");
        postOffice = Rad3Utils.optNullableString(jRoot, "postOffice");
    }

    // ---- GETTERY ----

    public String getHouseNumber() {
        return building;
    }

    public String getCity() {
        return city;
    }

    public String getApartmentNumber() {
        return local;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStreet() {
        return street;
    }

}
