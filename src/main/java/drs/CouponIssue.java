/*
 * Turns a DRS coupon-issue receipt into a protocol item. It reads the operator name, any recorded
 * send-error text, a packaging record for each active line and the first linked document from the
 * database, and toJson serializes the result. Line quantities and gross totals are negated, so
 * price is the negated sum of the line totals. The constructor throws if any active line's barcode
 * has no packaging record, so an item is built only when every line maps.
 */
package drs;

import app.catalog.Operator;
import app.catalog.PackagingRecord;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.rpc.Product;
import app.rpc.Protocol;
import app.storage.TokenStore;
import decimal.Amounts;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class CouponIssue extends Protocol.Item {
    private final Receipt.FiscalStatus fiscalStatus;
    private final String sendError;

    public CouponIssue(Receipt receipt) throws Exception {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        quantity = receipt.getNumber();
        position = receipt.getDecimals();
        barcode = receipt.getLabel();
        payload = receipt.getStartTime();
        // The placeholder stays when the operator is absent, has a blank full name, or the lookup
        // throws. Lookup errors are swallowed here, so they never abort building the coupon.
        String name = "(nieznany)";
        try {
            Operator operator = db.findOperatorById(receipt.getOperatorId());
            if (operator != null && !operator.getFullName().trim().isEmpty())
                name = operator.getFullName();
        } catch (Exception ignored) {
        }
        note = name;
        // locked is true only when the extended type code maps to ca1_Autoburn_YES.
        locked = Receipt.AutoburnMode.fromCode(receipt.getExtType()) == Receipt.AutoburnMode.ca1_Autoburn_YES;
        state = Protocol.State.fromString(String.valueOf(receipt.getDrsCouponSendStatus()));
        fiscalStatus = receipt.getFiscalStatus();
        // A null result means no send error is recorded. It becomes an empty string, so toJson
        // always emits blad_wyslania.
        String msg = db.formatRange(position, DescriptionType.DescDRSSendErrorMessage.getCode());
        sendError = (msg == null) ? "" : msg;
        ArrayList<Product> itemsOut = new ArrayList<>();
        for (ReceiptItem ri : receipt.getActiveItems()) {
            String ean = ri.getBarcode();
            PackagingRecord item = db.findPackagingByEan(ean, true, true);
            if (item != null) {
                Product product2 = item.toRecord();
                // Signs are flipped: quantity 3 with gross total 1.50 becomes maxQuantity -3 and
                // price -1.50. intValue drops any fractional quantity.
                product2.setMaxQuantity(ri.getQuantity().intValue() * (-1));
                product2.setPrice(ri.getTotalBrutto().negate());
                itemsOut.add(product2);
            } else {
                String errmsg = TAppAndroPos.getInstance().getApplicationContext().getString(R.string.nouiReceiptEd_drsNoActieEan, ean);
                // Throwing abandons the whole coupon; loadCoupons in DrsHandler logs the error and
                // skips the receipt.
                throw new Exception(errmsg);
            }
        }
        products = itemsOut.toArray(new Product[itemsOut.size()]);
        // With no active lines price stays zero. Lines totalling 1.00 and 0.50 give -1.50.
        price = Amounts.ZERO;
        for (Product product2 : products)
            price = price.add(product2.getPrice());
        List<String> ll = db.getRelationNames(receipt.getDecimals(), PosDatabase.DocumentRelationType.rtr31_DRSCouponIssueToReceipt);
        comment = ll.size() > 0 ? ll.get(0) : "0";
        archived = false;
        // archived becomes true only for a non-zero related id whose document is a cash-out. With
        // no rtr31 relation comment is "0", so no document is loaded.
        int loss = StringUtils.toIntOrDefault(comment, 0);
        if (loss != 0) {
            Receipt doc = db.getDocumentAt(loss, 0);
            archived = doc.getDocumentType() == PosDatabase.DocumentType.dtCashOut;
        }
    }

    /**
     * A JSONException is swallowed, so the object holds whatever was added before the failure.
     * issue_date is the start time in Unix seconds.
     */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("coupon_id", barcode);
            out.put("status", fiscalStatus.getCode());
            out.put("blad_wyslania", sendError);
            out.put("value", price);
            out.put("issue_date", TokenStore.toUnixSeconds(payload));
            JSONArray productArray = new JSONArray();
            for (Product product2 : products) {
                JSONObject pointer = new JSONObject();
                pointer.put("ean", product2.getSku());
                // factor is the negated line quantity, and fraction is the packaging product's min
                // quantity.
                pointer.put("factor", product2.getMaxQuantity());
                pointer.put("fraction", product2.getMinQuantity());
                productArray.put(pointer);
            }
            out.put("eans", productArray);
        } catch (JSONException e) {
        }
        return out;
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
