/*
 * Stand-in for the Hoppay payment service's REST interface (test use only). It listens on
 * 127.0.0.1 on a free port (address(), for the Hoppay_Address setting / HoppayApiClient's baseUrl) and
 * answers the POST calls app.cardpayment.HoppayApiClient makes, from what it received:
 * /json/payment/token/get issues a token; the other calls need "Authorization: Bearer <token>"
 * (else 401 with exception code 0x300017). A requested payment is PENDING, its status turns
 * COMPLETED (or REJECTED after refuseNext()), markAsFullyCompleted makes it FULLY_COMPLETED,
 * cancel CANCELLED; refunds are kept per payment; /json/payments/getAll answers all payments as a
 * bare array. Errors: {"exception":{"code":..,"message":..}}.
 */
package stubs.hoppay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HoppayStub implements AutoCloseable {

    private static final int TOKEN_ERROR = 0x300017;

    private final HttpServer server;
    private final Map<Integer, JSONObject> payments = new LinkedHashMap<>();
    private String token;
    private String pairedNip;
    private int nextId = 1;
    private boolean refuseNext;

    public HoppayStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/json/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next requested payment ends REJECTED. */
    public synchronized void refuseNext() {
        refuseNext = true;
    }

    /** The tax id the last pairing (token request) gave. */
    public synchronized String pairedNip() {
        return pairedNip;
    }

    public synchronized JSONObject payment(int id) {
        return payments.get(id);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            JSONObject in = new JSONObject(read(ex.getRequestBody()));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/json/payment/token/get")) {
                token = "tok-" + in.getString("deviceUniqueId") + "-" + in.getString("nip");
                pairedNip = in.getString("nip");
                out = new JSONObject().put("value", token);
            } else if (token == null || !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                out = error(TOKEN_ERROR, "Nieprawidłowy token");
            } else if (path.equals("/json/payment/request")) {
                JSONObject p = new JSONObject();
                p.put("paymentId", nextId++);
                p.put("documentId", in.getString("documentId"));
                p.put("paymentAmount", in.getInt("paymentAmount"));
                p.put("method", in.getString("method"));
                p.put("currency", in.getString("currency"));
                p.put("status", "PENDING");
                p.put("createdDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                p.put("refused", refuseNext);
                p.put("refunds", new JSONArray());
                refuseNext = false;
                payments.put(p.getInt("paymentId"), p);
                out = p;
            } else if (path.equals("/json/payments/getAll")) {
                JSONArray all = new JSONArray();
                for (JSONObject p : payments.values()) all.put(p);
                out = all; // the day's payments: a bare array, as TerminalTransaction's day report reads it
            } else {
                JSONObject p = payments.get(in.optInt("paymentId", -1));
                if (p == null) {
                    code = 404;
                    out = error(404, "Nie znaleziono płatności");
                } else {
                    out = p;
                    switch (path) {
                        case "/json/payment/status":
                            if (p.getString("status").equals("PENDING"))
                                p.put("status", p.getBoolean("refused") ? "REJECTED" : "COMPLETED");
                            break;
                        case "/json/payment/markAsFullyCompleted":
                            p.put("status", "FULLY_COMPLETED");
                            p.put("paymentConfirmationPrintContent",
                                    new JSONArray().put("Hoppay " + p.getString("method"))
                                            .put("Kwota: " + p.getInt("paymentAmount")));
                            break;
                        case "/json/payment/cancel":
                            p.put("status", "CANCELLED");
                            break;
                        case "/json/payment/refund":
                            JSONObject r = new JSONObject();
                            r.put("refundId", p.getJSONArray("refunds").length() + 1);
                            r.put("value", in.getInt("refundAmount"));
                            r.put("status", "COMPLETED");
                            p.getJSONArray("refunds").put(r);
                            out = new JSONObject(p.toString()).put("refundId", r.getInt("refundId"));
                            break;
                        case "/json/payment/refund/cancel":
                            JSONArray refunds = p.getJSONArray("refunds");
                            if (refunds.length() > 0)
                                refunds.getJSONObject(refunds.length() - 1).put("status", "CANCELLED");
                            break;
                        default:
                            code = 404;
                            out = error(404, "Nieznane wywołanie " + path);
                    }
                }
            }
        } catch (JSONException e) {
            code = 400;
            out = error(400, "Błędne żądanie: " + e.getMessage());
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("exception", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        String s = buf.toString("UTF-8");
        return s.isEmpty() ? "{}" : s;
    }
}
