/*
 * Parses one element of an incoming receiptDetails array into strings for numbering, timestamps,
 * product data, amounts, a linked product and a discount, plus three boolean flags.
 * ReceiptEnvelope creates one for each array element that is a JSON object. Only the discount,
 * discount text, position, original position, price, barcode and quantity values have getters.
 */
package fiscal.protocol2;

import org.json.JSONObject;
import app.rad3.Rad3Utils;

/** Obiekt zagnieżdżony w protokole `receiptDetails` */
public class ReceiptLine {

    // ---- POLA ----

    private String receiptNumber;
    private String timestampDate;
    private String timestampTime;
    private String position;
    private String originalPosition;
    private String totalPositions;
    private String group;
    private String quantity;
    private String price;
    private String value;
    private String prodCode;
    private String prodBarcode;
    private String vat;
    private String currency;
    private String prodName;
    private boolean isPackage;
    private boolean isReturn;
    private boolean isCancelled;
    private String linkedProdCode;
    private String linkedQuantity;
    private String discountText;
    private String discount;

    // ---- KONWERSJA ----

    public ReceiptLine(JSONObject jRoot) {
        // Every string key is read through Rad3Utils.optNullableString, so each field holds
        // whatever that helper returns for its key. No getter here replaces a null value.
        receiptNumber = Rad3Utils.optNullableString(jRoot, "receiptNumber");
        timestampDate = Rad3Utils.optNullableString(jRoot, "timestampDate");
        timestampTime = Rad3Utils.optNullableString(jRoot, "timestampTime");
        position = Rad3Utils.optNullableString(jRoot, "position");
        // originalPosition is read here, like discountText below, but neither is among the keys
        // ReceiptItem writes.
        originalPosition = Rad3Utils.optNullableString(jRoot, "originalPosition");
        totalPositions = Rad3Utils.optNullableString(jRoot, "totalPositions");
        group = Rad3Utils.optNullableString(jRoot, "group");
        quantity = Rad3Utils.optNullableString(jRoot, "quantity");
        price = Rad3Utils.optNullableString(jRoot, "price");
        value = Rad3Utils.optNullableString(jRoot, "value");
        prodCode = Rad3Utils.optNullableString(jRoot, "prodCode");
        prodBarcode = Rad3Utils.optNullableString(jRoot, "prodBarcode");
        vat = Rad3Utils.optNullableString(jRoot, "vat");
        currency = Rad3Utils.optNullableString(jRoot, "currency");
        prodName = Rad3Utils.optNullableString(jRoot, "prodName");
        // optBoolean returns false for a missing key or one it cannot read as a boolean. It also
        // accepts the strings "true" and "false" in any case, so "isReturn": "TRUE" sets isReturn.
        isPackage = jRoot.optBoolean("isPackage");
        isReturn = jRoot.optBoolean("isReturn");
        isCancelled = jRoot.optBoolean("isCancelled");
        linkedProdCode = Rad3Utils.optNullableString(jRoot, "linkedProdCode");
        linkedQuantity = Rad3Utils.optNullableString(jRoot, "linkedQuantity");
        discountText = Rad3Utils.optNullableString(jRoot, "discountText");
        discount = Rad3Utils.optNullableString(jRoot, "discount");
    }

    // ---- GETTERY ----

    public String getDiscount() {
        return discount;
    }

    public String getDiscountText() {
        return discountText;
    }

    public String getOriginalPosition() {
        return originalPosition;
    }

    public String getPosition() {
        return position;
    }

    public String getPrice() {
        return price;
    }

    public String getProdBarcode() {
        return prodBarcode;
    }

    public String getQuantity() {
        return quantity;
    }

}
