/*
 * Checks that a reader from BarcodeReaderFactory.createPortReader with protocol "Standard"
 * connects to a local TCP socket that plays the scanner. A code the socket sends, ended by CR,
 * must reach the registered BarcodeListener, and must be offered again when the listener returns
 * false. An unknown protocol must be refused when the reader is created.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import comm.CommFactory;
import comm.CommPort;
import io.printer.connection.Loggers;

/**
 * A "Standard" serial scanner, built by BarcodeReaderFactory from its port settings, reached over
 * the TCP port ("host;port") the way a scanner behind a serial-to-network box is: the code the
 * scanner sends, ended by CR, reaches the listener.
 */
public class SerialBarcodeReaderTest {

    private ServerSocket scanner;
    private BarcodeReader reader;

    @Before
    public void setUp() throws Exception {
        scanner = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        scanner.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        // reader stays null when creation throws, as it does in the protocol test.
        if (reader != null) reader.disconnect();
        scanner.close();
    }

    private SerialReaderConfig settings(final String protocol) {
        final CommPort port = CommFactory.createClient();
        final String portName = "Port:127.0.0.1;" + scanner.getLocalPort();
        return new SerialReaderConfig() {
            public byte[] getIdleBytes() { return new byte[0]; }
            public byte[] getInitBytes() { return new byte[0]; }
            public String getPortName() { return portName; }
            public byte[] getListeningBytes() { return new byte[0]; }
            public int getPollDelay() { return 100; }
            public boolean isRtsEnabled() { return false; }
            public CommPort getPort() { return port; }
            public String getProtocol() { return protocol; }
        };
    }

    @Test
    public void scannedCodeReachesTheListener() throws Exception {
        reader = BarcodeReaderFactory.createPortReader(new SerialReaderConfig[] { settings("Standard") }, Loggers.createConsole());
        final BlockingQueue<String> codes = new ArrayBlockingQueue<>(4);
        reader.addListener(new BarcodeListener() {
            @Override
            public boolean accept(String code) {
                codes.add(code);
                return true;
            }
        });
        reader.connect();

        // accept returns once reader.connect has opened its connection. The CR ends the code and
        // does not appear in the delivered string.
        try (Socket peer = scanner.accept()) {
            OutputStream out = peer.getOutputStream();
            out.write("5901234123457\r".getBytes("US-ASCII"));
            out.flush();
            // poll returns null after 5 seconds without a code, so a lost code fails the assertion
            // instead of blocking the test.
            assertEquals("5901234123457", codes.poll(5, TimeUnit.SECONDS));
        }
    }

    /** A code the listener turns down (busy screen) is offered again until it takes it. */
    @Test
    public void rejectedCodeIsOfferedAgain() throws Exception {
        reader = BarcodeReaderFactory.createPortReader(new SerialReaderConfig[] { settings("Standard") }, Loggers.createConsole());
        final BlockingQueue<String> codes = new ArrayBlockingQueue<>(4);
        reader.addListener(new BarcodeListener() {
            // The listener refuses its first offer and accepts every later one. It records each
            // offer, so a resent code appears in the queue twice.
            private boolean busy = true;

            @Override
            public boolean accept(String code) {
                codes.add(code);
                boolean taken = !busy;
                busy = false;
                return taken;
            }
        });
        reader.connect();

        try (Socket peer = scanner.accept()) {
            OutputStream out = peer.getOutputStream();
            out.write("5901234123457\r".getBytes("US-ASCII"));
            out.flush();
            assertEquals("5901234123457", codes.poll(5, TimeUnit.SECONDS));
            assertEquals("5901234123457", codes.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test(expected = ReaderException.class)
    public void unknownProtocolIsRefused() throws Exception {
        // The reader is never assigned here, because the exception is expected from
        // createPortReader itself, before any connection is made.
        BarcodeReaderFactory.createPortReader(new SerialReaderConfig[] { settings("Wiegand") }, Loggers.createConsole());
    }
}
