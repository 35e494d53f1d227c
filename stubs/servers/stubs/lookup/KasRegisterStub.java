/*
 * Stand-in for the KAS register of VAT payers (REST, JSON; test use only). It is not the real
 * service: it listens on 127.0.0.1 and answers the one call app.vat.KasConnection makes, from the
 * payers added with addPayer:
 *   GET /api/search/nip/{nip}?date=yyyy-MM-dd
 *       -> {"result":{"subject":{name, nip, statusVat, accountNumbers[]},"requestId"}} for a payer
 *       -> {"result":{"subject":null,"requestId"}} for an unknown 10-digit NIP
 *       -> 400 {"code":"WL-113","message":...} when the NIP is not 10 digits,
 *          400 {"code":"WL-103",...} when the date parameter is missing
 * The app reaches it through the setting ImportKontr/KAS_Url = getUrl().
 */
package stubs.lookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KasRegisterStub implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, JsonObject> payers = new ConcurrentHashMap<>();

    public KasRegisterStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/search/nip/", this::handle);
        server.start();
    }

    /** Base address, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void addPayer(String nip, String name, String statusVat, String... accountNumbers) {
        JsonObject subject = new JsonObject();
        subject.addProperty("name", name);
        subject.addProperty("nip", nip);
        subject.addProperty("statusVat", statusVat);
        JsonArray accounts = new JsonArray();
        for (String account : accountNumbers)
            accounts.add(account);
        subject.add("accountNumbers", accounts);
        payers.put(nip, subject);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String nip = path.substring(path.lastIndexOf('/') + 1);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!nip.matches("\\d{10}")) {
            status = 400;
            answer.addProperty("code", "WL-113");
            answer.addProperty("message", "Pole 'NIP' ma nieprawidłową długość. Wymagane 10 znaków (" + nip.length() + ").");
        } else if (!query.matches("(.*&)?date=\\d{4}-\\d{2}-\\d{2}(&.*)?")) {
            status = 400;
            answer.addProperty("code", "WL-103");
            answer.addProperty("message", "Pole 'data' nie może być puste.");
        } else {
            JsonObject result = new JsonObject();
            JsonObject subject = payers.get(nip);
            result.add("subject", subject == null ? JsonNull.INSTANCE : subject);
            result.addProperty("requestId", "stub-" + System.nanoTime());
            answer.add("result", result);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
