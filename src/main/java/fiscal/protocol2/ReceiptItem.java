/*
 * Builds the JSON for one outgoing receipt line from string fields for numbering, timestamps,
 * product data, amounts and a linked product, plus three boolean flags. Its keys match those
 * ReceiptLine reads, except that ReceiptLine also reads originalPosition and discountText, which
 * this class never writes. Values are set one by one through setters and serialized in a single
 * toJson call.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptItem {

    // ---- POLA KLASY ----

    private String receiptNumber;
    private String timestampDate;
    private String timestampTime;
    private String position;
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
    /**
     * The three flags default to false, so unlike the strings they are always present in the
     * output.
     */
    private boolean isPackage;
    private boolean isReturn;
    private boolean isCancelled;
    private String linkedProdCode;
    private String linkedQuantity;
    private String discount;

    // ---- KONWERSJA ----

    public JSONObject toJson() throws JSONException {
        JSONObject jRoot = new JSONObject();
        // Null strings are dropped by put. A line built with only prodName, quantity and price set
        // therefore produces those three keys plus isPackage, isReturn and isCancelled, all false.
        jRoot.put("receiptNumber", receiptNumber);
        jRoot.put("timestampDate", timestampDate);
        jRoot.put("timestampTime", timestampTime);
        jRoot.put("position", position);
        jRoot.put("totalPositions", totalPositions);
        jRoot.put("group", group);
        jRoot.put("quantity", quantity);
        jRoot.put("price", price);
        jRoot.put("value", value);
        jRoot.put("prodCode", prodCode);
        jRoot.put("prodBarcode", prodBarcode);
        jRoot.put("vat", vat);
        jRoot.put("currency", currency);
        jRoot.put("prodName", prodName);
        // The flags are written as JSON booleans, not strings, which matches the optBoolean reads
        // in ReceiptLine.
        jRoot.put("isPackage", isPackage);
        jRoot.put("isReturn", isReturn);
        jRoot.put("isCancelled", isCancelled);
        // linkedProdCode and linkedQuantity are separate fields; each is written on its own, with
        // no check that both are set.
        jRoot.put("linkedProdCode", linkedProdCode);
        jRoot.put("linkedQuantity", linkedQuantity);
        jRoot.put("discount", discount);

        return jRoot;
    }

    // ---- SETTERY ----

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setTimestampDate(String timestampDate) {
        this.timestampDate = timestampDate;
    }

    public void setTimestampTime(String timestampTime) {
        this.timestampTime = timestampTime;
    }

    public void setTotalPositions(String totalPositions) {
        this.totalPositions = totalPositions;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setProdCode(String prodCode) {
        this.prodCode = prodCode;
    }

    public void setProdBarcode(String prodBarcode) {
        this.prodBarcode = prodBarcode;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    /**
     * setPackage, setReturn and setCancelled store into the isPackage, isReturn and isCancelled
     * fields, which are written under those same key names.
     */
    public void setPackage(boolean aPackage) {
        isPackage = aPackage;
    }

    public void setReturn(boolean aReturn) {
        isReturn = aReturn;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public void setLinkedProdCode(String linkedProdCode) {
        this.linkedProdCode = linkedProdCode;
    }

    public void setLinkedQuantity(String linkedQuantity) {
        this.linkedQuantity = linkedQuantity;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setGroup(String group) {
        this.group = group;
    }

}
