/*
 * Drives a card payment terminal over several TCP ports: client connections on 5188 and 5191 (TLS
 * when secure is set) and a plain one on 5189, plus two listener threads that accept connections
 * from the terminal, one on local port 5187 and one on an injected server socket used for the 5190
 * channel. Callers open ports with connect3, send commands such as sale, refund or
 * cancelTransaction through sendToPort, and collect replies with receive. receive either reads a
 * packet synchronously or hands over the one a listener thread has stored. Every packet starts
 * with a four-byte little-endian length, which readFromPort uses to tell when a packet is
 * complete. Streams for all ports live in static fields that every instance shares, while sockets
 * and listener state belong to each instance.
 */
package fenterio.terminal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.tlv.CardPaymentException;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

public class FenterioTerminal {

    private final AppLogger logger;
    private final String host;
    /**
     * Connect timeout in milliseconds for every outgoing socket, and the read timeout for the TLS
     * sockets. Plain 5188 and 5191 sockets use a fixed 10000 ms read timeout instead, and 5189
     * uses 1000 ms.
     */
    private final int timeout;
    /**
     * Chosen in the constructor; connect3 loads this keystore and rewrites it when it adds
     * terminal certificates.
     */
    private String keyStorePath;
    /**
     * The stream fields are static, so every instance shares them: opening a port on one instance
     * replaces the stream that another instance writes to or reads from.
     */
    private static InputStream  input5189             = null;
    /**
     * Port numbers for the outgoing connections; 5187 and 5190 have none here because the
     * listeners accept those connections.
     */
    private static int          port5188              = 5188;
    private static DataInputStream input5187            = null;
    private static OutputStream    output5188           = null;
    private static InputStream     input5188            = null;
    private static DataOutputStream output5190           = null;
    private static DataInputStream input5190            = null;
    /**
     * Owned by the caller: closePort stops the 5190 listener but never closes this socket, so a
     * later connect3 can accept on it again.
     */
    private final  ServerSocket serverSocket5190;
    private static DataOutputStream output5187           = null;
    private static int          port5189              = 5189;
    private static OutputStream    output5189           = null;
    private static int          port5191              = 5191;
    private static OutputStream    output5191           = null;
    private static InputStream     input5191            = null;
    /**
     * Sockets accepted by the listeners. A null value tells ServerListener.run to accept a new
     * connection on its next loop.
     */
    private        Socket       socket5187            = null;
    private        Socket       socket5188            = null;
    /**
     * At most one of socket5188 and sslSocket5188 is set by connect3, chosen by secure; closePort
     * closes whichever one is present.
     */
    private        SSLSocket       sslSocket5188         = null;
    private        Socket       socket5189            = null;
    private        Socket       socket5190            = null;
    private        Socket       socket5191            = null;
    private        SSLSocket       sslSocket5191         = null;
    /**
     * Listener runnable and thread for each inbound channel. connect3 creates them, and closePort
     * stops them by clearing the runnable's run flag.
     */
    Thread thread5187           = null;
    ServerListener server5187   = null;
    Thread thread5190           = null;
    ServerListener server5190   = null;
    /**
     * Opened by the constructor on local port 5187. It stays null if that bind fails; closePort
     * closes it and clears it.
     */
    private        ServerSocket serverSocket5187         = null;
    /**
     * Keystore password, used both to load the keystore and to store it after certificates are
     * added.
     */
    private        String       password              = "";
    /**
     * Last packet received by each listener. receive returns it once and clears it, and a newer
     * packet overwrites one that has not yet been collected.
     */
    Fenterio2Packet pendingResponse5190 = null;
    Fenterio2Packet pendingResponse5187 = null;

    /**
     * Selects TLS for ports 5188 and 5191; 5189 is always plain.
     */
    boolean secure;

    /**
     * Prefers a fenterioClient.bks file in the settings directory and falls back to the .jks path
     * when the .bks one is missing or is a directory. The .jks path is not checked here, so a
     * missing file only shows up when connect3 loads it.
     */
    FenterioTerminal(AppLogger logger, String settingsDirectory, String host, int timeout, ServerSocket serverSocket5190, boolean secure) {
        this.logger = logger;
        this.host = host;
        this.timeout = timeout;
        if (new File(StringUtils.withTrailingSeparator(settingsDirectory) + "fenterioClient.bks").exists() && !new File(StringUtils.withTrailingSeparator(settingsDirectory) + "fenterioClient.bks").isDirectory()) {
            this.keyStorePath = StringUtils.withTrailingSeparator(settingsDirectory) + "fenterioClient.bks";
        } else {
            this.keyStorePath = StringUtils.withTrailingSeparator(settingsDirectory) + "fenterioClient.jks";
        }
        this.serverSocket5190 = serverSocket5190;


        // A failure to bind 5187 is only printed, which leaves serverSocket5187 null for later
        // calls.
        try {
            serverSocket5187 = new ServerSocket(5187);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.secure = secure;
    }


    /**
     * PORT_ALL selects every port in closePort. In connect3 it skips 5191, and in setTimeout it
     * covers only 5188 and 5189. sendToPort and readFromPort have no branch for it.
     */
    enum PortId {
        PORT_5187,
        PORT_5188,
        PORT_5189,
        PORT_5190,
        PORT_5191,
        PORT_ALL
    }

    /**
     * Identifies the two inbound channels that ServerListener serves and closeServer clears.
     */
    protected enum ServerKind {
        SERVER_5187,
        SERVER_5190
    }


    /**
     * Logs the outgoing bytes, then writes them to the static output stream of the chosen port.
     * That stream must already be set, either by connect3 or by a listener accepting a connection.
     * Only IOException is turned into CardPaymentException.
     */
    private void sendToPort(FenterioTerminal.PortId portId, byte[] data) throws CardPaymentException {
        logger.log(Level.INFO, "-> " + portId.toString() + " " + StringUtils.formatBytes(data));
        try {
            if (portId == FenterioTerminal.PortId.PORT_5187)
                output5187.write(data);
            if (portId == FenterioTerminal.PortId.PORT_5188)
                output5188.write(data);
            if (portId == FenterioTerminal.PortId.PORT_5189)
                output5189.write(data);
            if (portId == FenterioTerminal.PortId.PORT_5190)
                output5190.write(data);
            if (portId == FenterioTerminal.PortId.PORT_5191)
                output5191.write(data);
        } catch (IOException e) {
            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Blad_wysylania_danych_do_terminala"), e);
        }
    }

    /**
     * Reads one packet byte by byte until its declared size is reached, then returns it as an
     * array. A read that returns -1 (peer closed) raises CardPaymentException. Any IOException,
     * including a read timeout, is rethrown with a localized message.
     */
    private byte[] readFromPort(FenterioTerminal.PortId portId) throws IOException, CardPaymentException {

        // Bytes are collected in a growable list because the size is unknown until the length
        // prefix has arrived.
        ArrayList<Byte> buffer = new ArrayList<Byte>();
        // checkCounter counts the bytes read and must equal checkLength to end the loop.
        int byteRead = 0;
        int checkLength = -1;
        int checkCounter = 0;
        try {
            do {
                if (portId == FenterioTerminal.PortId.PORT_5187)
                    byteRead = input5187.read();
                if (portId == FenterioTerminal.PortId.PORT_5188)
                    byteRead = input5188.read();
                if (portId == FenterioTerminal.PortId.PORT_5189)
                    byteRead = input5189.read();
                if (portId == FenterioTerminal.PortId.PORT_5190)
                    byteRead = input5190.read();
                if (portId == FenterioTerminal.PortId.PORT_5191)
                    byteRead = input5191.read();

                if (byteRead == -1)
                    throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Blad_podczas_odczytu_danych_z_portu_TCP"));
                buffer.add(Byte.valueOf((byte) byteRead));
                checkCounter++;
                // the first 4 bytes hold the data length (little-endian); the whole packet is that length + 8
                if (buffer.size() >= 4 && buffer.size() == 4) {
                    byte[] tempBuffer = new byte[4];
                    tempBuffer[0] = buffer.get(3);
                    tempBuffer[1] = buffer.get(2);
                    tempBuffer[2] = buffer.get(1);
                    tempBuffer[3] = buffer.get(0);
                    String messageLength = StringUtils.toHexString(tempBuffer);
                    checkLength = Integer.parseInt(messageLength, 16) + 8;
                }
            } while (checkLength != checkCounter);

            // Unboxes the collected bytes into a plain array for logging and parsing.
            byte[] result = new byte[buffer.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = buffer.get(i);
            }

            logger.log(Level.INFO, "<- " + portId.toString() + " " + StringUtils.formatBytes(result));
            // Request ports are reopened after every reply, so the next request starts on a fresh
            // connection. A failed reconnect surfaces as an exception from this read even though
            // the packet arrived. The listener channels 5187 and 5190 keep their accepted socket,
            // which ServerListener and closeServer manage.
            if (portId != FenterioTerminal.PortId.PORT_5190 && portId != FenterioTerminal.PortId.PORT_5187) {
                closePort(portId);
                connect3(portId);
            }
            return result;
        } catch (IOException e) {
            throw new IOException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Blad_podczas_odczytu_danych_z_portu_TCP"), e);
        }
    }

    /**
     * Closes the accepted socket of one inbound channel and clears it and its streams, so the
     * listener accepts a new connection on its next loop. ServerListener calls it only while that
     * socket is set. An IOException from close is ignored and leaves the fields as they were.
     */
    public void closeServer(FenterioTerminal.ServerKind server) {
        if (server == ServerKind.SERVER_5187) {
            try {
                socket5187.close();
                socket5187 = null;
                input5187 = null;
                output5187 = null;
            } catch (IOException e) {
            }
        }
        if (server == ServerKind.SERVER_5190) {
            try {
                socket5190.close();
                socket5190 = null;
                input5190 = null;
                output5190 = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Public entry for sending prebuilt bytes; the 5187 listener uses it to acknowledge a packet.
     */
    public void transmit(FenterioTerminal.PortId portId, byte[] command) throws CardPaymentException {
        sendToPort(portId, command);
    }

    /**
     * Changes the read timeout of sockets that are already open. Ports that are not open are
     * skipped, 5187 and 5190 are never touched, and any failure is ignored. The value is not
     * stored, so a later connect3 applies the constructor's timeout or the fixed plain-socket
     * values again.
     */
    public void setTimeout(FenterioTerminal.PortId portId, int timeout) {
        try {
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5188) {
                if (secure) {
                    if (sslSocket5188 != null)
                        sslSocket5188.setSoTimeout(timeout);
                } else if (socket5188 != null) {
                    socket5188.setSoTimeout(timeout);
                }
            }
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5189) {
                if (socket5189 != null)
                    socket5189.setSoTimeout(timeout);
            }
            if (portId == PortId.PORT_5191) {
                if (secure) {
                    if (sslSocket5191 != null)
                        sslSocket5191.setSoTimeout(timeout);
                } else if (socket5191 != null) {
                    socket5191.setSoTimeout(timeout);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends command 1900 on 5188 with one binary item, 1 or 0 depending on allowePP, then waits
     * for the reply and parses it. The parsed packet is not inspected, so only transport or parse
     * errors reach the caller. 5188 must be connected first, and readFromPort reconnects it
     * afterwards.
     */
    public void sendConfig(boolean allowePP) throws IOException, CardPaymentException {
        Fenterio2Packet packet = new Fenterio2Packet();

        TlvBlock item = new TlvBlock();
        item.initBinary(new byte[]{}, 1, allowePP ? 1 : 0);
        FenterioTerminal.PortId portd = FenterioTerminal.PortId.PORT_5188;
        sendToPort(portd, Fenterio2Packet.buildPacket("1900", item));
        packet.parse(readFromPort(portd));
    }

    /**
     * Sends command 0100 on 5188 and reads the reply synchronously. A missing or zero 0x00020037
     * item raises CardPaymentException. Otherwise the result is true only when item 0x00020038
     * exists and equals 1; it is false when that item is absent or holds any other value.
     */
    public boolean checkCardSupport() throws IOException, CardPaymentException {
        Fenterio2Packet packet = new Fenterio2Packet();

        TlvBlock item = new TlvBlock();
        item.initNumeric(new byte[]{}, 1, 5);
        FenterioTerminal.PortId portd = FenterioTerminal.PortId.PORT_5188;
        sendToPort(portd, Fenterio2Packet.buildPacket("0100", item));
        packet.parse(readFromPort(portd));

        TlvBlock result = packet.getItemByType(0x00020037);
        if (result == null || result.asBigIntegerValue() == 0) {
            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Brak_mozliwosci_wykonania_operacji_dla_karty_lub_operacja_anulowana"));
        }

        TlvBlock result2 = packet.getItemByType(0x00020038);
        if (result2 == null)
            return false;
        else if (result2.asBigIntegerValue() == 1)
            return true;
        else
            return false;
    }

    /**
     * Queries terminal state on 5189 over a connection opened for this call alone: the port is
     * closed and reopened, sent a packet built from an empty command, and its 0x00080004 item is
     * compared with 1. With checkForIdle false, any value other than 1 throws (3 throws, 1
     * passes). With checkForIdle true, a value of 1 throws and other values pass. A reply without
     * the item always throws.
     */
    public void checkTerminalBusy(boolean checkForIdle) throws IOException, CardPaymentException {
        Fenterio2Packet packet = new Fenterio2Packet();

        FenterioTerminal.PortId portd = FenterioTerminal.PortId.PORT_5189;
        try {
            // Closing first discards any connection left from an earlier call.
            closePort(FenterioTerminal.PortId.PORT_5189);
            connect3(FenterioTerminal.PortId.PORT_5189);
            sendToPort(portd, Fenterio2Packet.buildPacket(""));
            packet.parse(readFromPort(portd));
            TlvBlock result = packet.getItemByType(0x00080004);
            if (result == null) {
                throw new CardPaymentException(Fenterio2Messages.getInstance().getText(""));
            } else {
                if (result.asBigIntegerValue() != 1 && !checkForIdle) {
                    throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Terminal_zajety"));
                } else if (result.asBigIntegerValue() == 1 && checkForIdle) {
                    throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Terminal_w_stanie_IDLE_pomimo_rozpoczecia_operacji_sprawdz_terminal"));
                }

            }
        } finally {
            // Closes 5189 in every case, including the connection that readFromPort reopened after
            // the reply.
            closePort(FenterioTerminal.PortId.PORT_5189);
        }
    }

    /**
     * Same 5189 exchange as checkTerminalBusy, but returns the 0x00080004 item instead of judging
     * it. A reply without that item throws, and the port is closed in every case.
     */
    public TlvBlock readStatus() throws IOException, CardPaymentException {
        TlvBlock status;
        Fenterio2Packet packet = new Fenterio2Packet();

        FenterioTerminal.PortId portd = FenterioTerminal.PortId.PORT_5189;
        try {
            closePort(FenterioTerminal.PortId.PORT_5189);
            connect3(FenterioTerminal.PortId.PORT_5189);
            sendToPort(portd, Fenterio2Packet.buildPacket(""));
            packet.parse(readFromPort(portd));
            TlvBlock result = packet.getItemByType(0x00080004);
            status = result;
            if (result == null)
                throw new CardPaymentException(Fenterio2Messages.getInstance().getText(""));
        } finally {
            closePort(FenterioTerminal.PortId.PORT_5189);
        }
        return status;
    }

    /**
     * Stops listeners and closes sockets for the selected port, or for all of them, then clears
     * the matching fields so connect3 can open them again. The first exception of any kind ends
     * the method silently, so with PORT_ALL an error in an earlier section leaves later sections
     * untouched. For 5187 the server socket itself is closed and set to null; for 5190 only the
     * listener is stopped.
     */
    public void closePort(FenterioTerminal.PortId portId) {
        try {
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5187) {
                if (server5187 != null) {
                    // stop only clears the run flag. The thread leaves its loop once its current
                    // accept or read returns, and an idle accept returns within its 1000 ms
                    // timeout.
                    server5187.stop();
                }
                server5187 = null;
                thread5187 = null;
                input5187 = null;
                output5187 = null;
                serverSocket5187.close();
                serverSocket5187 = null;
            }
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5188) {
                if (socket5188 != null) {
                    socket5188.close();
                }
                if (sslSocket5188 != null) {
                    sslSocket5188.close();
                }
                socket5188 = null;
                sslSocket5188 = null;
                input5188 = null;
                output5188 = null;
            }
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5189) {
                if (socket5189 != null) {
                    socket5189.close();
                }
                socket5189 = null;
                input5189 = null;
                output5189 = null;
            }
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5190) {
                if (server5190 != null) {
                    server5190.stop();
                }

                server5190 = null;
                thread5190 = null;
                input5190 = null;
                output5190 = null;
            }
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5191) {
                if (socket5191 != null) {
                    socket5191.close();
                }
                if (sslSocket5191 != null) {
                    sslSocket5191.close();
                }
                socket5191 = null;
                sslSocket5191 = null;
                input5191 = null;
                output5191 = null;
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Sends command 0500 with no items on 5188 without waiting; the reply is read later through
     * receive(PORT_5188).
     */
    public void sendStatusRequest() throws CardPaymentException {
        byte[] command = Fenterio2Packet.buildPacket("0500"); // tworzymy odpowiedni pakiet
        sendToPort(PortId.PORT_5188, command);

    }

    /**
     * Sends command 0800 on 5191 with amountOfPin as a numeric item. Like the other 5191 requests
     * it only writes; the reply comes through receive(PORT_5191).
     */
    public void sendPinPadRequest(int amountOfPin) throws CardPaymentException {
        TlvBlock item = new TlvBlock();
        item.initNumeric(new byte[]{}, 2, amountOfPin);
        byte[] command = Fenterio2Packet.buildPacket("0800", item); // tworzymy odpowiedni pakiet
        sendToPort(PortId.PORT_5191, command);
    }

    /**
     * Anulowanie transakcji
     */
    public void cancelTransaction(int orderNumberForReturn) throws CardPaymentException {

        // Reuses the 0200 transaction command with the original transaction number, a zero amount,
        // a numeric item of 14 and a localized title. They are sent in the order number, amount,
        // item4, title. The method only writes on 5188; the outcome arrives through receive.
        TlvBlock item1 = new TlvBlock();
        item1.initNumeric(new byte[]{}, 2, orderNumberForReturn);
        TlvBlock item2 = new TlvBlock();
        item2.initNumeric(new byte[]{}, 12, 0);
        TlvBlock item3 = new TlvBlock();
        item3.initString(new byte[]{}, 19, Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Anulowanie"));
        TlvBlock item4 = new TlvBlock();
        item4.initNumeric(new byte[]{}, 2, 14);
        byte[] command = Fenterio2Packet.buildPacket("0200", item1, item2, item4, item3);
        sendToPort(FenterioTerminal.PortId.PORT_5188, command);
    }

    // ZWROT
    public void refund(Decimal amount, int orderNumberForReturn) throws CardPaymentException {
        // zwrot - parametry
        TlvBlock item1 = new TlvBlock();
        item1.initNumeric(new byte[]{}, 2, orderNumberForReturn); //TR_TRANSACTION_NUM - numer wskazujący transakcję sprzedaży
        TlvBlock item2 = new TlvBlock();
        // The amount goes out in minor units: it is multiplied by Amounts.HUNDRED and converted
        // with intValue, so 12.34 is sent as 1234.
        item2.initNumeric(new byte[]{}, 12, amount.multiply(Amounts.HUNDRED).intValue()); //TR_TOTAL_AMOUNT - kwota transakcji
        TlvBlock item3 = new TlvBlock();
        item3.initString(new byte[]{}, 19, Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Zwrot")); //TR_TITLE_STRING - tytuł transakcji
        TlvBlock item4 = new TlvBlock();
        item4.initNumeric(new byte[]{}, 1, 1);
        TlvBlock item5 = new TlvBlock();
        item5.initBinary(new byte[]{}, 1, 1);

        // Items go out as number, amount, item4, title, item5; unlike sale there is no cashback
        // data. The method only writes on 5188, and the reply comes through receive.
        byte[] command = Fenterio2Packet.buildPacket("0200", item1, item2, item4, item3, item5);
        sendToPort(FenterioTerminal.PortId.PORT_5188, command);
    }

    // SPRZEDAŻ
    public void sale(Decimal amount, int orderNumberForSale, Decimal cashback) throws CardPaymentException {
        // A null or zero cashback selects the plain sale layout; any other value adds the cashback
        // items.
        boolean isCashback = cashback != null && !cashback.isZero();

        // sprzedaz - parametry
        TlvBlock item1 = new TlvBlock(); // numer transakcji
        item1.initNumeric(new byte[]{}, 2, orderNumberForSale); //TR_TRANSACTION_NUM - numer wskazujący transakcję sprzedaży
        TlvBlock item2 = new TlvBlock(); // kwota
        item2.initNumeric(new byte[]{}, 12, amount.multiply(Amounts.HUNDRED).intValue()); //TR_TOTAL_AMOUNT - kwota transakcji
        TlvBlock item3 = new TlvBlock(); // tytuł operacji
        item3.initString(new byte[]{}, 19, Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Sprzedaz")); //TR_TITLE_STRING - tytuł transakcji
        TlvBlock item5 = new TlvBlock();
        item5.initBinary(new byte[]{}, 1, 1);

        TlvBlock item8 = new TlvBlock();
        item8.initBinary(new byte[]{}, 1, 1);

        if (isCashback) {
            TlvBlock item6 = new TlvBlock();
            // Cashback is converted the same way as the amount, so a sale of 50.00 with 20.00
            // cashback sends 5000 and 2000 in separate items.
            item6.initNumeric(new byte[]{}, 12, cashback.multiply(Amounts.HUNDRED).intValue()); //TT_CASHBACK_AMOUNT - podwyższa kwotę transakcji
            TlvBlock item7 = new TlvBlock();
            item7.initString(new byte[]{}, 19, Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Cashback")); //TT_TITLE_STRING - tytuł transakcji
            TlvBlock item9 = new TlvBlock();
            item9.initNumeric(new byte[]{}, 1, 5); //TT_CASHBACK_OPERATION - 5 - transakcja CashBack

            // Wire order: number, amount, cashback amount, cashback operation, title, cashback
            // title, then item5 and item8.
            byte[] command = Fenterio2Packet.buildPacket("0200", item1, item2, item6, item9, item3, item7, item5, item8);
            sendToPort(FenterioTerminal.PortId.PORT_5188, command);
        } else {
            TlvBlock item4 = new TlvBlock(); // cashback type
            item4.initNumeric(new byte[]{}, 1, 0); //TR_ZERO_OPERATION_FLAGS - brak cashbacka

            // Without cashback, the zero-operation flag sits between amount and title, where the
            // cashback items would go. Both layouts only write; the reply is read through receive.
            byte[] command = Fenterio2Packet.buildPacket("0200", item1, item2, item4, item3, item5, item8); // tworzymy odpowiedni pakiet
            sendToPort(FenterioTerminal.PortId.PORT_5188, command);
        }
    }

    /**
     * For 5187 and 5190, returns the packet the listener thread stored and clears it, or null when
     * none has arrived, so callers poll. For other ports it blocks in readFromPort until a whole
     * packet arrives or the read timeout fires, and that read also reopens the port.
     */
    public Fenterio2Packet receive(FenterioTerminal.PortId portId) throws IOException, CardPaymentException {
        if (portId == PortId.PORT_5187) {
            if (pendingResponse5187 != null) {
                Fenterio2Packet packet = pendingResponse5187;
                pendingResponse5187 = null;
                return packet;
            }
            return null;
        } else if (portId == FenterioTerminal.PortId.PORT_5190) {
            if (pendingResponse5190 != null) {
                Fenterio2Packet packet = pendingResponse5190;
                pendingResponse5190 = null;
                return packet;
            }
            return null;
        }

        Fenterio2Packet packet = new Fenterio2Packet();
        packet.parse(readFromPort(portId));
        return packet;
    }

    /**
     * Sends command 0900 on 5191 with the transaction number and a binary mode item. It only
     * writes; the reply is read through receive(PORT_5191).
     */
    public void sendPrintRequest(int transactionNumber, int mode) throws CardPaymentException {

        TlvBlock item1 = new TlvBlock();
        item1.initNumeric(new byte[]{}, 2, transactionNumber);
        TlvBlock item2 = new TlvBlock();
        item2.initBinary(new byte[]{}, 1, mode);

        byte[] command = Fenterio2Packet.buildPacket("0900", item1, item2);
        sendToPort(PortId.PORT_5191, command);
    }

    /**
     * Maps a terminal result code to localized text. Codes 5 and 10 share the connection-error
     * text, and 0 or any code outside 1 to 14 returns null, so callers must handle a null message.
     */
    public String getErrorMessage(int code) {
        switch (code) {
            case 1:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.brak_autoryzacji");
            case 2:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.transakcja_nie_powiodla_sie_przed_lub_w_czasie_wprowadzania_karty");
            case 3:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.nie_mozna_autoryzowac_transakcja_zatwierdzona_przez_hosta_ale_odrzucona_przez_karte");
            case 4:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.nie_mozna_przetworzyc_skierowanie_glosowe_odmowilo_z_powodu_braku_numeru_polecajacego");
            case 5:
            case 10:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.blad_polaczenia");
            case 6:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.uniewazniono_np_awaria_zasilania_odrzucenie_podpisu");
            case 7:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.anulowano");
            case 8:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.nieprawidlowe_haslo");
            case 9:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.przekroczono_maksymalna_kwote");
            case 11:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.przekroczono_timeout");
            case 12:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.faktura_nie_znaleziona");
            case 13:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.przekroczonoa_limit_CashBack");
            case 14:
                return Fenterio2Messages.getInstance().getText("TFenterio2Terminal.CashBack_niedozwolony");
        }
        return null;
    }

    /**
     * Opens the selected ports: TLS or plain client sockets for 5188 and 5191, a plain client
     * socket for 5189, and listener threads for 5187 and 5190. Any exception, including a keystore
     * or handshake failure, is printed and rethrown as CardPaymentException. Ports opened before
     * the failure stay open.
     */
    public void connect3(FenterioTerminal.PortId portId) throws CardPaymentException {
        try {
            File jksFile = null;
            KeyStore jks = null;
            X509Certificate rootCertificate = null;
            SSLContext context = null;
            FenterioTerminal.CertCapturingTrustManager x509TrustManager = null;
            // The keystore and TLS context are built only when a secure port is requested;
            // otherwise context stays null. The keystore must hold the root certificate under
            // alias terminalroot, which the recovery path below checks the terminal's chain
            // against. Without that alias, rootCertificate is null and any recovery attempt ends
            // as a mismatched certificate.
            if (secure && (portId == PortId.PORT_ALL || portId == PortId.PORT_5188 || portId == PortId.PORT_5191) ) {
                jksFile = new File(keyStorePath);
                InputStream in = new FileInputStream(jksFile);
                jks = KeyStore.getInstance(KeyStore.getDefaultType());
                jks.load(in, password.toCharArray());
                in.close();
                rootCertificate = (X509Certificate) jks.getCertificate("terminalroot");

                context = SSLContext.getInstance("TLS");

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(jks);
                X509TrustManager delegate = (X509TrustManager) tmf.getTrustManagers()[0];
                // Wrapping the default trust manager lets the handshake record the terminal's
                // chain even when the default check rejects it; the recovery path below relies on
                // that recorded chain.
                x509TrustManager = new FenterioTerminal.CertCapturingTrustManager(delegate);
                context.init(null, new FenterioTerminal.CertCapturingTrustManager[]{x509TrustManager}, null);
            }

            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5188) {
                if (secure) {
                    sslSocket5188 = (SSLSocket) context.getSocketFactory().createSocket(host, port5188);
                    sslSocket5188.setEnabledProtocols(new String[]{"", ""});
                    sslSocket5188.setSoTimeout(timeout);
                    // A failed handshake is followed by a recovery step: the captured chain is
                    // checked against the stored root and, if it verifies, added to the keystore
                    // so that a second handshake can succeed.
                    try {
                        sslSocket5188.startHandshake();
                    } catch (SSLException e) {
                        X509Certificate[] terminalCertificate = x509TrustManager.serverCertificates;

                        // A null chain means the failure happened before the terminal's
                        // certificates were seen.
                        if (terminalCertificate == null) {
                            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Blad_podczas_odczytu_certyfikatow_terminala"));
                        } else {
                            boolean cetrVerified = chainsToRoot(terminalCertificate, rootCertificate);
                            if (cetrVerified) {
                                for (int i = 0; i < terminalCertificate.length; i++) {
                                    X509Certificate certificate = terminalCertificate[i];
                                    // Each certificate is stored under a host-subject alias,
                                    // replacing any entry with that alias, and the keystore file
                                    // is rewritten after each one, so a two-certificate chain
                                    // rewrites it twice.
                                    jks.setCertificateEntry(host + "-" + certificate.getSubjectDN().getName(), certificate);
                                    OutputStream out = new FileOutputStream(keyStorePath);
                                    jks.store(out, password.toCharArray());
                                    out.close();
                                }

                                // The keystore is reloaded from disk and a fresh context is built,
                                // so the second handshake trusts the certificates just stored. A
                                // failure of that handshake is not caught here and ends connect3
                                // with an exception.
                                InputStream in = new FileInputStream(jksFile);
                                jks = KeyStore.getInstance(KeyStore.getDefaultType());
                                jks.load(in, password.toCharArray());
                                in.close();

                                context = SSLContext.getInstance("TLS");

                                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                tmf.init(jks);
                                X509TrustManager delegate = (X509TrustManager) tmf.getTrustManagers()[0];
                                x509TrustManager = new FenterioTerminal.CertCapturingTrustManager(delegate);
                                context.init(null, new FenterioTerminal.CertCapturingTrustManager[]{x509TrustManager}, null);

                                sslSocket5188 = (SSLSocket) context.getSocketFactory().createSocket(host, port5188);
                                sslSocket5188.setEnabledProtocols(new String[]{"", ""});
                                sslSocket5188.setSoTimeout(timeout);
                                sslSocket5188.setKeepAlive(true);
                                sslSocket5188.startHandshake();
                            } else {
                                throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Niezgodny_certyfikat_terminala"));
                            }
                        }
                    }
                    output5188 = sslSocket5188.getOutputStream();
                    input5188 = sslSocket5188.getInputStream();
                } else {
                    // Plain sockets connect with the configured timeout and disable Nagle, so
                    // small packets go out at once. SO_LINGER 0 makes close drop unsent data and
                    // reset the connection, and reads time out after a fixed 10000 ms.
                    socket5188 = new Socket();
                    socket5188.connect(new InetSocketAddress(host, port5188), timeout);
                    socket5188.setKeepAlive(true);
                    socket5188.setSoLinger(true, 0);
                    socket5188.setSoTimeout(10000);
                    socket5188.setTcpNoDelay(true);
                    output5188 = socket5188.getOutputStream();
                    input5188 = socket5188.getInputStream();

                }
            }
            // 5191 is opened only when requested by name, never through PORT_ALL; it repeats the
            // 5188 TLS and recovery steps against port5191.
            if (portId == PortId.PORT_5191) {
                if (secure) {
                    sslSocket5191 = (SSLSocket) context.getSocketFactory().createSocket(host, port5191);
                    sslSocket5191.setEnabledProtocols(new String[]{"", ""});
                    sslSocket5191.setSoTimeout(timeout);
                    try {
                        sslSocket5191.startHandshake();
                    } catch (SSLException e) {
                        X509Certificate[] terminalCertificate = x509TrustManager.serverCertificates;

                        if (terminalCertificate == null) {
                            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Blad_podczas_odczytu_certyfikatow_terminala"));
                        } else {
                            boolean cetrVerified = chainsToRoot(terminalCertificate, rootCertificate);
                            if (cetrVerified) {

                                for (int i = 0; i < terminalCertificate.length; i++) {
                                    X509Certificate certificate = terminalCertificate[i];
                                    jks.setCertificateEntry(host + "-" + certificate.getSubjectDN().getName(), certificate);
                                    OutputStream out = new FileOutputStream(keyStorePath);
                                    jks.store(out, password.toCharArray());
                                    out.close();
                                }

                                InputStream in = new FileInputStream(jksFile);
                                jks = KeyStore.getInstance(KeyStore.getDefaultType());
                                jks.load(in, password.toCharArray());
                                in.close();

                                context = SSLContext.getInstance("TLS");

                                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                tmf.init(jks);
                                X509TrustManager delegate = (X509TrustManager) tmf.getTrustManagers()[0];
                                x509TrustManager = new FenterioTerminal.CertCapturingTrustManager(delegate);
                                context.init(null, new FenterioTerminal.CertCapturingTrustManager[]{x509TrustManager}, null);

                                sslSocket5191 = (SSLSocket) context.getSocketFactory().createSocket(host, port5191);
                                sslSocket5191.setEnabledProtocols(new String[]{"", ""});
                                sslSocket5191.setSoTimeout(timeout);
                                sslSocket5191.setKeepAlive(true);
                                sslSocket5191.startHandshake();
                            } else {
                                throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Niezgodny_certyfikat_terminala"));
                            }
                        }
                    }
                    output5191 = sslSocket5191.getOutputStream();
                    input5191 = sslSocket5191.getInputStream();
                } else {
                    socket5191 = new Socket();
                    socket5191.connect(new InetSocketAddress(host, port5191), timeout);
                    socket5191.setKeepAlive(true);
                    socket5191.setSoLinger(true, 0);
                    socket5191.setSoTimeout(10000);
                    socket5191.setTcpNoDelay(true);
                    output5191 = socket5191.getOutputStream();
                    input5191 = socket5191.getInputStream();

                }
            }

            // 5189 is always plain and uses a 1000 ms read timeout, so a status reply that takes
            // longer than one second fails the read.
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5189) {
                socket5189 = new Socket();
                socket5189.connect(new InetSocketAddress(host, port5189), timeout);
                socket5189.setKeepAlive(true);
                socket5189.setSoLinger(true, 0);
                socket5189.setTcpNoDelay(true);
                socket5189.setSoTimeout(1000);
                output5189 = socket5189.getOutputStream();
                input5189 = socket5189.getInputStream();
            }

            // Each listener runs on its own thread. Starting one here does not stop an earlier
            // listener; only closePort does that.
            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5187) {
                server5187 = new FenterioTerminal.ServerListener(FenterioTerminal.ServerKind.SERVER_5187);
                thread5187 = new Thread(server5187, "TElavon2TerminalServer5187Tread");
                thread5187.start();
            }

            if (portId == PortId.PORT_ALL || portId == PortId.PORT_5190) {
                server5190 = new FenterioTerminal.ServerListener(FenterioTerminal.ServerKind.SERVER_5190);
                thread5190 = new Thread(server5190, "TElavon2TerminalServer5190Tread");
                thread5190.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Terminal.Blad_podczas_nazwiazania_polaczenia"), e);
        }
    }

    /**
     * Checks that each certificate is signed by the key of the next one, and the last by the
     * root's key. For a chain [leaf, intermediate], the leaf is verified with the intermediate's
     * key and the intermediate with the root's. Null or empty input, a null root, or any
     * verification exception gives false.
     */
    private static boolean chainsToRoot(X509Certificate[] chain, X509Certificate root) {
        if (chain == null || chain.length == 0 || root == null) {
            return false;
        }
        try {
            for (int i = 0; i + 1 < chain.length; i++) {
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            chain[chain.length - 1].verify(root.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Loops until stop is called, serving the one inbound channel that serverId names. It shares
     * the outer instance's sockets, static streams and pending-response fields with receive and
     * closeServer. While it waits for a connection, accept times out every 1000 ms, so the loop
     * wakes and can notice stop.
     */
    class ServerListener implements Runnable {
        /**
         * Volatile, so a stop call from another thread is seen by the loop.
         */
        private volatile boolean dorun = true;
        private FenterioTerminal.ServerKind serverId;

        public ServerListener(FenterioTerminal.ServerKind serverId) {
            this.serverId = serverId;
        }

        public void stop() {
            dorun = false;
        }

        @Override
        public void run() {
            while (dorun) {
                if (serverId == FenterioTerminal.ServerKind.SERVER_5187) {
                    try {

                        // A new connection is accepted only when none is held. An accept timeout
                        // throws, and the catch below absorbs it without closing anything because
                        // no socket is set yet.
                        if (socket5187 == null) {
                            socket5187 = null;
                            input5187 = null;
                            output5187 = null;
                            serverSocket5187.setSoTimeout(1000);
                            socket5187 = serverSocket5187.accept();
                            input5187 = new DataInputStream(socket5187.getInputStream());
                            output5187 = new DataOutputStream(socket5187.getOutputStream());
                        }
                        Fenterio2Packet packet = new Fenterio2Packet();
                        FenterioTerminal.PortId portId = PortId.PORT_5187;
                        // Each loop reads one packet on the held connection and stores it for
                        // receive before looking at its status.
                        packet.parse(readFromPort(portId));
                        pendingResponse5187 = packet;
                        // Status 0x2100 is answered with a 2101 packet carrying a binary item of
                        // 0, after which the connection is closed so the next loop accepts a new
                        // one. Any other status is only logged, and the connection stays open for
                        // the next packet.
                        if (packet.getStatus() != 0x2100) {
                            logger.log(Level.WARNING, "" + packet.getStatus());
                        } else {
                            TlvBlock tlv = new TlvBlock();
                            tlv.initBinary(new byte[]{}, 1, 0);
                            transmit(portId, Fenterio2Packet.buildPacket("2101", tlv));
                            closeServer(serverId);
                        }
                    } catch (Exception e) {
                        // A read error, a closed peer or a failed reply drops the held connection,
                        // so the loop goes back to accepting.
                        if (socket5187 != null)
                            closeServer(serverId);
                    }
                }

                if (serverId == FenterioTerminal.ServerKind.SERVER_5190) {
                    try {

                        // For 5190, one packet is read right after each accept and stored. While
                        // that socket stays set, later loops do nothing until closeServer or an
                        // error clears it.
                        if (socket5190 == null) {
                            serverSocket5190.setSoTimeout(1000);
                            socket5190 = serverSocket5190.accept();
                            input5190 = new DataInputStream(socket5190.getInputStream());
                            output5190 = new DataOutputStream(socket5190.getOutputStream());

                            Fenterio2Packet packet = new Fenterio2Packet();

                            packet.parse(readFromPort(FenterioTerminal.PortId.PORT_5190));
                            pendingResponse5190 = packet;
                        }
                    } catch (Exception e) {
                        // A failure after accept closes the socket, so the next loop accepts
                        // again.
                        if (socket5190 != null)
                            closeServer(serverId);
                    }
                }
            }
        }
    }

    /**
     * Custom trust manager that just delegates to a "real" trust manager, but
     * hangs onto the server certificate for inspection later.
     */
    private static class CertCapturingTrustManager implements X509TrustManager {
        /**
         * Default trust manager built from the keystore; it makes the actual trust decision.
         */
        private final X509TrustManager delegate;
        /**
         * Chain from the latest server check. It is null until a handshake reaches that check, and
         * connect3 tests for that.
         */
        private X509Certificate[] serverCertificates;

        CertCapturingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        /**
         * Client authentication is not supported; connect3 uses this manager only for client
         * connections.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // The chain is stored before delegating, so it remains available when the delegate
            // throws and the handshake fails.
            this.serverCertificates = chain;
            delegate.checkServerTrusted(chain, authType);
        }

        /**
         * Returns the captured chain as the accepted issuers, which is null before any server
         * check.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return serverCertificates;
        }
    }
}
