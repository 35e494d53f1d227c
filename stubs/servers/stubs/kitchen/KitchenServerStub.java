/*
 * Stand-in for the ZenleLin kitchen server's HTTP side (test use only). It is not the real
 * server: it listens on 127.0.0.1 and takes the orders that app.zenlelin.KitchenApiClient POSTs
 * as JSON to /kitchen/post, keeping each body and answering 200 with {"status":"OK"}.
 * The app reaches it through the setting KitchenServer_<n>_IpAddress = 127.0.0.1 (the app uses
 * port 8001: start it with that port; tests pass 0 for a free one and use getPort()).
 */
package stubs.kitchen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KitchenServerStub implements AutoCloseable {

    private final HttpServer http;
    private final List<String> orders = new CopyOnWriteArrayList<>();

    public KitchenServerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/kitchen/post", exchange -> {
            byte[] answer;
            int code;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    orders.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                code = 200;
                answer = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 405;
                answer = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The JSON bodies of the orders received so far. */
    public List<String> getOrders() {
        return orders;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
