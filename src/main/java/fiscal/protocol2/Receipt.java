/*
 * Parses the receipt block of an incoming receipt message. Fourteen summary values, from the
 * receipt number and timestamps to the totals, printer id, card and voucher data, are kept as
 * strings read through Rad3Utils.optNullableString. The advertisements array becomes a list of
 * Advertisement objects. ReceiptEnvelope builds one Receipt from its receipt key, and only the
 * advertisements and the voucher values have getters.
 */
package fiscal.protocol2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.rad3.Rad3Utils;

/** Obiekt zagnieżdżony w protokole `receipt` */
public class Receipt {

    // ---- POLA ----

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
    private List<Advertisement> advertisements;

    // ---- KONWERSJA ----

    public Receipt(JSONObject jRoot) {
        // These are the same fourteen camelCase keys that ReceiptHeader.toJson writes for an
        // outgoing receipt summary.
        receiptNumber = Rad3Utils.optNullableString(jRoot, "receiptNumber");
        printoutNumber = Rad3Utils.optNullableString(jRoot, "printoutNumber");
        dailyReportNumber = Rad3Utils.optNullableString(jRoot, "dailyReportNumber");
        timestampDate = Rad3Utils.optNullableString(jRoot, "timestampDate");
        timestampTime = Rad3Utils.optNullableString(jRoot, "timestampTime");
        totalPositions = Rad3Utils.optNullableString(jRoot, "totalPositions");
        value = Rad3Utils.optNullableString(jRoot, "value");
        cash = Rad3Utils.optNullableString(jRoot, "cash");
        currency = Rad3Utils.optNullableString(jRoot, "currency");
        printerId = Rad3Utils.optNullableString(jRoot, "printerId");
        fiscalization = Rad3Utils.optNullableString(jRoot, "fiscalization");
        cardNumber = Rad3Utils.optNullableString(jRoot, "cardNumber");
        voucherId = Rad3Utils.optNullableString(jRoot, "voucherId");
        voucherValue = Rad3Utils.optNullableString(jRoot, "voucherValue");

        // The list is created up front, so getAdvertisements returns an empty list, never null,
        // when the key is missing or is not an array.
        advertisements = new ArrayList<>();
        JSONArray jAds = jRoot.optJSONArray("advertisements");
        if (jAds != null) {
            for (int i=0 ; i<jAds.length() ; i++) {
                try {
                    // An entry that is not a JSON object makes getJSONObject throw JSONException,
                    // and the entry is skipped; for three entries with one string among them, two
                    // Advertisement objects result.
                    Advertisement ad = new Advertisement(jAds.getJSONObject(i));
                    advertisements.add(ad);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    // ---- GETTERY ----

    public List<Advertisement> getAdvertisements() {
        return advertisements;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public String getVoucherValue() {
        return voucherValue;
    }

}
