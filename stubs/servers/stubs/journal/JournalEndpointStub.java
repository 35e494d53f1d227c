/*
 * Stand-in for the receiver of the electronic receipt journal (test use only). It is not a real
 * journal server: it listens on 127.0.0.1 and keeps what the app's journal dispatchers send.
 *   tcp()  - a TCP socket that takes newline-ended lines (TcpReceiptDispatcher, "TCPIP")
 *   http() - an HTTP endpoint that takes POSTed bodies and answers 200 (HttpJournal/HttpReceiptDispatcher)
 * The app reaches it through the "Monitoring/HttpHost" setting: "127.0.0.1:" + getPort() for TCP,
 * getUrl() for HTTP.
 */
package stubs.journal;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JournalEndpointStub implements AutoCloseable {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private ServerSocket socket;
    private HttpServer http;

    private JournalEndpointStub() {
    }

    public static JournalEndpointStub tcp() throws IOException {
        JournalEndpointStub stub = new JournalEndpointStub();
        stub.socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(stub::acceptLoop, "journal-tcp-stub");
        t.setDaemon(true);
        t.start();
        return stub;
    }

    public static JournalEndpointStub http() throws IOException {
        JournalEndpointStub stub = new JournalEndpointStub();
        stub.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                stub.received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("OK".getBytes(StandardCharsets.US_ASCII));
            }
        });
        stub.http.start();
        return stub;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(line);
                }
            } catch (IOException e) {
                // closed or the client went away: wait for the next connection
            }
        }
    }

    public int getPort() {
        return socket != null ? socket.getLocalPort() : http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/journal";
    }

    /** The next line (TCP) or body (HTTP) received, or null after the timeout. */
    public String next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }
}
