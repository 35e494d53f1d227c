/*
 * The accept loop the stand-ins over TCP share (test use only; no device is rebuilt): a
 * server socket on 127.0.0.1 on a free port (getPort(); getAddress() gives it as the "host;port"
 * of a Port setting), whose connections a daemon thread hands one at a time to the stand-in's
 * serve(in, out) until the driver closes them; readFrame reads one frame between STX and ETX, the
 * framing most of the card terminals use.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TcpStandIn implements AutoCloseable {

    private final ServerSocket server;

    protected TcpStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts taking connections: the last step of the stand-in's constructor. */
    protected void start(String name) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    // connection closed by the driver, or the stand-in closed
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Answers one connection until the driver closes it. */
    protected abstract void serve(InputStream in, OutputStream out) throws IOException;

    public int getPort() {
        return server.getLocalPort();
    }

    /** The value of the driver's Port setting that reaches this stand-in. */
    public String getAddress() {
        return "127.0.0.1;" + server.getLocalPort();
    }

    /** The bytes between the next STX and its ETX, or null once the connection ends. */
    protected static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            if ((b = in.read()) < 0) return null;
        } while (b != 0x02);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while ((b = in.read()) != 0x03) {
            if (b < 0) return null;
            data.write(b);
        }
        return data.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
