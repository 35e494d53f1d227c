/*
 * Drives the TCP CommPort from CommFactory.createClient against a loopback ServerSocket that plays
 * the device. Each test opens the port, either with open2 and a "host;port" string or with
 * openByConfig, and then accepts the peer connection. Bytes written through the port are read from
 * the peer, and bytes written by the peer are read through the port. Other tests check the read
 * timeout and the refusal of an address that has no port.
 */
package comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The TCP transport every printer driver talks through when its Port setting is "host;port".
 */
public class TcpClientPortTest {

    private ServerSocket device;
    private CommPort port;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, the backlog of 1 is enough for one client, and the 5 s accept
        // timeout keeps a failed connect from hanging the test.
        device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        device.setSoTimeout(5000);
        port = CommFactory.createClient();
    }

    @After
    public void tearDown() throws Exception {
        // The client port is closed before the listening socket.
        port.close();
        device.close();
    }

    @Test
    public void framesGoToTheDeviceAndItsReplyIsRead() throws Exception {
        port.open2("127.0.0.1;" + device.getLocalPort(), CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8,
                CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
        try (Socket peer = device.accept()) {
            port.write(new byte[] { 0x1b, 'P', '0', '#', 'v', 0x1b, '\\' }, true);
            InputStream in = peer.getInputStream();
            byte[] got = new byte[7];
            int n = 0;
            // A socket read may return fewer bytes than asked for, so the loop runs until all 7
            // have arrived.
            while (n < got.length) {
                n += in.read(got, n, got.length - n);
            }
            assertArrayEquals(new byte[] { 0x1b, 'P', '0', '#', 'v', 0x1b, '\\' }, got);

            OutputStream out = peer.getOutputStream();
            out.write(new byte[] { 0x11, 0x06 });
            out.flush();
            assertEquals(0x11, port.get());
            assertEquals(0x06, port.get());
            // Each get reads one byte, so the last read counted 1.
            assertEquals(1, port.getLastReadCount());
        }
    }

    @Test
    public void aConfigLineNamesTheSameHostAndPort() throws Exception {
        // A Port setting with ':' goes to openByConfig; its first item is the address.
        port.openByConfig("Port:127.0.0.1;" + device.getLocalPort() + "|Speed:BR__9600");
        try (Socket peer = device.accept()) {
            assertTrue(port.isActive());
            port.writeString("#s", true);
            byte[] got = new byte[2];
            int n = 0;
            while (n < got.length) {
                n += peer.getInputStream().read(got, n, got.length - n);
            }
            // writeString sends the two characters as single ASCII bytes.
            assertEquals("#s", new String(got, "US-ASCII"));
        }
    }

    @Test
    public void silenceEndsTheReadWithNothingCounted() throws Exception {
        port.open2("127.0.0.1;" + device.getLocalPort(), CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8,
                CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
        try (Socket peer = device.accept()) {
            // The peer sends nothing, so get ends on the timeout; the count is then 0 and read(4)
            // returns an empty array.
            port.setTimeout(100);
            port.get();
            assertEquals(0, port.getLastReadCount());
            assertEquals(0, port.read(4).length);
        }
    }

    @Test
    public void anAddressWithoutPortIsRefused() {
        try {
            port.open2("127.0.0.1", CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8,
                    CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
            fail("expected CommException");
        } catch (CommException expected) {
            assertTrue(expected.getMessage().contains("host;port"));
        }
        assertEquals(false, port.isActive());
    }
}
