/*
 * Parses a full receipt message. The request id, rad id and terminal number are kept as strings,
 * the receipt summary becomes one Receipt whichever of its two accepted shapes it arrives in, and
 * the receiptDetails array becomes a list of ReceiptLine objects.
 */
package fiscal.protocol2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.rad3.Rad3Utils;

public class ReceiptEnvelope {

    // ---- POLA ----

    private String onlineRequestId;
    private String radId;
    private String terminalUniqueNumber;
    private Receipt receipt;
    private List<ReceiptLine> receiptDetails;

    // ---- KONWERSJA ----

    public ReceiptEnvelope(JSONObject jRoot) {

        onlineRequestId = Rad3Utils.optNullableString(jRoot, "onlineRequestId");
        radId = Rad3Utils.optNullableString(jRoot, "radId");
        terminalUniqueNumber = Rad3Utils.optNullableString(jRoot, "terminalUniqueNumber");

        // `receipt` może być jednoelementową tablicą albo obiektem
        JSONArray jReceiptArray = jRoot.optJSONArray("receipt");
        try {
            // Trace: [{...}] takes element 0. For a plain object, optJSONArray returns null, so
            // length() throws NullPointerException and the catch reads the object form. An array
            // of any other length is sent to the same fallback by the explicit exception.
            if (jReceiptArray.length() != 1) {
                throw new Exception();
            }
            // If element 0 is not a JSON object, getJSONObject throws JSONException and the object
            // fallback runs as well.
            receipt = new Receipt(jReceiptArray.getJSONObject(0));
        } catch (Exception e) {
            receipt = new Receipt(jRoot.optJSONObject("receipt"));
        }

        // receiptDetails is never null; non-object entries are skipped, so the list can be shorter
        // than the array.
        receiptDetails = new ArrayList<>();
        JSONArray jReceiptDetails = jRoot.optJSONArray("receiptDetails");
        if (jReceiptDetails != null) {
            for (int i=0 ; i<jReceiptDetails.length() ; i++) {
                try {
                    ReceiptLine line = new ReceiptLine(jReceiptDetails.getJSONObject(i));
                    receiptDetails.add(line);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    // ---- GETTERY ----

    public String getOnlineRequestId() {
        return onlineRequestId;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public List<ReceiptLine> getReceiptDetails() {
        return receiptDetails;
    }

}
