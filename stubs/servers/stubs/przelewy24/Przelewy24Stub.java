/*
 * Stand-in for the Przelewy24 payment service REST API (test use only): an HTTP server on 127.0.0.1
 * (a free port, address()) answering the calls payment.przelewy24.Przelewy24Client makes, from what
 * it received. POST /api/v1/transaction/register -> {"data":{"token":"TOKEN-<sessionId>"}} and keeps
 * the session's amount; POST /api/v1/paymentMethod/blik/chargeByCode -> {"data":{"orderId":n}} for a
 * known token, or 400 {"error":"..."} for the code set with refuseCode or an unknown token;
 * PUT /api/v1/transaction/verify -> {"data":{"status":"success"}} when sessionId, orderId and amount
 * match a charged session, else 400 {"error":"..."}.
 */
package stubs.przelewy24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each endpoint has its own context, and handle checks the HTTP method, parses the body as JSON
 * and puts what register, charge or verify returns under "data"; any exception, including a
 * missing JSON field, becomes a 400 with its message under "error". The three handlers are
 * synchronized on the stub and share the token, amount and order maps, so a session must be
 * registered, then charged, then verified, in that order. A second charge of the same session
 * replaces its order id.
 */
public class Przelewy24Stub implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> tokenToSession = new HashMap<>();
    private final Map<String, Long> sessionAmount = new HashMap<>();
    private final Map<String, Long> sessionOrder = new HashMap<>();
    private final java.util.List<String> verified = new java.util.ArrayList<>();
    private volatile String refusedCode = "";
    private long nextOrderId = 1000;

    public Przelewy24Stub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/v1/transaction/register", ex -> handle(ex, "POST", this::register));
        server.createContext("/api/v1/paymentMethod/blik/chargeByCode", ex -> handle(ex, "POST", this::charge));
        server.createContext("/api/v1/transaction/verify", ex -> handle(ex, "PUT", this::verify));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each verified payment: "sessionId amount currency orderId". */
    public synchronized java.util.List<String> verified() {
        return new java.util.ArrayList<>(verified);
    }

    public void refuseCode(String blikCode) {
        refusedCode = blikCode;
    }

    private interface Call {
        JSONObject answer(JSONObject request) throws Exception;
    }

    private void handle(HttpExchange ex, String method, Call call) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            if (!method.equals(ex.getRequestMethod())) {
                throw new IllegalArgumentException("method " + ex.getRequestMethod());
            }
            answer = new JSONObject().put("data", call.answer(new JSONObject(read(ex.getRequestBody()))));
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
            try {
                answer.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private synchronized JSONObject register(JSONObject req) throws Exception {
        String session = req.getString("sessionId");
        String token = "TOKEN-" + session;
        tokenToSession.put(token, session);
        sessionAmount.put(session, req.getLong("amount"));
        return new JSONObject().put("token", token);
    }

    private synchronized JSONObject charge(JSONObject req) throws Exception {
        String session = tokenToSession.get(req.getString("token"));
        if (session == null) {
            throw new IllegalArgumentException("Unknown token");
        }
        if (req.getString("blikCode").equals(refusedCode)) {
            throw new IllegalArgumentException("Incorrect blikCode");
        }
        long orderId = nextOrderId++;
        sessionOrder.put(session, orderId);
        return new JSONObject().put("orderId", orderId);
    }

    private synchronized JSONObject verify(JSONObject req) throws Exception {
        String session = req.getString("sessionId");
        Long order = sessionOrder.get(session);
        if (order == null || order != req.getLong("orderId")
                || sessionAmount.get(session) != req.getLong("amount")) {
            throw new IllegalArgumentException("Transaction not found");
        }
        verified.add(session + " " + req.getLong("amount") + " " + req.getString("currency") + " " + order);
        return new JSONObject().put("status", "success");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
