/*
 * Sends JSON POST requests to a payment web service and wraps each reply in a PaymentResponse.
 * Each public call builds a JSONObject payload, picks an endpoint built from baseUrl, and passes
 * both to executeRequest. executeRequest opens the connection, writes the body, reads the reply
 * and lets PaymentResponse turn any non-200 status into a PaymentException. registerDevice is the
 * one call sent without a bearer token. Every other call needs setAuthToken to have been given a
 * non-empty token first, or it fails before any network work.
 */
package app.cardpayment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import datetime.CalendarDate;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;

class HoppayApiClient {
    enum ProcessingMode { ASYNC, SYNC }
    enum PaymentMethod { APPLICATION, BLIK }

    private final AppLogger logger;

    private String baseUrl;

    private String authToken;
    /**
     * These have no setters in this class. currency goes into the payment and refund payloads, and
     * merchantCode and terminalModel go into the deviceVendor block of registerDevice.
     */
    private String currency = "PLN";
    private String merchantCode="POSVENDOR";
    private String terminalModel = "PC-Pos7/mPos";

    /**
     * Used for both the connect timeout and the read timeout, so each of those phases can wait up
     * to this long.
     */
    private int timeoutMillis = 5000;

    HoppayApiClient(AppLogger logger, String baseUrl) {
        this.logger = logger;
        this.baseUrl=baseUrl;
    }

    /**
     * Delegates every check to the platform's default HttpsURLConnection hostname verifier, so
     * host names are accepted or rejected exactly as the default would do it.
     */
    private HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String arg0, SSLSession arg1) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
            }
        };
    }

    /**
     * Passing null for the key and trust managers makes the TLS context use the platform defaults,
     * with a fresh SecureRandom as its random source.
     */
    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, new SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * Each endpoint is baseUrl with a fixed path appended. baseUrl is used as given, so a trailing
     * slash in it yields a double slash in the URL.
     */
    private String markCompletedUrl() {
        return String.format(baseUrl + "/json/payment/markAsFullyCompleted");
    }

    private String requestUrl() {
        return String.format(baseUrl + "/json/payment/request");
    }

    private String cancelUrl() {
        return String.format(baseUrl + "/json/payment/cancel");
    }

    private String refundUrl() {
        return String.format(baseUrl + "/json/payment/refund");
    }

    private String refundCancelUrl() {
        return String.format(baseUrl + "/json/payment/refund/cancel");
    }

    private String getAllUrl() {
        return String.format(baseUrl + "/json/payments/getAll");
    }

    private String statusUrl() {
        return String.format(baseUrl + "/json/payment/status");
    }

    private String tokenUrl() {
        return String.format(baseUrl + "/json/payment/token/get");
    }

    /**
     * Sends a POST request; a non-200 response is thrown as PaymentException.
     * @param url the url to send the request to
     * @param authorized indicates whether this is an authorized request or not
     * @param payload request body, or null
     * @return response json
     */
    @SneakyThrows
    private PaymentResponse executeRequest(String url,
                                           boolean authorized,
                                           JSONObject payload) {
        PaymentResponse result;
        // Authorized calls need a non-empty token. Failing here means nothing is sent and the
        // caller gets the pairing message.
        if (authorized && (authToken == null || authToken.length() == 0)) {
            throw new PaymentException(
                    "Brak tokenu autoryzacyjnego.\nKonieczne wykonanie inicjalizacji/parowania serwisu płatniczego.");
        }
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // Only HTTPS connections get the verifier and the socket factory.
            // setDefaultSSLSocketFactory is static, so it changes the default for
            // HttpsURLConnections created later anywhere in the process.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) conn;
                httpsUrlConnection.setHostnameVerifier(createHostnameVerifier());
                HttpsURLConnection.setDefaultSSLSocketFactory(createSslSocketFactory());
            }

            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);

            // Ustawienia requestu
            conn.setDoOutput(payload != null);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            if (authorized) conn.setRequestProperty("Authorization", "Bearer " + authToken);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            //Wysylanie requestu
            logger.log(Level.FINE, "-> " + url);
            // The body is written as UTF-8 and the stream is closed before getResponseCode, which
            // is the call that finishes sending and waits for the reply.
            if (payload != null) {
                logger.log(Level.FINE, "   " + payload.toString());
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.write(payload.toString().getBytes("UTF-8"));
                dos.flush();
                dos.close();
            }

            // A 200 reply is read from the normal stream. Any other status is read from the error
            // stream, so the service's JSON error body can still be parsed for a message and code.
            int statusCode = conn.getResponseCode();
            InputStream in = (statusCode == 200
                            ? conn.getInputStream()
                            : conn.getErrorStream()
                       );
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            String stringResp = new String();
            // Lines are joined without separators, so line breaks in the reply are dropped.
            while ((line = reader.readLine()) != null)
                stringResp += line;
            reader.close();
            conn.disconnect();

            logger.log(Level.FINE, "<- [" + statusCode + "] " + stringResp);

            // The PaymentResponse constructor throws PaymentException for any status other than
            // 200, so result is assigned only for successful replies.
            result = new PaymentResponse(statusCode, stringResp);
        }
        catch (PaymentException pe) {
            throw pe;
        }
        catch (Exception e) {
            // Any other failure, such as a bad URL, a timeout, or a TLS or I/O error, becomes a
            // plain Exception. SneakyThrows lets it pass the declared signature. A certificate
            // trust failure is logged at WARNING instead of SEVERE, and the thrown message is the
            // same in both cases.
            String msg = e.getLocalizedMessage();
            if (msg!=null && msg.contains("Trust anchor for certification path not found")) {
                logger.logWithCause(Level.WARNING, "Problem z certyfikatem", e);
                throw new Exception("Błąd komunikacji: \n" + e.getMessage());
            }
            else {
                logger.logWithCause(Level.SEVERE, "Błąd komunikacji: " + e.getLocalizedMessage(), e);
                throw new Exception("Błąd komunikacji: \n" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Marks the payment as fully completed. It is sent with the bearer token, like every call
     * except registerDevice.
     */
    public PaymentResponse markCompleted(int paymentId) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("paymentId", paymentId);

        return executeRequest(markCompletedUrl(), true, payload);
    }

    /**
     * method, documentId, paymentAmount, currency and mode are always sent. customerId, code
     * (taken from hash) and comment are left out when null or empty, and cashbackAmount is left
     * out when null or zero. Amounts go through PaymentUtils.getAmountUnits, and mode is always
     * ASYNC.
     */
    public PaymentResponse requestPayment(PaymentMethod paymentMethod, String documentId, Decimal paymentAmount, String customerId, String hash, Decimal cashbackAmount, String comment) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("method", paymentMethod.toString());
        payload.put("documentId", documentId);
        payload.put("paymentAmount", PaymentUtils.getAmountUnits(paymentAmount));
        payload.put("currency", currency);
        if (customerId != null && customerId.length() > 0) payload.put("customerId", customerId);
        if (hash != null && hash.length() > 0) payload.put("code", hash);
        if (cashbackAmount != null && !cashbackAmount.isZero()) payload.put("cashbackAmount", PaymentUtils.getAmountUnits(cashbackAmount));
        if (comment != null && comment.length() > 0) payload.put("comment", comment);
        payload.put("mode", ProcessingMode.ASYNC);

        return executeRequest(requestUrl(), true, payload);
    }

    /**
     * Sends a fixed comment with the payment id. cancelRefund sends the same text to the refund
     * cancel endpoint.
     */
    public PaymentResponse cancelPayment(int paymentId) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("paymentId", paymentId);
        payload.put("comment", "Anulowanie przez kajsera");

        return executeRequest(cancelUrl(), true, payload);
    }

    /**
     * Unlike requestPayment, customerId and comment are put without checks. org.json's put removes
     * the key when the value is null, so a null customerId or comment is simply absent from the
     * body.
     */
    public PaymentResponse refundPayment(int paymentId, String customerId, Decimal refundAmount, String comment) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("paymentId", paymentId);
        payload.put("customerId", customerId);
        payload.put("refundAmount", PaymentUtils.getAmountUnits(refundAmount));
        payload.put("currency", currency);
        payload.put("comment", comment);
        payload.put("mode", ProcessingMode.ASYNC);

        return executeRequest(refundUrl(), true, payload);
    }

    public PaymentResponse cancelRefund(int paymentId) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("paymentId", paymentId);
        payload.put("comment", "Anulowanie przez kajsera");
        return executeRequest(refundCancelUrl(), true, payload);
    }

    /**
     * Sends both bounds as text in yyyy-MM-dd HH:mm:ss form. A null date fails before any request
     * is made.
     */
    public PaymentResponse listPayments(CalendarDate fromDate, CalendarDate toDate) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("startDate", fromDate.format2("yyyy-MM-dd HH:mm:ss"));
        payload.put("stopDate", toDate.format2("yyyy-MM-dd HH:mm:ss"));

        return executeRequest(getAllUrl(), true, payload);
    }

    /**
     * paymentId is always sent. documentId is added only when it is non-empty.
     */
    public PaymentResponse paymentStatus(int paymentId, String documentId) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();
        payload.put("paymentId", paymentId);
        if (documentId != null && documentId.length() > 0) payload.put("documentId", documentId);

        return executeRequest(statusUrl(), true, payload);
    }

    public PaymentResponse registerDevice(String deviceUniqueId, String nip,
                                          String version) throws JSONException, PaymentException {
        JSONObject payload = new JSONObject();

        String firmwareVersion;
        String firmwareSubversion;
        // Splits at the last dot, so 1.2.3 gives firmware version 1.2 and subversion 3. A version
        // with no dot, such as 7, is used for both. A null version throws before any request.
        if (version.contains(".")) {
            firmwareVersion = version.substring(0, version.lastIndexOf("."));
            firmwareSubversion = version.substring(version.lastIndexOf(".")+1, version.length());
        }
        else {
            firmwareVersion = firmwareSubversion = version;
        }

        JSONObject deviceVendorInfo = new JSONObject();
        deviceVendorInfo.put("code", merchantCode);
        deviceVendorInfo.put("firmwareVersion", firmwareVersion);
        deviceVendorInfo.put("firmwareSubVersion", firmwareSubversion);
        deviceVendorInfo.put("version", version);
        deviceVendorInfo.put("model", terminalModel);

        payload.put("deviceUniqueId", deviceUniqueId);
        payload.put("nip", nip);
        payload.put("forceRefresh", true);
        payload.put("deviceVendor", deviceVendorInfo);

        // Sent without authorization, so it works before any token exists. The token is not stored
        // from the reply here; only setAuthToken changes authToken.
        return executeRequest(tokenUrl(), false, payload);
    }

    /**
     * Later authorized requests read this field. A null or empty value makes each of them fail in
     * executeRequest.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
