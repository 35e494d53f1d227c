/*
 * Stand-in for the PC-KSeF proxy server (test use only). It is not the real service: it listens
 * on 127.0.0.1 and answers the calls KsefClient/KsefClient2 make, built from what it received:
 *   GET  /api/pcksef/test                 -> code 6005 (connection test)
 *   POST /api/pcksef/validate/invoice     -> 6028 when the request holds Faktura.Fa with P_1/P_2,
 *                                            else 6029 with the missing elements as exceptions
 *   POST /api/pcksef/auth/invoice         -> 6012, a new element reference number for the invoice
 *   POST /api/pcksef/auth/invoice/status  -> 6014 with invoiceStatus code 200, a KSeF number and the
 *                                            acquisition date for a reference number it issued, else 6015
 * Every call must carry the X-Api-Key header (else 6002, HTTP 401). The last request body of each
 * path is kept for the test (getLastRequest). The app reaches it through the
 * database keys KSeFKonfig/Adres and Port set to http://127.0.0.1 and getPort().
 */
package stubs.ksef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KsefProxyStub implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> invoices = new ConcurrentHashMap<>();
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<String> apiKeys = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> lastRequests = new ConcurrentHashMap<>();

    public KsefProxyStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/pcksef/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Paths of the calls received, in order. */
    public List<String> getPaths() {
        return new ArrayList<>(paths);
    }

    /** X-Api-Key values received, in order. */
    public List<String> getApiKeys() {
        return new ArrayList<>(apiKeys);
    }

    /** The invoice JSON (the request's Faktura) stored under its element reference number. */
    public String getInvoice(String elementReferenceNumber) {
        return invoices.get(elementReferenceNumber);
    }

    /** The last request body received on that path (null when none, or when it was empty). */
    public JsonObject getLastRequest(String path) {
        return lastRequests.get(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
        JsonObject reply;
        int http = 200;
        if (apiKey == null || apiKey.isEmpty()) {
            reply = reply(6002, "Nie został podany klucz autoryzacyjny komunikacji");
            http = 401;
        } else {
            apiKeys.add(apiKey);
            JsonObject request = readBody(exchange);
            if (request != null) {
                lastRequests.put(path, request);
            }
            switch (path) {
                case "/api/pcksef/test":
                    reply = reply(6005, "Test połączenia");
                    break;
                case "/api/pcksef/validate/invoice":
                    reply = validate(request);
                    break;
                case "/api/pcksef/auth/invoice":
                    reply = send(request);
                    break;
                case "/api/pcksef/auth/invoice/status":
                    reply = status(request);
                    break;
                default:
                    reply = reply(6003, "Przesłano nieprawidłowe żądanie");
                    http = 400;
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(http, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject validate(JsonObject request) {
        JsonArray missing = new JsonArray();
        JsonObject fa = faOf(request);
        if (fa == null) {
            missing.add(exception("Faktura.Fa"));
        } else {
            for (String element : new String[] {"P_1", "P_2"}) {
                if (!fa.has(element)) {
                    missing.add(exception("Faktura.Fa." + element));
                }
            }
        }
        if (missing.size() == 0) {
            return reply(6028, "Faktura poprawna");
        }
        JsonObject reply = reply(6029, "Niepoprawna faktura");
        reply.getAsJsonObject("content").add("exceptions", missing);
        return reply;
    }

    private JsonObject send(JsonObject request) {
        if (faOf(request) == null) {
            return reply(6013, "Przesłanie faktury zakończone niepowodzeniem");
        }
        String elementReference = "ER-" + (invoices.size() + 1);
        invoices.put(elementReference, request.get("Faktura").toString());
        JsonObject reply = reply(6012, "Przesłanie faktury zakończone powodzeniem");
        reply.getAsJsonObject("content").addProperty("elementReferenceNumber", elementReference);
        reply.getAsJsonObject("content").addProperty("referenceNumber", "SESJA-" + getPort());
        return reply;
    }

    private JsonObject status(JsonObject request) {
        String elementReference = request != null && request.has("elementReferenceNumber")
                ? request.get("elementReferenceNumber").getAsString() : "";
        if (!invoices.containsKey(elementReference)) {
            return reply(6015, "Pobranie statusu faktury zakończyło się niepowodzeniem");
        }
        String ksefNumber = "KSEF-" + elementReference;
        JsonObject status = new JsonObject();
        status.addProperty("code", "200");
        status.addProperty("description", "Faktura przyjęta");
        JsonObject invoiceStatus = new JsonObject();
        invoiceStatus.addProperty("ksefNumber", ksefNumber);
        invoiceStatus.addProperty("acquisitionDate", java.time.OffsetDateTime.now().withNano(0).toString());
        invoiceStatus.add("status", status);
        JsonObject ksefContent = new JsonObject();
        ksefContent.add("invoiceStatus", invoiceStatus);
        JsonObject reply = reply(6014, "Pobrano status faktury");
        reply.getAsJsonObject("content").addProperty("ksefReferenceNumber", ksefNumber);
        reply.getAsJsonObject("content").addProperty("elementReferenceNumber", elementReference);
        reply.getAsJsonObject("content").add("ksefContent", ksefContent);
        return reply;
    }

    private static JsonObject faOf(JsonObject request) {
        if (request == null || !request.has("Faktura") || !request.get("Faktura").isJsonObject()) {
            return null;
        }
        JsonElement fa = request.getAsJsonObject("Faktura").get("Fa");
        return fa != null && fa.isJsonObject() ? fa.getAsJsonObject() : null;
    }

    private static JsonObject exception(String element) {
        JsonObject ex = new JsonObject();
        ex.addProperty("code", "21405");
        ex.addProperty("description", "Brak elementu " + element);
        return ex;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject content = new JsonObject();
        content.addProperty("message", message);
        content.addProperty("details", "");
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add("content", content);
        return reply;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return null;
            }
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        }
    }
}
