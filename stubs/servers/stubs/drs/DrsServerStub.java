/*
 * Stand-in for the DRS (deposit-return) API server (test use only). It is not the real service: it
 * listens on 127.0.0.1 and answers the calls app.storage.DrsApiClient makes, from what it holds:
 *   POST  /drs/v2/auth/registration -> plain JSON {token, crypto_key, mcuid} when location_id and pin
 *                                      match the ones it was made with, else 401
 *   every other call must carry "Authorization: Bearer <token>" (else 401) and an AES body (the
 *   app's scheme: AES/CBC/PKCS5Padding, zero IV, key = crypto_key, Base64); answers are encrypted so:
 *   PATCH /drs/v2/auth/confirm      -> {"status":"confirmed"} (mcuid must be the one it issued)
 *   POST  /drs/v2/pos/diagnostics   -> {}
 *   GET   /drs/v2/configuration     -> {"name":..., "deactivate":false, "groups":[], "fractions":[]}
 *   GET   /drs/v2/coupon/list?size=N -> {"coupons":[N new coupon ids]}
 *   GET   /drs/v2/coupon/value?coupon_id=X -> {"coupon_id":X,"value":V} for a coupon it issued, else 404
 *   POST  /drs/v2/coupon/issue      -> records {coupon_id, value}; answers {"coupon_id", "value"}
 *   GET   /drs/v2/ean/list          -> {"eans":[], "total_pages":0}
 *   POST  /drs/v2/coupon/confirm    -> keeps each entry of confirm_data (getConfirmation) and answers
 *                                      them back; a coupon it never issued gets a message_code
 * setBlocked(true) answers every authorised call with 423 (the server's "DRS blocked").
 * The app reaches it through the DRS "Host" setting (DrsCompService) = getUrl().
 */
package stubs.drs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every path under /drs/v2/ from one handler, on a loopback port the system picks.
 * Registration hands out the token, key and mcuid held in fields. Every later call is checked
 * first against that token and then against the blocked flag, its body is decrypted, and its
 * answer is encrypted with that key. Coupon values live only in the in-memory map, which is filled
 * by addCoupon, by coupon/list (with value 0) and by coupon/issue, so they vanish with the
 * instance. Any exception while handling a call becomes a 500 whose unencrypted body names only
 * the exception class.
 */
public class DrsServerStub implements AutoCloseable {

    private final HttpServer server;
    private final String locationId;
    private final String pin;
    private final String token = "stub-token-" + System.nanoTime();
    private final String cryptoKey = "K7x2Lm9Qp4Rt8Vw1";
    private final String mcuid = "MCU-0001";
    private final Map<String, Integer> coupons = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> confirmations = new ConcurrentHashMap<>();
    private final AtomicInteger nextCoupon = new AtomicInteger(1);
    private volatile boolean blocked;
    private volatile boolean confirmed;

    public DrsServerStub(String locationId, String pin) throws IOException {
        this.locationId = locationId;
        this.pin = pin;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drs/v2/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /** A coupon of that value (in grosze) as if issued by another till. */
    public DrsServerStub addCoupon(String couponId, int value) {
        coupons.put(couponId, value);
        return this;
    }

    /** The confirm_data entry the till confirmed the coupon with (coupon_value, receipt_id, cashier, payment_type), or null. */
    public JsonObject getConfirmation(String couponId) {
        return confirmations.get(couponId);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (path.equals("/drs/v2/auth/registration")) {
                JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                if (!locationId.equals(req.get("location_id").getAsString()) || !pin.equals(req.get("pin").getAsString())) {
                    send(ex, 401, "{\"message\":\"Niepoprawny PIN\"}");
                    return;
                }
                JsonObject r = new JsonObject();
                r.addProperty("token", token);
                r.addProperty("crypto_key", cryptoKey);
                r.addProperty("mcuid", mcuid);
                send(ex, 201, r.toString());
                return;
            }
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"message\":\"Brak autoryzacji\"}");
                return;
            }
            if (blocked) {
                send(ex, 423, encrypt("{\"message\":\"DRS zablokowany\"}"));
                return;
            }
            JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(decrypt(body)).getAsJsonObject();
            JsonObject r = new JsonObject();
            switch (path) {
                case "/drs/v2/auth/confirm":
                    if (!mcuid.equals(req.get("mcuid").getAsString())) {
                        send(ex, 400, encrypt("{\"message\":\"Nieznany mcuid\"}"));
                        return;
                    }
                    confirmed = true;
                    r.addProperty("status", "confirmed");
                    break;
                case "/drs/v2/pos/diagnostics":
                    break;
                case "/drs/v2/configuration":
                    r.addProperty("name", "Sklep testowy");
                    r.addProperty("deactivate", false);
                    r.add("groups", new JsonArray());
                    r.add("fractions", new JsonArray());
                    break;
                case "/drs/v2/coupon/list": {
                    int size = Integer.parseInt(param(query, "size"));
                    JsonArray ids = new JsonArray();
                    for (int i = 0; i < size; i++) {
                        String id = String.format("KUP%06d", nextCoupon.getAndIncrement());
                        coupons.putIfAbsent(id, 0);
                        ids.add(id);
                    }
                    r.add("coupons", ids);
                    break;
                }
                case "/drs/v2/coupon/issue": {
                    String id = req.get("coupon_id").getAsString();
                    coupons.put(id, req.get("value").getAsInt());
                    r.addProperty("coupon_id", id);
                    r.addProperty("value", req.get("value").getAsInt());
                    break;
                }
                case "/drs/v2/coupon/value": {
                    String id = param(query, "coupon_id");
                    Integer value = coupons.get(id);
                    if (value == null) {
                        send(ex, 404, encrypt("{\"message\":\"Nieznany kupon\"}"));
                        return;
                    }
                    r.addProperty("coupon_id", id);
                    r.addProperty("value", value);
                    break;
                }
                case "/drs/v2/coupon/confirm": {
                    JsonArray answers = new JsonArray();
                    for (com.google.gson.JsonElement e : req.getAsJsonArray("confirm_data")) {
                        JsonObject entry = e.getAsJsonObject();
                        String id = entry.get("coupon_id").getAsString();
                        JsonObject answer = new JsonObject();
                        answer.addProperty("coupon_id", id);
                        if (coupons.containsKey(id)) {
                            confirmations.put(id, entry);
                            answer.addProperty("coupon_value", coupons.get(id));
                        } else {
                            answer.addProperty("message_code", "404");
                            answer.addProperty("message", "Nieznany kupon");
                        }
                        answers.add(answer);
                    }
                    r.add("confirm_data", answers);
                    break;
                }
                case "/drs/v2/ean/list":
                    r.add("eans", new JsonArray());
                    r.addProperty("total_pages", 0);
                    break;
                default:
                    send(ex, 404, encrypt("{\"message\":\"Nieznana operacja\"}"));
                    return;
            }
            send(ex, 200, encrypt(r.toString()));
        } catch (Exception e) {
            send(ex, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(cryptoKey.getBytes(StandardCharsets.ISO_8859_1), "AES"), new IvParameterSpec(new byte[16]));
        return c;
    }

    private String encrypt(String text) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
