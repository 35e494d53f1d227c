/*
 * Wraps the body of a service reply and reads typed values from it. The constructor keeps the raw
 * text and parses it as JSON, turning an unparsable body into an empty object. For any status
 * other than 200 it then throws PaymentException, using the error message and code read from that
 * body. Every getter catches its own failures and returns a default: 0, zero money, an empty
 * string, an empty array or UNKNOW.
 */
package app.cardpayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import decimal.Amounts;
import decimal.Decimal;

public class PaymentResponse {
    /**
     * Names must match the service's status strings exactly, because valueOf is case-sensitive.
     * UNKNOW is what the getters return for anything else.
     */
    protected enum PaymentStatus {
        NEW,
        WAITING_FOR_CONFIRMATION,
        PENDING,
        CANCELLED,
        REJECTED,
        COMPLETED,
        FULLY_COMPLETED,
        UNKNOW,
    }

    /**
     * Shared JSON key names. refundsKey, refundIdKey and statusKey drive the refund lookups below.
     */
    protected static String paymentIdKey = "paymentId";
    protected static String refundIdKey = "refundId";
    protected static String cashbackAmountKey = "cashbackAmount";
    protected static String valueKey = "value";
    protected static String statusKey = "status";
    protected static String refundsKey = "refunds";
    protected static String paymentConfirmationPrintContentKey = "paymentConfirmationPrintContent";
    protected static String paymentConfirmationPrintContentForCashierKey = "paymentConfirmationPrintContentForCashier";

    protected String rawBody;
    protected JSONObject json;

    /**
     * Throws payment exception as a code error response
     * @param statusCose HTTP status code
     * @param stringResp response body
     * @throws PaymentException when the status code is not 200
     */
    PaymentResponse(int statusCose, String stringResp) throws PaymentException {
        // rawBody is set before parsing, so getRawBody still returns the text when it is not valid
        // JSON.
        try {
            rawBody = stringResp;
            json = new JSONObject(stringResp);
        }
        catch (Exception e) {
            json = new JSONObject();
        }

        // The status check comes after parsing so the error message and code can be read from the
        // body. A 200 reply is never checked for an error object.
        if (statusCose != 200) {
            throw new PaymentException("Błąd zwrócony przez serwis: " + getErrorMessage(), getErrorCode());
        }
    }

    public String getRawBody() {
        return rawBody;
    }

    public int getInt(String key) {
        int result = 0;
        try {
            if (json.has(key))
                result = json.getInt(key);
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }

    /**
     * Reads an integer and divides it by Amounts.HUNDRED to two decimals, rounding half up, so
     * 1250 yields 12.50. A missing or non-integer value yields Amounts.ZERO.
     */
    public Decimal getMoney(String key) {
        Decimal result = Amounts.ZERO;
        try {
            if (json.has(key))
                result = Amounts.fromInt(json.getInt(key)).divideHalfUp(Amounts.HUNDRED,2);
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }

    public String getString(String key) {
        String result = new String();
        try {
            if (json.has(key)) result = json.getString(key);
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }

    /**
     * A missing key gives an empty array. A failure part way through returns the strings read up
     * to that point.
     */
    public String[] getStringArray(String key) {
        List<String> result = new ArrayList<String>();
        JSONArray array;
        try {
            array = json.getJSONArray(key);
            for (int i = 0; i < array.length(); i++)
                result.add(array.getString(i));
        }
        catch (Exception e) {
            ; //ignored
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Collects the array under key from every refund whose refundId matches, in order. If a refund
     * has no readable refundId, the scan stops there and only earlier matches are returned.
     */
    public String[] getRefundStringArray(String key, int refundId) {
        List<String> result = new ArrayList<String>();
        JSONArray refundsArray;
        JSONArray stringArray;
        try {
            refundsArray = json.getJSONArray(refundsKey);
            for (int i = 0; i < refundsArray.length(); i++) {
                JSONObject refund = refundsArray.getJSONObject(i);
                if (refund.getInt(refundIdKey) == refundId) {
                    stringArray = refund.getJSONArray(key);
                    for (int j = 0; j < stringArray.length(); j++)
                        result.add(stringArray.getString(j));
                }
            }
        }
        catch (Exception e) {
            ; //ignored
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * A nested data.exception takes priority over a top-level exception. When data exists without
     * exception, the lookup throws and -1 is returned. For example, {"exception":{"code":7}} gives
     * 7.
     */
    public int getErrorCode() {
        int result = -1;
        try {
            JSONObject data;
            JSONObject exception;
            if (json.has("data")) {
                data = json.getJSONObject("data");
                exception = data.getJSONObject("exception");
            } else if (json.has("exception")) {
                exception = json.getJSONObject("exception");
            } else {
                exception = new JSONObject();
            }
            if (exception.has("code")) {
                result = exception.getInt("code");
            }
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }

    /**
     * Starts from a generic text, which is replaced for CANCELLED or REJECTED, then by the
     * exception message if one is present. A code is appended in brackets, so message Timeout with
     * code 12 becomes Timeout [12]. A code without a message is appended to the earlier text.
     */
    public String getErrorMessage() {
        String result = "Nieznany błąd";
        if (getStatus() == PaymentStatus.CANCELLED)
            result = "Płatność anulowana";
        if (getStatus() == PaymentStatus.REJECTED)
            result = "Płatność odrzucona (systemowo)";
        try {
            JSONObject data;
            JSONObject exception;
            if (json.has("data")) {
                data = json.getJSONObject("data");
                exception = data.getJSONObject("exception");
            } else if (json.has("exception")) {
                exception = json.getJSONObject("exception");
            } else {
                exception = new JSONObject();
            }
            if (exception.has("message")) {
                result = exception.getString("message");
            }
            if (exception.has("code")) {
                result += " [" + exception.getInt("code") + "]";
            }
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }

    /**
     * When several refunds share the id, the last match wins. An unknown status string or an entry
     * without refundId ends the scan and keeps whatever result was found before it.
     */
    public PaymentStatus getRefundStatus(int refundId) {
        PaymentStatus result = PaymentStatus.UNKNOW;
        JSONArray refundsArray;
        try {
            refundsArray = json.getJSONArray(refundsKey);
            for (int i = 0; i < refundsArray.length(); i++) {
                JSONObject refund = refundsArray.getJSONObject(i);
                if (refund.getInt(refundIdKey) == refundId) {
                    result = PaymentStatus.valueOf(refund.getString(statusKey));
                }
            }
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }

    /**
     * A missing status, or a value not named in PaymentStatus, gives UNKNOW.
     */
    public PaymentStatus getStatus() {
        PaymentStatus result = PaymentStatus.UNKNOW;
        try {
            result = PaymentStatus.valueOf(json.getString(statusKey));
        }
        catch (Exception e) {
            ; //ignored
        }
        return result;
    }
}
