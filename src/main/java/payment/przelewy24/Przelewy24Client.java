/*
 * Builds and sends the JSON calls of a BLIK payment over HTTP: register a transaction, charge it
 * with a BLIK code, then verify it. Every request carries a Basic authorization header. Register
 * and verify also carry a SHA-384 sign computed over a hand-built JSON string that includes the
 * CRC key. All calls go through sendRequest, which wraps each reply in Przelewy24Response; that
 * response throws Przelewy24Exception for non-2xx codes. Callers must pass the token from the
 * registration reply to chargeByBlik, and the orderId from the charge reply to verifyTransaction.
 */
package payment.przelewy24;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;


import org.json.JSONException;
import org.json.JSONObject;

import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;

class Przelewy24Client {

    private enum HttpMethod {
        POST, PUT, GET
    }

    private final AppLogger logger;
    /**
     * Country, currency and language are fixed. Currency also enters both signs, so the signed
     * string and the request body always agree.
     */
    private final String countryCode = "PL";
    private final String currency   = "PLN";
    private final String languageCode = "pl";
    private final String siteUrl    = "https://przelewy24.pl";
    /**
     * Built once from the POS id and the secret id, then sent with every request.
     */
    private final String authHeader;
    /**
     * Applied separately to connecting and to reading, so one request can take up to about twice
     * this value before failing.
     */
    private int timeoutMillis = 5000;

    private String apiUrl;
    private int merchantId;
    private int posId;
    private String email;
    private String crc;

    Przelewy24Client(
            AppLogger logger,
            String apiUrl, 
            int merchantId, 
            int posId, 
            String email, 
            String crc, 
            String secretId) {

        this.logger     = logger;
        this.apiUrl     = apiUrl;
        this.merchantId = merchantId;
        this.posId      = posId;
        this.email      = email;
        this.crc        = crc;
        this.authHeader = "Basic " + StringUtils.encodeBase64(posId + ":" + secretId);
    }

    /**
     * Multiplies by Amounts.HUNDRED and converts with intValue. Register and verify use it for
     * both the body and the sign, so the two carry the same number.
     */
    private int amountOf(Decimal price) {
        return price.multiply(Amounts.HUNDRED).intValue();
    }

    /**
     * Hashes the UTF-8 bytes and writes each of the 48 digest bytes as two lowercase hex digits,
     * giving a 96-character string.
     */
    private String sha384Hex(String json) throws Exception {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-384");
            byte[] hash = digest.digest(json.getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }

            return hex.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            throw new Exception("Błąd generowanie CRC", ex);
        }
    }

    private String registerSign(String sessionId, int amount) throws Exception {
        // Built by hand rather than with JSONObject so the key order and spacing stay exactly as
        // written. org.json does not keep insertion order, and any change to the text changes the
        // hash.
        String json = String.format("{\"sessionId\":\"%s\",\"merchantId\":%d,\"amount\":%d,\"currency\":\"%s\",\"crc\":\"%s\"}",
                sessionId,
                merchantId,
                amount,
                currency,
                crc
                );

        return sha384Hex(json);
    }

    private String verifySign(String sessionId, long orderId, int amount) throws Exception {
        // Same scheme as the registration sign, with orderId from the charge reply in place of
        // merchantId.
        String json = String.format("{\"sessionId\":\"%s\",\"orderId\":%d,\"amount\":%d,\"currency\":\"%s\",\"crc\":\"%s\"}"
                ,sessionId
                ,orderId
                ,amount
                ,currency
                ,crc
                );
        
        return sha384Hex(json);
    }

    private String chargeByCodeUrl() {
        return String.format(this.apiUrl + "/api/v1/paymentMethod/blik/chargeByCode");
    }

    private String registerUrl() {
        return String.format(this.apiUrl + "/api/v1/transaction/register");
    }

    private String verifyUrl() {
        return String.format(this.apiUrl + "/api/v1/transaction/verify");
    }

    @SneakyThrows
    private Przelewy24Response sendRequest(String urlStr, HttpMethod method, JSONObject jsonRequest) {
        Przelewy24Response response = null;

        try {
            java.net.URL url = new java.net.URL(urlStr);
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(this.timeoutMillis);
            urlConnection.setReadTimeout(this.timeoutMillis);
            urlConnection.setDoOutput(jsonRequest != null);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setRequestProperty("Authorization", this.authHeader);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            this.logger.log(Level.FINE, "-> " + method.toString() + " " + urlStr);
            if (jsonRequest != null) {
                this.logger.log(Level.FINE, "   " + jsonRequest.toString());

                // Send request body
                java.io.DataOutputStream wr = new java.io.DataOutputStream(urlConnection.getOutputStream());
                wr.write(jsonRequest.toString().getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
            }

            int responseCode = urlConnection.getResponseCode();

            java.io.InputStream in = null;
            // Replies 200, 201 and 202 are read from the normal stream and any other code from the
            // error stream, so the service's error JSON still reaches the response parser.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
            }

            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in));
            String responseLine = new String();
            String responseString = "";
            // Lines are joined without separators; raw line breaks in JSON are only whitespace.
            while ((responseLine = reader.readLine()) != null)
                responseString += responseLine;
            reader.close();
            urlConnection.disconnect();

            this.logger.log(Level.FINE, "<- [" + responseCode + "] " + responseString);
            // The constructor throws for non-success codes, so reaching the return means the reply
            // was accepted.
            response = new Przelewy24Response(responseCode, responseString);
        }
        catch (Przelewy24Exception ex) {
            throw ex;
        }
        catch (Exception ex) {
            String error = ex.getLocalizedMessage();
            if (error != null && error.contains("Trust anchor for certification path not found")) {
                this.logger.log(Level.WARNING, "Problem z certyfikatem");
                throw new Exception("Błąd komunikacji: \n" + ex.getMessage());
            }
            else {
                this.logger.logWithCause(Level.SEVERE, "Błąd komunikacji: " + ex.getLocalizedMessage(), ex);

                throw new Exception("Błąd komunikacji: \n" + ex.getMessage());
            }
        }

        return response;
    }

    /**
     * The token must be the value from the registration reply. The reply data holds the orderId
     * used for verification.
     */
    public Przelewy24Response chargeByBlik(
            String token, 
            String blikCode) throws JSONException {
        
        JSONObject json = new JSONObject();

        json.put("token", token);
        json.put("blikCode", blikCode);

        return this.sendRequest(
                this.chargeByCodeUrl(), 
                HttpMethod.POST, 
                json);
    }

    public Przelewy24Response registerTransaction(
            String sessionId, 
            String userEmail, 
            Decimal amount, 
            String description) throws Exception {
        
        JSONObject json = new JSONObject();

        json.put("merchantId", this.merchantId);
        json.put("posId", this.posId);
        json.put("sessionId", sessionId);
        json.put("amount", this.amountOf(amount));
        json.put("currency", this.currency);
        json.put("description", description);
        // A null or empty customer email falls back to the configured one.
        json.put("email", userEmail == null || userEmail.length() == 0 ? 
                this.email : 
                userEmail);
        json.put("country", this.countryCode);
        json.put("language", this.languageCode);
        json.put("urlReturn", this.siteUrl);
        json.put("sign", registerSign(sessionId, this.amountOf(amount)));

        return sendRequest(
                this.registerUrl(), 
                HttpMethod.POST, 
                json);
    }

    /**
     * Sent with PUT. The reply data carries a status that the caller checks against success.
     */
    public Przelewy24Response verifyTransaction(
            String sessionId, 
            Decimal amount, 
            long orderId) throws Exception {
        
        JSONObject json = new JSONObject();

        json.put("merchantId", this.merchantId);
        json.put("posId", this.posId);
        json.put("sessionId", sessionId);
        json.put("amount", this.amountOf(amount));
        json.put("currency", this.currency);
        json.put("orderId", orderId);
        json.put("sign", this.verifySign(sessionId, orderId, this.amountOf(amount)));

        return this.sendRequest(
                this.verifyUrl(), 
                HttpMethod.PUT, 
                json);
    }
}
