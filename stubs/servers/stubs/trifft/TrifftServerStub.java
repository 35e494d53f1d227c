/*
 * Stand-in for the Trifft loyalty REST service (test use only). It is not the real service: it
 * listens on 127.0.0.1 and answers the JSON calls of app.trifft.service.TrifftApiClient from a
 * small in-memory table, checking the "Authorization: Bearer <token>" header (401 otherwise).
 *   GET  venue/<id>          - the venue's name and address (the settings' connection test)
 *   GET  card/<no>/member    - the member of a known card with its points (404 otherwise)
 *   GET  card/<no>/coupons   - the card's active coupons (an empty list for an unknown card)
 *   POST transaction         - keeps the posted order and answers success
 * The app reaches it through the setting LoyaltyService/Trifft/ApiAddress: getAddress().
 */
package stubs.trifft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrifftServerStub implements AutoCloseable {

    private final HttpServer http;
    private final String token;
    private final String venueId;
    private final Map<String, Integer> members = new ConcurrentHashMap<>();
    private final List<String> transactions = new CopyOnWriteArrayList<>();

    public TrifftServerStub(String token, String venueId) throws IOException {
        this.token = token;
        this.venueId = venueId;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The value for the LoyaltyService/Trifft/ApiAddress setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public TrifftServerStub addMember(String card, int points) {
        members.put(card, points);
        return this;
    }

    /** The JSON bodies of the transactions posted so far. */
    public List<String> getTransactions() {
        return transactions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] parts = path.split("/");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"status\":401,\"success\":false,\"error\":{\"message\":\"Unauthorized\"}}");
        } else if ("GET".equals(exchange.getRequestMethod()) && parts.length == 2 && parts[0].equals("venue")) {
            if (!parts[1].equals(venueId)) {
                send(exchange, 404, "{\"status\":404,\"success\":false}");
            } else {
                send(exchange, 200, "{\"status\":200,\"success\":true,\"data\":{\"venue\":{\"id\":\"" + venueId
                        + "\",\"name\":\"Sklep testowy\",\"enabled\":true},\"address\":{\"street\":\"Polna 1\","
                        + "\"city\":\"Warszawa\",\"zip\":\"00-001\",\"country\":\"PL\"}}}");
            }
        } else if ("GET".equals(exchange.getRequestMethod()) && parts.length == 3 && parts[0].equals("card")
                && parts[2].equals("member")) {
            Integer points = members.get(parts[1]);
            if (points == null) {
                send(exchange, 404, "{\"status\":404,\"success\":false}");
            } else {
                send(exchange, 200, "{\"status\":200,\"success\":true,\"data\":{\"member\":{\"id\":\"m-" + parts[1]
                        + "\",\"support_id\":\"" + parts[1] + "\",\"display_name\":\"Klient " + parts[1]
                        + "\",\"points\":" + points + ",\"is_verified\":true,\"is_active\":true}}}");
            }
        } else if ("GET".equals(exchange.getRequestMethod()) && parts.length == 3 && parts[0].equals("card")
                && parts[2].equals("coupons")) {
            send(exchange, 200, "{\"status\":200,\"success\":true,\"data\":{\"items\":[]}}");
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("transaction")) {
            transactions.add(body);
            send(exchange, 200, "{\"status\":200,\"success\":true}");
        } else {
            send(exchange, 404, "{\"status\":404,\"success\":false}");
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
