/*
 * Gathers receipt identifiers, a fiscalization value, one receipt header and its line items
 * through setters, then toJson turns them into one JSON object. The header is sent as a
 * one-element "receipt" array. Each item is written through its own toJson, in list order, under
 * "receiptDetails".
 */
package fiscal.protocol2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiscalReceiptRequest {

    private int onlineRequestId;
    private String radId;
    private String terminalUniqueNumber;
    private String fiscalization;
    private ReceiptHeader receipt;
    private List<ReceiptItem> receiptDetails;

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("radId", radId);
        json.put("terminalUniqueNumber", terminalUniqueNumber);
        // onlineRequestId is a primitive, so it is always written, as 0 if it was never set;
        // org.json drops the string fields when they are null.
        json.put("onlineRequestId", onlineRequestId);
        json.put("fiscalization", fiscalization);

        // A null header leaves out the "receipt" key entirely, while a missing item list still
        // produces an empty "receiptDetails" array.
        if (receipt != null) {
            JSONArray jsonReceipts = new JSONArray();
            jsonReceipts.put(receipt.toJson());
            json.put("receipt", jsonReceipts);
        }

        JSONArray jsonReceiptDetails = new JSONArray();
        if (receiptDetails != null) {
            for (ReceiptItem item : receiptDetails) {
                jsonReceiptDetails.put(item.toJson());
            }
        }

        json.put("receiptDetails", jsonReceiptDetails);

        return json;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SETTERS">
    public void setFiscalization(String fiscalization) {
        this.fiscalization = fiscalization;
    }

    public void setOnlineRequestId(int onlineRequestId) {
        this.onlineRequestId = onlineRequestId;
    }

    public void setRadId(String radId) {
        this.radId = radId;
    }

    public void setReceipt(ReceiptHeader receipt) {
        this.receipt = receipt;
    }

    public void setReceiptDetails(List<ReceiptItem> receiptDetails) {
        this.receiptDetails = receiptDetails;
    }

    public void setTerminalUniqueNumber(String terminalUniqueNumber) {
        this.terminalUniqueNumber = terminalUniqueNumber;
    }

//</editor-fold>
}
