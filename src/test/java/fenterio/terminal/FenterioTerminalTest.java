package fenterio.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import io.printer.connection.Loggers;

/**
 * The Smartlink terminal's own connections to the driver's listeners (5187: its status 0x2100;
 * 5190: its requests to the POS), as a terminal on 127.0.0.1 makes them: one it drops before
 * sending anything, then the next one with its packet, which the driver then holds (receive).
 */
public class FenterioTerminalTest {

    private static FenterioTerminal terminal(ServerSocket serverSocket5190) {
        return new FenterioTerminal(Loggers.createConsole(), System.getProperty("java.io.tmpdir"), "127.0.0.1", 1000,
                serverSocket5190, false);
    }

    /** The packet the listener has taken from the terminal, waited for up to 5 s. */
    private static Fenterio2Packet received(FenterioTerminal terminal, FenterioTerminal.PortId port) throws Exception {
        Fenterio2Packet packet = null;
        for (int i = 0; i < 50 && packet == null; i++) {
            Thread.sleep(100);
            packet = terminal.receive(port);
        }
        assertNotNull(packet);
        return packet;
    }

    @Test
    public void listener5187TakesTheNextConnectionAfterTheTerminalDropsOne() throws Exception {
        FenterioTerminal terminal = terminal(null);
        try {
            terminal.connect3(FenterioTerminal.PortId.PORT_5187);
            new Socket("127.0.0.1", 5187).close();
            try (Socket socket = new Socket("127.0.0.1", 5187)) {
                socket.getOutputStream().write(Fenterio2Packet.buildPacket("2100"));
                assertEquals(0x2100, received(terminal, FenterioTerminal.PortId.PORT_5187).getStatus());
            }
        } finally {
            terminal.closePort(FenterioTerminal.PortId.PORT_ALL);
        }
    }

    @Test
    public void listener5190TakesTheNextConnectionAfterTheTerminalDropsOne() throws Exception {
        try (ServerSocket serverSocket5190 = new ServerSocket(0)) {
            FenterioTerminal terminal = terminal(serverSocket5190);
            try {
                terminal.connect3(FenterioTerminal.PortId.PORT_5190);
                new Socket("127.0.0.1", serverSocket5190.getLocalPort()).close();
                try (Socket socket = new Socket("127.0.0.1", serverSocket5190.getLocalPort())) {
                    socket.getOutputStream().write(Fenterio2Packet.buildPacket("0200"));
                    assertEquals(512, received(terminal, FenterioTerminal.PortId.PORT_5190).getStatus());
                }
            } finally {
                terminal.closePort(FenterioTerminal.PortId.PORT_ALL);
            }
        }
    }
}
