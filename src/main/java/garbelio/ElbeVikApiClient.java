/*
 * Talks to the SoftPOS service by HTTP POST with JSON bodies. requestToken logs in with the stored
 * login and password. createPayment sends the amount, the masked id and the kind, with a token as
 * a Bearer header, so a caller needs the token reply before it can open a payment. Both go through
 * post, which writes the body, reads the whole reply, fails on any non-2xx status and flattens the
 * reply's top-level fields into a map of strings. Any other exception is wrapped in an
 * ElbeVikException, so callers catch one type.
 */
package garbelio;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import decimal.Decimal;
import io.printer.connection.AppLogger;

/**
 * The SoftPOS service's REST API: an authorization token for the merchant's login, then a payment
 * session for an amount, which the payment app opens. Requests and replies are JSON objects; a
 * reply's fields come back as a map of texts. The logged request masks the password.
 */
class ElbeVikApiClient {
    private final String baseUrl;
    private final String login;
    private final String password;
    private final String secretKey;
    private final AppLogger logger;
    /**
     * Used for both the connect and the read timeout, so each phase of a stalled call blocks the
     * caller for at most about 30 seconds.
     */
    private final int timeoutMillis = 30000;

    ElbeVikApiClient(String baseUrl, String login, String password, String secretKey, AppLogger logger) {
        this.baseUrl = baseUrl;
        this.login = login;
        this.password = password;
        this.secretKey = secretKey;
        this.logger = logger;
    }

    /** The key the payment app's callback data is encrypted with. */
    String getSecretKey() {
        return secretKey;
    }

    /** Logs in; the reply carries "Token". */
    Map<String, String> requestToken() throws ElbeVikException {
        try {
            JSONObject body = new JSONObject();
            body.put("Login", login);
            body.put("Password", password);
            // There is no token yet, so post sends no Authorization header.
            return post("/token", null, body);
        } catch (ElbeVikException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as I/O errors, a malformed URL or a reply that is not JSON,
            // become an ElbeVikException that keeps the original as its cause.
            throw new ElbeVikException(e.getLocalizedMessage(), e);
        }
    }

    /** Opens a payment session; the reply carries "PaymentSessionToken". */
    Map<String, String> createPayment(String token, Decimal amount, int maskedId, ElbeVikTransaction.Kind kind)
            throws ElbeVikException {
        try {
            JSONObject body = new JSONObject();
            // Formatted with the pattern "0.00", so the amount goes to the service as a string,
            // not as a JSON number.
            body.put("Amount", amount.format("0.00"));
            body.put("MaskedId", maskedId);
            // The enum constant's name, so the service receives "Sale" or "Refund".
            body.put("Kind", kind.name());
            return post("/payment", token, body);
        } catch (ElbeVikException e) {
            throw e;
        } catch (Exception e) {
            throw new ElbeVikException(e.getLocalizedMessage(), e);
        }
    }

    private Map<String, String> post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // The token is null only on the login call.
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        String request = body.toString();
        // Logged at FINE before the body is sent, so the request appears even when the connection
        // fails afterwards.
        logger.log(Level.FINE, "-> " + baseUrl + path + " " + ElbeVikUtils.maskPassword(request));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // Status 200 to 299 reads the normal stream; any other status reads the error stream,
        // which can be null, hence the check below.
        InputStream in = status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder reply = new StringBuilder();
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped; the JSON parse below does not need them.
                    reply.append(line);
                }
            }
        }
        conn.disconnect();
        logger.log(Level.FINE, "<- [" + status + "]");
        // The error body read above is not used; the message carries only the status, for example
        // "[500]".
        if (status / 100 != 2) {
            throw new ElbeVikException("Serwis odpowiedział błędem [" + status + "]");
        }
        // An empty 2xx body makes this constructor throw, and the public methods turn that into an
        // ElbeVikException.
        JSONObject json = new JSONObject(reply.toString());
        Map<String, String> result = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only top-level keys are copied; numbers and nested objects are stored as their text
            // form.
            result.put(key, json.optString(key));
        }
        return result;
    }
}
