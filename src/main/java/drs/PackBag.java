/*
 * Turns a DRS pack-bag receipt into a protocol item. Line quantities and totals stay positive, the
 * title is the fraction's ext id, and sequence holds the id the caller passes in. The item starts
 * selected with status Zgloszenie and unlocked. The constructor throws if any active line's
 * barcode has no packaging record. toJson nests all products under a single fraction group, and
 * toString shows both sequence and position.
 */
package drs;

import app.catalog.FractionRecord;
import app.catalog.Operator;
import app.catalog.PackagingRecord;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.rpc.Product;
import app.rpc.Protocol;
import app.rules.ActionType;
import app.storage.TokenStore;
import decimal.Amounts;
import datetime.CalendarDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class PackBag extends Protocol.Item {
    private final Receipt.FiscalStatus fiscalStatus;
    /**
     * The caller's value (in DrsHandler, the event document id) that SequenceComparator orders
     * bags by.
     */
    public int sequence = 0;
    private final String sendError;

    public PackBag(Receipt receipt, int sequence) throws Exception {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        // Matched on the full fraction code. With no match the title is "", though loadPackBags
        // may replace it later.
        FractionRecord fraction = db.getDrsFractions(true, false).findByCode(receipt.getDrsFractionCode());
        this.sequence = sequence;
        selected = true;
        status = ActionType.Zgloszenie;
        title = fraction != null ? fraction.getExtId() : "";
        quantity = receipt.getNumber();
        position = receipt.getDecimals();
        barcode = receipt.getDrsPackBagCode();
        // The change-payment value, emitted by toJson as close_date.
        payload = receipt.getChangePayment();
        // A fixed "0" sent as package_id.
        comment = "0";
        locked = false;
        // The placeholder stays when the operator is absent, has a blank name, or the lookup
        // throws.
        String name = "(nieznany)";
        try {
            Operator operator = db.findOperatorById(receipt.getOperatorId());
            if (operator != null && !operator.getFullName().trim().isEmpty())
                name = operator.getFullName();
        } catch (Exception ignored) {
        }
        note = name;
        fiscalStatus = receipt.getFiscalStatus();
        // A null result means no recorded error. An empty string keeps blad_wyslania present in
        // the JSON.
        String msg = db.formatRange(position, DescriptionType.DescDRSSendErrorMessage.getCode());
        sendError = (msg == null) ? "" : msg;
        ArrayList<Product> itemsOut = new ArrayList<>();
        for (ReceiptItem ri : receipt.getActiveItems()) {
            String ean = ri.getBarcode();
            PackagingRecord item = db.findPackagingByEan(ean, true, true);
            if (item != null) {
                Product product2 = item.toRecord();
                // No sign flip: quantity 2 with gross total 1.00 stays factor 2, price 1.00.
                // intValue drops any fractional part.
                product2.setMaxQuantity(ri.getQuantity().intValue());
                product2.setPrice(ri.getTotalBrutto());
                itemsOut.add(product2);
            } else {
                String errmsg = TAppAndroPos.getInstance().getApplicationContext().getString(R.string.nouiReceiptEd_drsNoActieEan, ean);
                // Abandons the bag; loadPackBags logs the error and skips it.
                throw new Exception(errmsg);
            }
        }
        products = itemsOut.toArray(new Product[itemsOut.size()]);
        // The sum of positive line totals, or zero with no active lines.
        price = Amounts.ZERO;
        for (Product product2 : products)
            price = price.add(product2.getPrice());
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        // A JSONException is swallowed, leaving only the fields added before the failure.
        try {
            out.put("package_id", comment);
            out.put("status", fiscalStatus.getCode());
            out.put("blad_wyslania", sendError);
            out.put("seal_number", barcode);
            CalendarDate closeTimestamp = payload;
            // close_date is an empty string when no timestamp is set, otherwise Unix seconds.
            out.put("close_date", (closeTimestamp != null) ? TokenStore.toUnixSeconds(closeTimestamp) : "");
            out.put("cashier", note);
            JSONArray itemsOut = new JSONArray();
            for (Product product2 : products) {
                JSONObject pointer = new JSONObject();
                pointer.put("ean", product2.getSku());
                pointer.put("factor", product2.getMaxQuantity());
                itemsOut.put(pointer);
            }
            // Every product goes into one group labelled with title.
            JSONObject group = new JSONObject();
            group.put("fraction", title);
            group.put("fraction_content", itemsOut);
            JSONArray groupArray = new JSONArray();
            groupArray.put(group);
            out.put("package_content", groupArray);
        } catch (JSONException e) {
        }
        return out;
    }

    @Override
    public String toString() {
        // Sequence 12 at position 40 prints "12 (40)".
        return String.valueOf(sequence) + " (" + position + ")";
    }
}
