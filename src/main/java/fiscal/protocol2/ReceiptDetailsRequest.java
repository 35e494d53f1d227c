/*
 * Builds the JSON body of a receipt-details request from radId, the terminal number, one receipt
 * header and a list of items set beforehand. It has the same layout as FiscalReceiptRequest but
 * without the onlineRequestId and fiscalization keys.
 */
package fiscal.protocol2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptDetailsRequest {

    private String radId;
    private String terminalUniqueNumber;
    private ReceiptHeader receipt;
    private List<ReceiptItem> receiptDetails;

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("radId", radId);
        json.put("terminalUniqueNumber", terminalUniqueNumber);

        // The header is wrapped in a one-element array; a null header leaves "receipt" out
        // altogether.
        if (receipt != null) {
            JSONArray jsonReceipts = new JSONArray();
            jsonReceipts.put(receipt.toJson());
            json.put("receipt", jsonReceipts);
        }

        // The array is created before the null check, so "receiptDetails" is always sent, and is
        // empty when no list was set; items keep their list order.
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
