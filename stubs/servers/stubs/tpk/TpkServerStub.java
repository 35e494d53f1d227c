/*
 * Stand-in for the receipt-export REST API under /apd/v1 (test use only). It is not the real
 * service: it listens on 127.0.0.1 and answers the calls of pl.com.galnolix.receiptexport.TpkApiClient.
 *   POST  /apd/v1/auth/registration    - plain JSON credentials in; hands out a token, an AES key (hex) and an MCUID
 *   PATCH /apd/v1/auth/confirm         - the shop's data (encrypted)
 *   POST  /apd/v1/receipts/send_receipt - keeps the receipts it decrypts and answers {"success":true} (encrypted)
 * Every call after the registration must carry "Authorization: Bearer <token>" (401 otherwise); its body
 * is AES/CBC (zero IV, PKCS5) in Base64 with the key handed out, as the client sends it.
 * The app reaches it through the setting TPK/Api: getAddress().
 */
package stubs.tpk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TpkServerStub implements AutoCloseable {

    private static final String TOKEN = "tpk-token-1";
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    private final HttpServer http;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> receipts = new CopyOnWriteArrayList<>();

    public TpkServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The value for the TPK/Api setting (the client appends /apd/v1/...). */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** "METHOD path" of each call so far. */
    public List<String> getRequests() {
        return requests;
    }

    /** The decrypted bodies of the receipt packages sent so far. */
    public List<String> getReceipts() {
        return receipts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (path.equals("/apd/v1/auth/registration")) {
                send(exchange, 200, "{\"token\":\"" + TOKEN + "\",\"crypto_key\":\"" + KEY + "\",\"mcuid\":\"MCU1\"}");
            } else if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "");
            } else if (path.equals("/apd/v1/auth/confirm")) {
                send(exchange, 200, aes(Cipher.ENCRYPT_MODE, "{\"fullName\":\"Sklep testowy\",\"shortName\":\"Sklep\","
                        + "\"address\":{\"street\":\"Polna\",\"building\":\"1\",\"local\":\"\",\"city\":\"Warszawa\","
                        + "\"postalCode\":\"00-001\",\"postOffice\":\"Warszawa\"}}"));
            } else if (path.equals("/apd/v1/receipts/send_receipt") && method.equals("POST")) {
                receipts.add(aes(Cipher.DECRYPT_MODE, body));
                send(exchange, 200, aes(Cipher.ENCRYPT_MODE, "{\"success\":true}"));
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 400, "");
        }
    }

    private static String aes(int mode, String text) throws Exception {
        byte[] key = new byte[KEY.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
