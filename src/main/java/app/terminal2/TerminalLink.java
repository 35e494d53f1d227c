/*
 * Connects to a payment terminal over a serial port (connectionType 0) or UDP (connectionType 1),
 * and frames, checks and acknowledges the messages exchanged with it. UDP opening broadcasts a
 * 16-byte parameter packet holding the local address, reply port and first eight characters of
 * publicId. The source of the reply becomes the terminal's address, and receivePort is then bound
 * for all later traffic. sendRequest sends a frame and waits up to three times for an
 * acknowledgement under a 3-second timeout. Receiving reads a frame up to ETX plus one LRC byte,
 * checks the XOR and answers ACK or NAK until a valid frame or EOT arrives. open must run before
 * any send, receive or ethernet setTimeout.
 */
package app.terminal2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import tlv.Tlv;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

/**
 * Klasa reprezentuje połączenie z terminalem płatniczym. Zawiera gotowe komendy umożliwiające otwarcie oraz zamknięcie
 * połączenia z terminalem oraz wysłania i odebrania wiadomości.
 */
class TerminalLink {

    /**
     * Both sockets stay null until openEthernet runs. broadcastSocket is used only for the
     * discovery and closing exchange. receiveSocket is bound to receivePort and carries every
     * frame in both directions.
     */
    private DatagramSocket receiveSocket, broadcastSocket;
    private final CommPort serialPort;
    /**
     * connectionType 0 selects the serial port and 1 selects UDP; open, receive and sendRequest
     * reject any other value. timeout is in milliseconds and is the value every temporary timeout
     * is restored to.
     */
    private final int connectionType, timeout;
    /**
     * An empty serverIp or broadcastIp means the value is derived when the link opens. publicId
     * must hold at least eight characters, because its first eight fill bytes 8 to 15 of the
     * parameter packet.
     */
    private final String publicId, commPortName, serverIp, broadcastIp;

    /**
     * Only stores configuration; no port or socket is opened until open is called. serialPort must
     * be usable whenever connectionType is 0.
     */
    TerminalLink(CommPort serialPort, AppLogger logger, int connectionType, String publicId, String commPortName, int timeout, String IP, String broadcastIP) {
        this.serialPort = serialPort;
        this.logger = logger;
        this.connectionType = connectionType;
        this.publicId = publicId;
        this.commPortName = commPortName;
        // The configured timeout is never below 60000 ms: 30000 becomes 60000, while 90000 is
        // kept.
        this.timeout = timeout < 60000 ? 60000 : timeout;
        this.serverIp = IP;
        this.broadcastIp = broadcastIP;
    }

    /**
     * Assigned in the constructor even though it is declared after it; used for every sent and
     * received byte dump.
     */
    private final AppLogger logger;

    /**
     * terminalPort is where frames are sent, broadcastPort is where the parameter packet is
     * broadcast, and receivePort is the local port that is bound and advertised in bytes 5 and 6
     * of that packet.
     */
    private int terminalPort = 5010;
    private int broadcastPort = 5000;
    private int receivePort = 5020;

    /**
     * Set by openEthernet (and again by closeEthernetPort) from the resolved broadcast text.
     */
    InetAddress broadcastAddress;
    /**
     * Learned from the source of the discovery reply; sendBytes needs it for every ethernet frame.
     */
    InetAddress terminalAddress;

    /**
     * XOR of all bytes: {0x31, 0x32} gives 0x03, and an empty array gives 0. The same function
     * both signs outgoing messages and checks incoming frames, so both sides cover the same byte
     * range.
     */
    private byte calculateLrc(byte[] data) {
        int LRC = 0;
        for (int i = 0; i < data.length; i++) {
            LRC ^= data[i];
        }
        return (byte) LRC;
    }

    /**
     * Sends the same 16-byte layout as openEthernet, but with a different first byte and byte 7
     * cleared. It then waits for a reply on broadcastSocket under its 5-second timeout, and
     * afterwards disconnects and closes both sockets.
     */
    private void closeEthernetPort() {

        try {

            // If no server IP is configured, the local address returned by StringUtils.getLocalIp
            // is advertised instead.
            String iP = (this.serverIp.length() > 0 ? this.serverIp : StringUtils.getLocalIp(true,"ppp"));
            // Without a configured broadcast address, the first three octets are kept and the last
            // is replaced by 255, so a.b.c.d becomes a.b.c.255. This needs a dotted four-part
            // address.
            String broadcastIP = this.broadcastIp.length() > 0 ? this.broadcastIp : iP.split("\\.")[0] + "." + iP.split("\\.")[1] + "." + iP.split("\\.")[2] + ".255";

            String[] iPoctetData = iP.split("\\.");

            byte[] buf = new byte[16];

            buf[0] = 0x2E; //COMM Params
            // Octets above 127 still fit, because the cast keeps the low eight bits: 200 becomes
            // (byte) -56, which is 0xC8 on the wire.
            buf[1] = (byte) Integer.parseInt(iPoctetData[0]);
            buf[2] = (byte) Integer.parseInt(iPoctetData[1]);
            buf[3] = (byte) Integer.parseInt(iPoctetData[2]);
            buf[4] = (byte) Integer.parseInt(iPoctetData[3]);
            // The port goes out big-endian: 5020 is 0x139C, so buf[5] = 0x13 and buf[6] = 0x9C.
            buf[5] = (byte) (receivePort >> 8);
            buf[6] = (byte) receivePort;
            buf[7] = (byte) 0x00;
            // Each character is truncated to its low byte. A publicId shorter than eight
            // characters throws StringIndexOutOfBoundsException, which the catch below logs.
            buf[8] = (byte) publicId.charAt(0);
            buf[9] = (byte) publicId.charAt(1);
            buf[10] = (byte) publicId.charAt(2);
            buf[11] = (byte) publicId.charAt(3);
            buf[12] = (byte) publicId.charAt(4);
            buf[13] = (byte) publicId.charAt(5);
            buf[14] = (byte) publicId.charAt(6);
            buf[15] = (byte) publicId.charAt(7);

            broadcastAddress = InetAddress.getByName(broadcastIP);

            DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastAddress, broadcastPort);
            broadcastSocket.send(packet);

            // Reuses buf as the receive buffer, so a reply longer than 16 bytes is truncated.
            packet = new DatagramPacket(buf, buf.length);
            broadcastSocket.receive(packet);

            broadcastSocket.disconnect();
            receiveSocket.disconnect();

            broadcastSocket.close();
            receiveSocket.close();

        } catch (Exception e) {

            // Every failure here is only logged, so close never throws to its caller.
            logger.logWithCause(Level.INFO, "<-! CLOSE_PORT: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Checks isActive first so that closing twice, or closing a port that never opened, does
     * nothing.
     */
    private void closeSerialPort() {
        if (serialPort.isActive()) {
            serialPort.close();
        }
    }

    /**
     * Runs the UDP discovery handshake, then binds the receive socket. Every failure, including a
     * busy terminal or a missing reply, ends up as a CardPaymentException with
     * COMMUNICATION_INITIALIZATION_ERROR.
     */
    private void openEthernet() throws CardPaymentException {

        try {

            // Unbound, so the system picks a free local port. Its 5000 ms timeout limits how long
            // the discovery reply is awaited.
            broadcastSocket = new DatagramSocket();
            broadcastSocket.setBroadcast(true);
            broadcastSocket.setSoTimeout(5000);

            String iP = this.serverIp.length() > 0 ? this.serverIp : StringUtils.getLocalIp(true,"ppp");
            String broadcastIP = this.broadcastIp.length() > 0 ? this.broadcastIp : iP.split("\\.")[0] + "." + iP.split("\\.")[1] + "." + iP.split("\\.")[2] + ".255";

            String[] iPoctetData = iP.split("\\.");

            byte[] buf = new byte[16];

            // Differs from the closing packet only in this first byte and in byte 7 (0x80 here,
            // 0x00 there). Bytes 1 to 15 are laid out identically.
            buf[0] = 0x3F; //COMM Params
            buf[1] = (byte) Integer.parseInt(iPoctetData[0]);
            buf[2] = (byte) Integer.parseInt(iPoctetData[1]);
            buf[3] = (byte) Integer.parseInt(iPoctetData[2]);
            buf[4] = (byte) Integer.parseInt(iPoctetData[3]);
            buf[5] = (byte) (receivePort >> 8);
            buf[6] = (byte) receivePort;
            buf[7] = (byte) 0x80;
            buf[8] = (byte) publicId.charAt(0);
            buf[9] = (byte) publicId.charAt(1);
            buf[10] = (byte) publicId.charAt(2);
            buf[11] = (byte) publicId.charAt(3);
            buf[12] = (byte) publicId.charAt(4);
            buf[13] = (byte) publicId.charAt(5);
            buf[14] = (byte) publicId.charAt(6);
            buf[15] = (byte) publicId.charAt(7);

            logger.log(Level.INFO, "-> COMM_PARAMS: IP[" + iP + "], BROADCAST[" + broadcastIP + "], PORTS[comm:" + terminalPort + ",broadcast:" + broadcastPort + ",reciver:" + receivePort + "" + publicId);

            broadcastAddress = InetAddress.getByName(broadcastIP);

            DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastAddress, broadcastPort);
            broadcastSocket.send(packet);

            packet = new DatagramPacket(buf, buf.length);
            // Blocks for at most 5000 ms. A SocketTimeoutException falls into the catch below and
            // becomes an initialization error.
            broadcastSocket.receive(packet);
            byte[] data = packet.getData();

            // The reply's first byte must decode to ":"; any other reply is treated as the
            // terminal being held by another cash system. Because this throw is inside the try,
            // the catch rewraps it, keeping this exception as the cause.
            if (!StringUtils.bytesToString(StringUtils.subArray(data, 0, 1)).equals(":")) {
                throw new CardPaymentException("Terminal jest zajęty przez inny system kasowy");
            }

            // The terminal's address comes from where the reply was sent from, not from any
            // configured address.
            terminalAddress = packet.getAddress();

            logger.log(Level.INFO, "-> COMM_PARAMS: IP_TERMINAL[" + terminalAddress.getHostAddress() + "]");

            // Bound only after a successful handshake, and given the configured timeout, which at
            // least 60000 ms. Binding fails if receivePort is already in use.
            receiveSocket = new DatagramSocket(receivePort);
            receiveSocket.setSoTimeout(timeout);

        } catch (Exception e) {
            logger.logWithCause(Level.INFO, "<-! OPEN_PORT: " + e.getLocalizedMessage(), e);
            throw new CardPaymentException("Błąd otwarcia połączenia ethernetowego", e, CardPaymentException.ErrorType.COMMUNICATION_INITIALIZATION_ERROR);
        }
    }

    /**
     * Does nothing when the port is already active. The 500 ms timeout is set only at opening, and
     * later setTimeout calls replace it.
     */
    private void openSerial() throws CardPaymentException {
        try {
            if (!serialPort.isActive()) {
                serialPort.openByConfig(commPortName);
                serialPort.setTimeout(500);
            }
        } catch (CommException ex) {
            throw new CardPaymentException("Błąd otwarcia portu szeregowego", ex, CardPaymentException.ErrorType.COMMUNICATION_INITIALIZATION_ERROR);
        }
    }

    /**
     * A read that returns with getLastReadCount() equal to 0 is reported as TimeoutException.
     * sendSerialWithRetry relies on this to tell a missing answer apart from other failures.
     */
    private byte readByte() throws TimeoutException, CardPaymentException {
        try {
            if (!serialPort.isActive()) {
                //nie można odebrać danych jeśli port nie jest otwarty
                throw new CardPaymentException("Próba odczytu znaku z nieotwartego portu.");
            }

            byte result = serialPort.get();
            if (serialPort.getLastReadCount() == 0) {
                throw new TimeoutException("Terminal nie odpowiada.");
            }
            return result;
        } catch (TimeoutException | CardPaymentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CardPaymentException("", ex);
        }
    }

    private void sendBytes(byte bb[]) throws CardPaymentException {
        // Logged before sending, so the log shows the attempt even when the send fails.
        logger.log(Level.INFO, "-> " + StringUtils.toLogString(bb));

        switch (connectionType) {
            case 0: //port szeregowy

                if (!serialPort.isActive()) {
                    //nie można wysyłać danych jeśli port nie jest otwarty
                    throw new CardPaymentException("Próba wysłania znaków na nieotwarty port.");
                }

                try {
                    serialPort.write(bb, false);
                } catch (CommException ex) {
                    throw new CardPaymentException("Błąd wysyłania danych do terminala.", ex);
                }
                break;

            case 1: //ethernet

                try {
                    // Sent from receiveSocket, so the terminal sees receivePort as the source
                    // port, the same port that was advertised during discovery.
                    DatagramPacket dp = new DatagramPacket(bb, bb.length, terminalAddress, terminalPort);
                    receiveSocket.send(dp);
                } catch (IOException ex) {
                    throw new CardPaymentException("Błąd wysyłania danych do terminala.", ex);
                }
                break;

            default:
                throw new CardPaymentException("");
        }

    }

    /**
     * Loops until a frame passes the LRC check. Each failed check sends NAK and waits for the
     * terminal to resend, with no limit on attempts. Only EOT, a receive error or a timeout ends
     * the loop without a frame.
     */
    private byte[] receiveEthernetFrame() throws CardPaymentException {
        while (true) {
            byte rr[];
            try {
                rr = receiveEthernetData();
            } catch (Exception ex) {
                throw new CardPaymentException(ex.getMessage(), ex);
            }

            // 0x04 is EOT; the whole receive fails instead of returning the byte.
            if (rr.length >= 1 && rr[0] == 0x04/*EOT*/) {
                //terminal zakończył komunikację - oznacza to, że operator na terminalu zakończył program
                throw new CardPaymentException("");
            }

            byte XorCode = StringUtils.subArray(rr, rr.length - 1, 1)[0];
            // Checks bytes 1 to length-2, that is, everything after STX up to and including ETX.
            // For {02, 41, 03, 42} the data is {41, 03}, whose XOR 0x42 matches the last byte, so
            // ACK is sent.
            byte[] messageData = StringUtils.subArray(rr, +1, rr.length - 2);
            byte LRC = calculateLrc(messageData);

            if (LRC != XorCode) {
                sendBytes(new byte[]{21/*NAK*/});
            } else {
                //dane wskazane
                sendBytes(new byte[]{6/*ACK*/});
                return rr;
            }
        }
    }

    /**
     * Same check-and-acknowledge loop as receiveEthernetFrame, but the bytes come from
     * receiveSerialData. The LRC is compared directly with the last byte.
     */
    private byte[] receiveSerialFrame() throws CardPaymentException {
        while (true) {
            byte rr[];
            try {
                rr = receiveSerialData();
            } catch (Exception ex) {
                throw new CardPaymentException(ex.getMessage(), ex);
            }

            if (rr.length >= 1 && rr[0] == 0x04/*EOT*/) {
                //terminal zakończył komunikację - oznacza to, że operator na terminalu zakończył program
                throw new CardPaymentException("");
            }

            byte[] messageData = StringUtils.subArray(rr, +1, rr.length - 2);

            byte LRC = calculateLrc(messageData);

            if (LRC != rr[rr.length - 1]) {
                sendBytes(new byte[]{21/*NAK*/});
            } else {
                //dane wskazane
                sendBytes(new byte[]{6/*ACK*/});
                return rr;
            }
        }
    }

    /**
     * Follows the same steps as receiveEthernetFrame: receive, stop on EOT, check the XOR of bytes
     * 1 to length-2 against the last byte, then answer NAK and retry, or ACK and return.
     */
    private byte[] receiveEthernetMessage() throws CardPaymentException {

        while (true) {
            byte rr[];

            try {
                rr = receiveEthernetData();
            } catch (Exception ex) {
                throw new CardPaymentException(ex.getMessage(), ex);
            }

            if (rr.length >= 1 && rr[0] == 0x04/*EOT*/) {
                //terminal zakończył komunikację - oznacza to, że operator na terminalu zakończył program
                throw new CardPaymentException("");
            }

            byte XorCode = StringUtils.subArray(rr, rr.length - 1, 1)[0];
            byte[] messageData = StringUtils.subArray(rr, +1, rr.length - 2);
            byte LRC = calculateLrc(messageData);

            if (LRC != XorCode) {
                sendBytes(new byte[]{21/*NAK*/});
            } else {
                //dane wskazane
                sendBytes(new byte[]{6/*ACK*/});
                return rr;
            }
        }
    }

    /**
     * Reads one datagram of at most 1024 bytes. It keeps bytes up to ETX plus the LRC byte after
     * it, or up to a single ACK, NAK or EOT. A socket timeout surfaces as CardPaymentException
     * with the message that the terminal does not respond.
     */
    private byte[] receiveEthernetData() throws CardPaymentException {

        List<Byte> dataList = new ArrayList<>();

        try {
            byte[] rr = new byte[1024];
            DatagramPacket packet = new DatagramPacket(rr, rr.length);

            this.receiveSocket.receive(packet);

            byte[] data = packet.getData();
            boolean is2HexAdded = false;

            for (int i = 0; i < data.length; i++) {
                dataList.add(data[i]);
                // 0x03 is ETX, and the byte after it is the LRC, so both are kept before the loop
                // stops.
                if (data[i] == (byte) 0x03) {
                    dataList.add(data[i + 1]);
                    is2HexAdded = true;
                }
                if (is2HexAdded) { //po znaku 3 dodajemy jeszcze bajt, którym jest sumaLRC - potem jest koniec pętli for
                    break;
                }
                // Checked after the byte is added, so a bare acknowledgement comes back as a
                // one-byte array such as {0x06}. The ETX test runs first, so a frame's closing
                // bytes are handled before this one.
                if (data[i] == (byte) 0x06 || data[i] == (byte) 0x15 || data[i] == (byte) 0x04) {
                    break;
                }
            }

            byte[] result = new byte[dataList.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = dataList.get(i);
            }

            logger.log(Level.INFO, "<- " + StringUtils.toLogString(result));

            return result;
        } catch (IOException ex) {
            throw new CardPaymentException("Terminal nie odpowiada.", ex);
        }
    }

    /**
     * Reads byte by byte until EOT, or until ETX plus its LRC byte. Every readByte can throw
     * TimeoutException, which ends the read with nothing returned.
     */
    private byte[] receiveSerialData() throws TimeoutException, CardPaymentException {

        List<Byte> dataList = new ArrayList<>();

        while (true) {

            byte data = readByte();
            // STX (0x02) discards anything collected so far, so noise before a frame start is
            // dropped: 41 02 31 03 30 yields {02, 31, 03, 30}.
            if (data == 0x02) {
                dataList.clear();
            }

            dataList.add(data);

            if (data == 0x04) {
                break;
            } else if (data == 0x03) {
                dataList.add(readByte());
                break;
            }
        }

        byte[] result = new byte[dataList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = dataList.get(i);
        }

        logger.log(Level.INFO, "<- " + StringUtils.toLogString(result));

        return result;
    }

    /**
     * Makes up to three attempts with a 3000 ms receive timeout. ACK counts as success, and so
     * does a frame with operation 52. NAK leads to a resend. Any other reply fails at once without
     * a retry.
     */
    private void sendEthernetWithRetry(byte bb[]) throws CardPaymentException {
        try {

            //ustawiam krótki timeout dla odbioru danych
            setTimeout(3000);

            boolean success = false;
            for (int i = 0; i < 3; i++) {
                //wielokrotna próba wysłania komendy

                sendBytes(bb);

                try {
                    byte rr[] = receiveEthernetData();
                    byte b = rr[0];

                    if (b == 6) { //ACK; przy NAK zakładam, że całe zdarzenie nie istniało - odbiera je !TERMINAL!
                        success = true;
                        break;
                    } else if (b == 21) {
                    } else if (b == 2) { //STX
                        // A frame that TerminalMessage rejects throws CardPaymentException, which
                        // lands in the retry branch below rather than the error branch.
                        TerminalMessage tm = new TerminalMessage(rr);
                        if (tm.operation == Operation.op_52Progress) {
                            success = true;
                            break;
                        } else {
                            throw new Exception("Błąd danych otrzymanych z terminala. Sprawdź transakcje na terminalu przed ponowną próbą.");
                        }
                    } else {
                        throw new Exception("Błąd danych otrzymanych z terminala. Sprawdź transakcje na terminalu przed ponowną próbą.");
                    }
                } catch (CardPaymentException ex) {
                    // Receive failures and timeouts on the first two attempts only log and resend;
                    // the third gives up with a message asking to check the terminal.
                    if (i < 2) {
                        logger.log(Level.INFO, "<- (brak potwierdzenia - ponowna próba)");
                    } else {
                        logger.log(Level.INFO, "<- (timeout)");
                        throw new CardPaymentException("Brak potwierdzenia z terminala. Przed ponowną próbą sprawdź transakcje na terminalu / czy użytkownik zalogowany na terminalu / czy terminal nie jest zajęty (np. w menu).");
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "<- (error)");
                    throw new CardPaymentException(ex.getLocalizedMessage());
                }
            }

            // Reached only when the third attempt got NAK, since a timeout on that attempt has
            // already thrown. EOT tells the terminal the exchange is over.
            if (!success) {
                sendBytes(new byte[]{4/*EOT*/});
                throw new CardPaymentException("");
            }

        } finally {
            //ustawiam standardowy timeout dla odbioru danych.
            setTimeout(timeout);
        }
    }

    /**
     * Same three-attempt scheme as the ethernet path, but the answer is a single byte. ACK
     * succeeds and NAK resends. Any other byte throws CardPaymentException straight out, because
     * only TimeoutException is caught here.
     */
    private void sendSerialWithRetry(byte bb[]) throws CardPaymentException {
        try {

            //ustawiam krótki timeout dla odbioru danych
            setTimeout(3000);

            boolean success = false;
            for (int i = 0; i < 3; i++) {
                //wielokrotna próba wysłania komendy
                sendBytes(bb);

                //receive answer
                try {
                    // Unlike the ethernet path, a frame start counts as an error here, because
                    // only the first byte is read.
                    byte b = readByte();
                    logger.log(Level.INFO, "<- " + StringUtils.toLogString(new byte[]{b}));
                    if (b == 6) { //ACK
                        success = true;
                        break;
                    } else if (b == 21) {
                        //terminal nie odebrał wiadomości
                    } else {
                        throw new CardPaymentException("Błąd danych otrzymanych z terminala. Sprawdź transakcje na terminalu przed ponowną próbą.");
                    }
                } catch (TimeoutException ex) {
                    // Only the third missing answer aborts; earlier ones resend the same bytes.
                    if (i < 2) {
                        logger.log(Level.INFO, "<- (brak potwierdzenia - ponowna próba)");
                    } else {
                        logger.log(Level.INFO, "<- (timeout)");
                        throw new CardPaymentException("Brak potwierdzenia z terminala. Przed ponowną próbą sprawdź transakcje na terminalu / czy użytkownik zalogowany na terminalu / czy terminal nie jest zajęty (np. w menu).");
                    }
                }
            }

            if (!success) {
                sendBytes(new byte[]{4/*EOT*/});
                throw new CardPaymentException("");
            }

        } finally {
            //ustawiam standardowy timeout dla odbioru danych.
            setTimeout(timeout);
        }
    }

    void close() {

        // Unknown connection types are only logged, so close never throws.
        switch (connectionType) {
            case 0:
                closeSerialPort();
                break;
            case 1:
                closeEthernetPort();
                break;
            default:
                logger.log(Level.WARNING, "");
                break;
        }
    }

    /**
     * <p>Tworzy wiadomość gotową do wysłania do terminala.</p>
     * <p><move>K -> T </move>- gdy wiadomość jest wysyłana z komputera do terminala</p>
     * <p><move>T -> K </move>- gdy wiadomość jest wysyłana z terminala do komputera</p>
     *
     * @param direction <p><move>K -> T </move>- gdy wiadomość jest wysyłana z komputera do terminala</p>
     * <p><move>T -> K </move>- gdy wiadomość jest wysyłana z terminala do komputera</p>
     * @param task Identyfikuje zadanie dla którego wysyłana jest wiadomość.
     * @param opt Typ operacji w pakiecie.
     * @param payload Pole danych transakcyjnych.
     * @param parameters Nagłówki z danymi dodatkowymi transakcji.
     * @return Wiadomość
     */
    byte[] buildMessage(Direction direction, TaskType task, Operation opt, String payload, Tlv... parameters) {

        String dir = direction == Direction.UP0_toTerminal ? "" : "";
        String task1 = "";
        String operation;

        switch (task) {
            case tt_00TerminalManagementModule:
                task1 = "00";
                break;
            case tt_01CardPayment:
                task1 = "01";
                break;
            case tt_02Fleet:
                task1 = "02";
                break;
            case tt_04EVoucher:
                task1 = "04";
                break;
            case tt_05TransKasa:
                task1 = "05";
                break;
            case tt_06Server:
                task1 = "06";
                break;
            case tt_07Loyalty:
                task1 = "07";
                break;
            case tt_08Bill:
                task1 = "08";
                break;
            case tt_09Coupon:
                task1 = "09";
                break;
            case tt_10GiftCard:
                task1 = "10";
                break;
        }

        switch (opt) {
            case op_01StartApplication:
                operation = "01";
                break;
            case op_51EndTransaction:
                operation = "51";
                break;
            case op_52Progress:
                operation = "52";
                break;
            case op_53BatchInfo:
                operation = "53";
                break;
            case op_54AdditionalData:
                operation = "54";
                break;
            case op_55RaportHeadline:
                operation = "55";
                break;
            case op_56RaportData:
                operation = "56";
                break;
            case op_71CashierDialogResult:
                operation = "71";
                break;
            default:
                operation = "";
                break;
        }

        // Only the hex text of each TLV's value bytes is appended; tags and lengths are not
        // written, and null entries are skipped.
        StringBuilder parametryDodatkowe = new StringBuilder();
        for (Tlv tlv : parameters) {
            if (tlv != null) {
                String value = StringUtils.bytesToHex(tlv.getValue());
                parametryDodatkowe.append(value);
            }
        }

        byte[] result = StringUtils.stringToBytes(String.format("", dir, task1, operation, payload, parametryDodatkowe.toString()));

        // The LRC covers bytes 1 to length-2, the same range the receive side checks. It
        // overwrites whatever the formatted text holds in its last position.
        byte[] messageData = StringUtils.subArray(result, +1, result.length - 2);
        byte LRC = calculateLrc(messageData);
        result[result.length - 1] = LRC;
        return result;
    }

    /**
     * Otwiera połączenie z terminalem. Po wykonaniu tej operacji dozwolone jest wysyłanie i odbieranie danych z
     * terminalem
     */
    void open() throws CardPaymentException {

        // An unknown connection type fails with the same error type as a failed port opening.
        switch (connectionType) {
            case 0:
                openSerial();
                break;
            case 1:
                openEthernet();
                break;
            default:
                throw new CardPaymentException("", CardPaymentException.ErrorType.COMMUNICATION_INITIALIZATION_ERROR);
        }
    }

    /**
     * Serial mode sets the port timeout, while ethernet mode sets SO_TIMEOUT on receiveSocket and
     * ignores a SocketException. Other types do nothing. In ethernet mode this needs a successful
     * open, because receiveSocket is null before it.
     */
    void setTimeout(int milis) {

        switch (connectionType) {
            case 0:
                serialPort.setTimeout(milis);
                break;

            case 1:
                try {
                    receiveSocket.setSoTimeout(milis);
                } catch (SocketException ex) {
                }
                break;
        }

    }

    /**
     * Odbiera pojedynczą ramkę komunikacyjną.
     *
     * @return ramka Bajty odczytane z terminala.
     */
    byte[] receive() throws CardPaymentException {
        // Returns one checked frame that has already been acknowledged; EOT or a receive failure
        // throws.
        switch (connectionType) {
            case 0:
                return receiveSerialFrame();
            case 1:
                return receiveEthernetFrame();
            default:
                throw new CardPaymentException("");
        }
    }

    /**
     * Odbiera kompletny pakiet. Oczekuje na odebranie pełnego pakietu.
     *
     * @return Bajty odczytane z terminala.
     */
    byte[] receiveResponse() throws CardPaymentException {
        // Same dispatch as receive, but through the message readers; unknown connection types
        // throw.
        switch (connectionType) {
            case 0:
                return receiveSerialMessage();
            case 1:
                return receiveEthernetMessage();
            default:
                throw new CardPaymentException("");
        }
    }

    /**
     * The parameter hides the field, so this.timeout is the configured value that is restored. The
     * value passed in is not raised to 60000. On ethernet the timeout applies to each datagram
     * receive, not to the whole message.
     */
    byte[] receiveWithTimeout(int timeout) throws CardPaymentException {
        try {
            setTimeout(timeout);
            return receiveResponse();
        } finally {
            setTimeout(this.timeout);
        }
    }

    /**
     * Odbiera kompletny pakiet przez port szeregowy i potwierdza go terminalowi.
     *
     * @return Bajty odczytane z terminala.
     * @throws CardPaymentException gdy odbiór się nie powiedzie lub terminal zakończy komunikację
     */
    byte[] receiveSerialMessage() throws CardPaymentException {

        while (true) {
            byte rr[];
            try {
                rr = receiveSerialData();
            } catch (Exception ex) {
                throw new CardPaymentException(ex.getMessage(), ex);
            }

            // EOT from the terminal fails the receive instead of returning.
            if (rr.length >= 1 && rr[0] == 0x04/*EOT*/) {
                //terminal zakończył komunikację - oznacza to, że operator na terminalu zakończył program
                throw new CardPaymentException("");
            }

            // Covers bytes 1 to length-2, everything between STX and the LRC byte, matching
            // buildMessage.
            byte[] messageData = StringUtils.subArray(rr, +1, rr.length - 2);

            byte LRC = calculateLrc(messageData);

            byte XorCode = rr[rr.length - 1];

            if (LRC != XorCode) {
                sendBytes(new byte[]{21/*NAK*/});
            } else {
                //dane wskazane
                sendBytes(new byte[]{6/*ACK*/});
                return rr;
            }
        }
    }

    /**
     * Resetuje timeout do wartości ustawionej w konfiguracji
     */
    public void resetTimeout() {
        // Restores the clamped configured value, which is at least 60000 ms.
        setTimeout(timeout);
    }

    /**
     * Wysyła żądanie do terminala w postaci bajtów. Jeśli terminal nie odpowie potwierdzeniem wysyła ponownie żądanie,
     * najwyżej 3 razy. Jeśli terminal nie potwierdzi żądania, zgłaszany jest wyjątek z prośbą o sprawdzenie
     * transakcji przed ponowieniem operacji.
     *
     * @param bb Bajty opisujące żądanie do wysłania
     */
    void sendRequest(byte[] bb) throws CardPaymentException {
        // Both paths restore the configured timeout in a finally block, whether the request
        // succeeds or throws.
        switch (connectionType) {
            case 0:
                sendSerialWithRetry(bb);
                break;
            case 1:
                sendEthernetWithRetry(bb);
                break;
            default:
                throw new CardPaymentException("");
        }
    }

    /**
     * TerminalMessage sets this from bytes 1 to 3 of a frame, and buildMessage reads it when
     * formatting.
     */
    enum Direction {
        //kto wysyła wiadomość?
        UP0_toTerminal, UP1_toPC
    }

    /**
     * Each constant maps to a fixed two-digit code in buildMessage and TerminalMessage. No
     * constant exists for code 03, so a frame carrying it is rejected.
     */
    enum TaskType {
        tt_00TerminalManagementModule,
        tt_01CardPayment,
        tt_02Fleet,
        tt_04EVoucher,
        tt_05TransKasa,
        tt_06Server,
        tt_07Loyalty,
        tt_08Bill,
        tt_09Coupon,
        tt_10GiftCard
    }

    /**
     * Wire codes come from explicit switches, not from ordinals, so reordering these constants
     * does not change what is sent. op_70CashierDialog is recognised when parsing but has no case
     * in buildMessage.
     */
    enum Operation {
        op_01StartApplication,
        op_52Progress,
        op_53BatchInfo,
        op_54AdditionalData,
        op_55RaportHeadline,
        op_56RaportData,
        op_51EndTransaction,
        op_70CashierDialog,
        op_71CashierDialogResult
    }

    /**
     * Klasa reprezentuje wiadomość pochodzącą z terminala.
     */
    public class TerminalMessage {

        /**
         * Frame layout read by the constructor: index 0 STX, 1 to 3 direction, 4 to 5 task, 6 to 7
         * operation, and 8 the 0x1C separator. The payload starts at 9 and runs to the next 0x1C,
         * the TLV area in hex text follows, and the last two bytes are ETX and LRC.
         */
        final Direction direction;

        final TaskType task;

        final Operation operation;

        /**
         * Obszar danych transakcji.
         */
        final String payload;

        /**
         * Empty when the frame has no TLV area; never null after construction.
         */
        final Tlv[] fields;

        TerminalMessage(byte[] rr) throws CardPaymentException {

            // Frames shorter than 12 bytes are rejected before any fixed index is read, so the
            // reads up to index 8 stay in bounds.
            if (rr.length < 12) {
                throw new CardPaymentException("Nieprawidłowa długość odebranego pakietu");
            }

            String s = StringUtils.bytesToString(StringUtils.subArray(rr, +1, 3));

            if (s.equals("")) {
                direction = Direction.UP0_toTerminal;
            } else if (s.equals("")) {
                direction = Direction.UP1_toPC;
            } else {
                throw new CardPaymentException("Nieprawidłowy nagłówek (UP0/UP1): " + s);
            }

            // Bytes 4 and 5 hold the task code as two ASCII digits; an unknown code throws.
            s = StringUtils.bytesToString(StringUtils.subArray(rr, +4, 2));

            if (s.equals("00")) {
                task = TaskType.tt_00TerminalManagementModule;
            } else if (s.equals("01")) {
                task = TaskType.tt_01CardPayment;
            } else if (s.equals("02")) {
                task = TaskType.tt_02Fleet;
            } else if (s.equals("04")) {
                task = TaskType.tt_04EVoucher;
            } else if (s.equals("05")) {
                task = TaskType.tt_05TransKasa;
            } else if (s.equals("06")) {
                task = TaskType.tt_06Server;
            } else if (s.equals("07")) {
                task = TaskType.tt_07Loyalty;
            } else if (s.equals("08")) {
                task = TaskType.tt_08Bill;
            } else if (s.equals("09")) {
                task = TaskType.tt_09Coupon;
            } else if (s.equals("10")) {
                task = TaskType.tt_10GiftCard;
            } else {
                throw new CardPaymentException("Nieprawidłowy identyfikator zadania w pakiecie: " + s);
            }

            // Bytes 6 and 7 hold the operation code; an unknown code throws.
            s = StringUtils.bytesToString(StringUtils.subArray(rr, +6, 2));
            if (s.equals("01")) {
                operation = Operation.op_01StartApplication;
            } else if (s.equals("51")) {
                operation = Operation.op_51EndTransaction;
            } else if (s.equals("52")) {
                operation = Operation.op_52Progress;
            } else if (s.equals("53")) {
                operation = Operation.op_53BatchInfo;
            } else if (s.equals("54")) {
                operation = Operation.op_54AdditionalData;
            } else if (s.equals("55")) {
                operation = Operation.op_55RaportHeadline;
            } else if (s.equals("56")) {
                operation = Operation.op_56RaportData;
            } else if (s.equals("70")) {
                operation = Operation.op_70CashierDialog;
            } else if (s.equals("71")) {
                operation = Operation.op_71CashierDialogResult;
            } else {
                throw new CardPaymentException("Nieprawidłowy typ operacji w pakiecie: " + s);
            }

            //0x1C - separator identyfikatora operacji od pola danych
            if (rr[8] != 0x1C) {
                //nieprawidłowa wiadomość
                throw new CardPaymentException("");
            }

            // Collects bytes from index 9 until the next 0x1C or the array end; the separator
            // itself is not included.
            StringBuilder sResultEBC = new StringBuilder();
            for (int i = 9; i < rr.length; i++) {
                if (rr[i] == 0x1C) {
                    break;
                }
                sResultEBC.append((char) rr[i]);
            }

            payload = sResultEBC.toString();

            //wczytywanie dodatkowych parametrów
            List<Tlv> tlvs = new ArrayList<>();
            // 10 is the payload start (9) plus one for the separator after it. Two bytes are left
            // off for ETX and LRC. With a 3-character payload and a 21-byte frame, fieldsIndex is
            // 13 and rozmiarFields is 6, covering indexes 13 to 18.
            int fieldsIndex = 10 + sResultEBC.length();
            int rozmiarFields = rr.length - fieldsIndex - 2;

            if (rozmiarFields > 0) {

                rr = StringUtils.subArray(rr, fieldsIndex, rozmiarFields);
                // The TLV area arrives as hex text, so it is decoded to raw bytes before Tlv.parse
                // reads it.
                rr = StringUtils.normalizeBytes(rr);
                byte[] rr2 = StringUtils.hexToBytes(rr);

                int skipped;
                for (int i = 0; i < rr2.length; i += skipped) {
                    Tlv tlv = Tlv.parse(rr2, i);
                    tlvs.add(tlv);
                    skipped = tlv.getValue().length;
                }
            }

            fields = tlvs.toArray(new Tlv[tlvs.size()]);
        }
    }

}
