package pos.fenterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import fiscal.text.StringUtils;
import stubs.terminals.FenterioTerminalStandIn;

/**
 * The old Fenterio terminal ticked in the card-payment settings (CPFenterioService; its RS232 port
 * setting names a TCP port on 127.0.0.1) is made by the start; a card sale from the payment
 * dialog's call starts the payment (0x9000 with the amount), confirms the terminal's status and
 * ends accepted on the terminal's TERMINATE. Over TCP/IP (ELV_TypeConnection set), a terminal
 * that closes the connection before it answers ends the sale as a failed read, not accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class FenterioTerminalTest {

    @Test
    public void startMakesTheTerminalAndACardSaleIsAccepted() throws Exception {
        try (FenterioTerminalStandIn standIn = new FenterioTerminalStandIn()) {
            PaymentDevice terminal = FrobTerminalTest.startWith("CPFenterioService", "Fenterio",
                    s -> s.putString("ELV_RS232ConnectString", "TCPIP:127.0.0.1;" + standIn.getPort()));
            TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
            terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);

            String start = StringUtils.toHex(standIn.frames().get(0));
            assertTrue(start, start.replace(" ", "").toUpperCase().contains("9F0206000000002500"));
            assertEquals(2, standIn.frames().size());
            assertTrue(sale.getAuthCode(), sale.isDcc());
        }
    }

    @Test
    public void tcpTerminalClosingBeforeItsReplyFailsTheSale() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread closer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    in.readUnsignedByte(); // 0xF4
                    in.readFully(new byte[in.readUnsignedShort()]);
                } catch (Exception e) {
                    // the test's assertions show what the driver did
                }
            });
            closer.start();
            PaymentDevice terminal = FrobTerminalTest.startWith("CPFenterioService", "Fenterio",
                    s -> s.putString("ELV_TypeConnection", "TCPIP"));
            // the host setting is empty (the loopback address); the port is the stand-in's
            Field port = FenterioTerminal.class.getDeclaredField("port");
            port.setAccessible(true);
            port.setInt(terminal, server.getLocalPort());
            TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
            terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);
            closer.join(5000);

            assertFalse(sale.isDcc());
            assertEquals("Błąd podczas odczytu danych z portu TCP", sale.getAuthCode());
        }
    }
}
