/*
 * Stand-in for the SOLVORIA company data service (REST over HTTPS, JSON; test use only). It is not
 * the real service: it listens on 127.0.0.1 with a self-signed certificate for 127.0.0.1 (made with
 * the JDK's keytool when it starts) and answers the call solvoria.SolvoriaClient makes:
 *   GET /v3/firma?nip=X with "Authorization: Bearer <token>"
 *       -> 200 {"firma":[{nazwa, status, wlasciciel{imie,nazwisko,nip,regon}, adresDzialalnosci{...}}]}
 *          for a company added with addCompany
 *       -> 204 (no body) for an unknown NIP, 401 {"message"} for another token
 * The client checks the certificate, so a test trusts it through getTrustingSocketFactory().
 * The app reaches it through the setting ImportKontr/SOLVORIA_Url = getUrl().
 */
package stubs.lookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SolvoriaStub implements AutoCloseable {

    private static final char[] PASSWORD = "stubpass".toCharArray();

    private final HttpsServer server;
    private final String token;
    private final KeyStore keyStore;
    private final Map<String, JsonObject> companies = new ConcurrentHashMap<>();

    public SolvoriaStub(String token) throws Exception {
        this.token = token;
        keyStore = makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/v3/", this::handle);
        server.start();
    }

    /** Base address, ending in "/". */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A socket factory that trusts this stand-in's certificate (for HttpsURLConnection's default). */
    public SSLSocketFactory getTrustingSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** A sole trader's business: owner, status ("AKTYWNY"...) and business address. */
    public void addCompany(String nip, String regon, String name, String status, String firstName, String lastName,
                           String city, String postalCode, String street, String building, String flat) {
        JsonObject owner = new JsonObject();
        owner.addProperty("imie", firstName);
        owner.addProperty("nazwisko", lastName);
        owner.addProperty("nip", nip);
        owner.addProperty("regon", regon);
        JsonObject address = new JsonObject();
        address.addProperty("miasto", city);
        address.addProperty("kod", postalCode);
        address.addProperty("ulica", street);
        address.addProperty("budynek", building);
        address.addProperty("lokal", flat);
        address.addProperty("kraj", "PL");
        JsonObject company = new JsonObject();
        company.addProperty("nazwa", name);
        company.addProperty("status", status);
        company.add("wlasciciel", owner);
        company.add("adresDzialalnosci", address);
        companies.put(nip, company);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String nip = query.startsWith("nip=") ? query.substring(4) : "";
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Brak autoryzacji");
            send(ex, 401, error.toString());
        } else if (!ex.getRequestURI().getPath().equals("/v3/firma") || !companies.containsKey(nip)) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            JsonArray list = new JsonArray();
            list.add(companies.get(nip));
            JsonObject answer = new JsonObject();
            answer.add("firma", list);
            send(ex, 200, answer.toString());
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A key pair with a self-signed certificate for 127.0.0.1, made by the running JDK's keytool. */
    private static KeyStore makeKeyStore() throws Exception {
        File file = File.createTempFile("solvoria-stub", ".p12");
        file.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        } finally {
            file.delete();
        }
        return ks;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
