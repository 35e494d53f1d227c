/*
 * Parses a company block of full name, short name and nested address. Its constructor is
 * package-private, so only code in fiscal.protocol2, such as AuthResponse, can build it.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class CompanyDetails {

    // ---- POLA ----

    private String fullName;
    private String shortName;
    private Address address;

    // ---- KONWERSJA ----

    CompanyDetails(JSONObject jRoot) {
        fullName = Rad3Utils.optNullableString(jRoot, "fullName");
        shortName = Rad3Utils.optNullableString(jRoot, "shortName");
        address = new Address(jRoot.optJSONObject("address"));
    }

}
