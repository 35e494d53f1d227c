/*
 * Parses a product block of ean, name, price, vat, unit and precision into strings read through
 * Rad3Utils.optNullableString. Every getter except getEan turns a null field into an empty string,
 * so callers can use those values without null checks. getEan returns the stored value as is,
 * which may be null.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class Product {

    // ---- POLA ----

    private String ean;
    private String name;
    private String price;
    private String vat;
    private String unit;
    private String precision;

    // ---- KONSTRUKTOR ----

    public Product(JSONObject jRoot) {
        ean = Rad3Utils.optNullableString(jRoot, "ean");
        name = Rad3Utils.optNullableString(jRoot, "name");
        price = Rad3Utils.optNullableString(jRoot, "price");
        vat = Rad3Utils.optNullableString(jRoot, "vat");
        unit = Rad3Utils.optNullableString(jRoot, "unit");
        precision = Rad3Utils.optNullableString(jRoot, "precision");
    }

    // ---- GETTERY ----

    public String getEan() {
        return ean;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getPrecision() {
        return precision != null ? precision : "";
    }

    public String getPrice() {
        return price != null ? price : "";
    }

    public String getUnit() {
        return unit != null ? unit : "";
    }

    public String getVat() {
        return vat != null ? vat : "";
    }

}
