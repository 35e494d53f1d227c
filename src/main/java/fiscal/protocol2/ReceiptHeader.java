/*
 * Builds the JSON for an outgoing receipt summary from fourteen string fields filled through
 * setters and written under camelCase keys. This is the same key set that Receipt reads from an
 * incoming receipt block, so the two classes mirror one shape in opposite directions. No field has
 * a default, so an instance carries only what its setters supplied.
 */
package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptHeader {

    // ---- POLA KLASY ----

    private String receiptNumber;
    private String printoutNumber;
    private String dailyReportNumber;
    private String timestampDate;
    private String timestampTime;
    private String totalPositions;
    private String value;
    private String cash;
    private String currency;
    private String printerId;
    private String fiscalization;
    private String cardNumber;
    private String voucherId;
    private String voucherValue;

    // ---- KONWERSJA ----

    public JSONObject toJson() throws JSONException {
        // Every field goes through put, and org.json removes the key when the value is null, so
        // unset fields are left out rather than sent as JSON null. For example, a header with only
        // receiptNumber and value set serializes to an object with exactly those two keys.
        JSONObject jRoot = new JSONObject();
        jRoot.put("receiptNumber", receiptNumber);
        jRoot.put("printoutNumber", printoutNumber);
        jRoot.put("dailyReportNumber", dailyReportNumber);
        jRoot.put("timestampDate", timestampDate);
        jRoot.put("timestampTime", timestampTime);
        jRoot.put("totalPositions", totalPositions);
        jRoot.put("value", value);
        jRoot.put("cash", cash);
        jRoot.put("currency", currency);
        jRoot.put("printerId", printerId);
        jRoot.put("fiscalization", fiscalization);
        jRoot.put("cardNumber", cardNumber);
        // voucherId and voucherValue follow the same rule, so a receipt without a voucher carries
        // neither key.
        jRoot.put("voucherId", voucherId);
        jRoot.put("voucherValue", voucherValue);
        return jRoot;
    }

    // ---- SETTERY ----

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setPrintoutNumber(String printoutNumber) {
        this.printoutNumber = printoutNumber;
    }

    public void setDailyReportNumber(String dailyReportNumber) {
        this.dailyReportNumber = dailyReportNumber;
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

    public void setCash(String cash) {
        this.cash = cash;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }

    public void setFiscalization(String fiscalization) {
        this.fiscalization = fiscalization;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public void setVoucherValue(String voucherValue) {
        this.voucherValue = voucherValue;
    }

}
