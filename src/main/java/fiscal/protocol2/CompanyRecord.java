/*
 * Reads the same keys as CompanyDetails, fullName, shortName and a nested address object, and
 * exposes all three through public getters.
 */
package fiscal.protocol2;

import org.json.JSONObject;
import app.rad3.Rad3Utils;

public class CompanyRecord {

    // ---- POLA ----

    private String fullName;
    private String shortName;
    private Address address;

    // ---- KONWERSJA ----

    public CompanyRecord(JSONObject jRoot) {
        fullName = Rad3Utils.optNullableString(jRoot, "fullName");
        shortName = Rad3Utils.optNullableString(jRoot, "shortName");
        // The nested address object is handed to Address, which reads its street, building, local,
        // city and postal keys.
        address = new Address(jRoot.optJSONObject("address"));
    }

    // ---- GETTERY ----

    public Address getAddress() {
        return address;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

}
