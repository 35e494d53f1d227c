/*
 * Parses the callback JSON once, in the constructor, and keeps only the result code and the
 * Transaction and Error objects. Every accessor reads from these, and a missing object yields
 * false or "" instead of null. The two slip methods share buildSlip and differ only in the closing
 * copy label.
 */
package garbelio;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fiscal.printer2.PrintLine;

/**
 * The payment app's callback result (decrypted JSON): a result code (3 = a transaction was
 * processed), the transaction or an error, and from the transaction the card slips for the
 * customer and the merchant, laid out for the printer's line width.
 */
class ElbeVikResponse {
    private final int resultCode;
    private final JSONObject transaction;
    private final JSONObject error;

    ElbeVikResponse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing ResultCode reads as 0.
        resultCode = o.optInt("ResultCode", 0);
        transaction = o.optJSONObject("Transaction");
        error = o.optJSONObject("Error");
    }

    int getResultCode() {
        return resultCode;
    }

    JSONObject getTransaction() {
        return transaction;
    }

    JSONObject getError() {
        return error;
    }

    /**
     * A transaction without an "Accepted" field counts as rejected.
     */
    boolean isAccepted() {
        return transaction != null && transaction.optBoolean("Accepted", false);
    }

    String getRejectReason() {
        return transaction == null ? "" : transaction.optString("RejectReason", "");
    }

    String getErrorMessage() {
        return error == null ? "" : error.optString("Message", "");
    }

    PrintLine[] getCustomerLines(int width) {
        return buildSlip(width, "Kopia dla klienta");
    }

    PrintLine[] getMerchantLines(int width) {
        return buildSlip(width, "Kopia dla sprzedawcy");
    }

    /**
     * Returns an empty array when there is no transaction. Otherwise the merchant line is added
     * only when the name is non-empty, so a slip has 7 or 8 lines.
     */
    private PrintLine[] buildSlip(int width, String copyLabel) {
        List<PrintLine> lines = new ArrayList<>();
        if (transaction == null) {
            return new PrintLine[0];
        }
        // A width of 0 or less falls back to 40 columns.
        int col = width > 0 ? width : 40;
        String merchant = transaction.optString("MerchantName", "");
        if (!merchant.isEmpty()) {
            lines.add(new PrintLine(merchant, true, true));
        }
        // ElbeVikUtils.padField fits each label and value to col columns; a missing field gives an
        // empty value, not a missing line.
        lines.add(new PrintLine(ElbeVikUtils.padField("Terminal:", transaction.optString("TerminalId", ""), col), false, false));
        lines.add(new PrintLine(ElbeVikUtils.padField("Data:", transaction.optString("TransactionDate", ""), col), false, false));
        lines.add(new PrintLine(ElbeVikUtils.padField("Karta:", transaction.optString("CardNumber", ""), col), false, false));
        lines.add(new PrintLine(ElbeVikUtils.padField("Kod autoryzacji:", transaction.optString("AuthorizationCode", ""), col), false, false));
        // The currency code is mapped through currencyCodeOf and appended after the amount,
        // separated by a space.
        String currency = ElbeVikUtils.currencyCodeOf(transaction.optString("CurrencyCode", ""));
        lines.add(new PrintLine(ElbeVikUtils.padField("Kwota:", transaction.optString("Amount", "") + " " + currency, col), true, false));
        // The status text follows isAccepted, so a missing Accepted field prints the rejected
        // text.
        lines.add(new PrintLine(isAccepted() ? "Transakcja zaakceptowana" : "Transakcja odrzucona", true, true));
        lines.add(new PrintLine(copyLabel, false, true));
        return lines.toArray(new PrintLine[0]);
    }
}
