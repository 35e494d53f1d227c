/*
 * Serializes radId, the terminal number, a receipt header and its items into one JSON object, with
 * the same keys and layout as ReceiptDetailsRequest. Nothing is validated; unset strings drop out
 * of the output because org.json removes keys whose value is null.
 */
package fiscal.protocol2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptRequest {

    private String radId;
    private String terminalUniqueNumber;
    private ReceiptHeader receipt;
    private List<ReceiptItem> receiptDetails;

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("radId", radId);
        json.put("terminalUniqueNumber", terminalUniqueNumber);

        // Sent as a single-element "receipt" array, or not sent at all when no header was set.
        if (receipt != null) {
            JSONArray jsonReceipts = new JSONArray();
            jsonReceipts.put(receipt.toJson());
            json.put("receipt", jsonReceipts);
        }

        JSONArray jsonReceiptDetails = new JSONArray();
        // A null list gives an empty array, so "receiptDetails" is always present in the output;
        // each element comes from that item's own toJson.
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
