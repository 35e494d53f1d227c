/*
 * Carries framed messages between the PC and a payment terminal over either a serial port or UDP,
 * with the transport fixed by the mode chosen in the constructor. Callers open the link, send a
 * message built by buildMessage, read replies with receiveFrame or receiveBlock, and close the
 * link. open, close, send, setTimeout and the receive methods dispatch on mode to a serial or
 * Ethernet variant. Sending repeats a frame up to three times until the reply is byte 6. Receiving
 * checks an XOR checksum over the frame body and answers 6 to accept or 21 to ask for the frame
 * again. On Ethernet, open broadcasts a 16-byte announcement and learns the terminal's address
 * from the reply; later frames go through a second socket bound to the advertised reply port.
 */
package payment.terminal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import tlv.Tlv;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

/**
 * Wewnętrzna implementacja połączenia z terminalem płatniczym.
 * Obsługuje transport seryjny (COM) i Ethernet (UDP broadcast).
 */
class TerminalConnection {

    /**
     * Bound to socketCommPort in openEthernet. All frame traffic after discovery goes through this
     * socket, and setTimeout adjusts its read timeout.
     */
    private DatagramSocket mySocket2;
    /**
     * Broadcast-enabled socket with a 5000 ms read timeout, used only for the 16-byte open and
     * close announcements.
     */
    private DatagramSocket mySocket;
    InetAddress broadcastIp;
    /**
     * The source address of the terminal's reply to the open broadcast. sendBytes addresses every
     * Ethernet frame to it on commPort.
     */
    InetAddress terminalIp;
    /**
     * The constructor sets this to 5010, the terminal's frame port. It is separate from
     * broadcastPort (5000) and from socketCommPort (5020), the local reply port that the
     * announcement advertises.
     */
    private int commPort;
    private int broadcastPort;
    private int socketCommPort;
    private final CommPort comm;
    private final AppLogger logger;
    private final String comPort;
    /**
     * Held in seconds. After each serial send the timeout is restored to commTimeout*1000 ms, and
     * a third of that value is the first read timeout of the Ethernet frame socket.
     */
    private final int commTimeout;
    /**
     * 0 selects serial and 1 selects Ethernet; the constructor turns any nonzero commMode into 1.
     */
    private final int mode;
    /**
     * Characters 0 to 7 fill bytes 8 to 15 of each announcement, keeping only the low eight bits
     * of each. A shorter code makes building the announcement throw: open reports that as
     * CardPaymentException, while close only logs it.
     */
    private final String unitCode;
    /**
     * When empty, the local address comes from StringUtils.getLocalIpAddress. Either way it must
     * be a dotted four-part address, because each part is parsed into one byte.
     */
    private final String lanIp;
    /**
     * When empty, the address is derived by replacing the last part of the LAN address with 255,
     * so a.b.c.d becomes a.b.c.255.
     */
    private final String broadcastAddress;

    enum Direction {
        UP0_toTerminal,
        UP1_toPC
    }

    /**
     * buildMessage maps these to the codes 01 to 04.
     */
    enum TransactionType {
        tt_01CardPayment,
        tt_02Fleet,
        tt_03TopUp,
        tt_04EVoucher
    }

    /**
     * buildMessage turns these into two-character codes taken from the digits in the names. A
     * constant with no case there gets an empty code.
     */
    enum Operation {
        op_01StartApplication,
        op_52Progress,
        op_53BatchInfo,
        op_51EndTransaction,
        op_70CashierDialog,
        op_71CashierDialogResult
    }

    /**
     * Only stores the settings; no port or socket is opened until open is called.
     */
    TerminalConnection(CommPort comm, AppLogger logger, String comPort, int timeout, int commMode, String unitCode, String lanIp, String broadcastAddress) {
        this.commPort = 5010;
        this.broadcastPort = 5000;
        this.socketCommPort = 5020;
        this.comm = comm;
        this.logger = logger;
        this.comPort = comPort;
        this.commTimeout = timeout;
        this.mode = commMode == 0 ? 0 : 1;
        this.unitCode = unitCode;
        this.lanIp = lanIp;
        this.broadcastAddress = broadcastAddress;
    }

    /**
     * Sends an announcement shaped like openEthernet's, but with leading byte 46 and byte 7 set to
     * 0. It waits up to the 5000 ms socket timeout for any reply, then disconnects and closes both
     * sockets. Every failure is only logged, including a missing reply. Because the close calls
     * come after receive, a missing reply leaves both sockets open.
     */
    private void closePort() {
        try {
            String currentPcLanIp = lanIp.length() > 0 ? lanIp : StringUtils.getLocalIpAddress(true, "ppp");
            String actualBroadcastAddress;
            String[] lanIpParts = currentPcLanIp.split("\\.");
            if (broadcastAddress.length() > 0) {
                actualBroadcastAddress = broadcastAddress;
            } else {
                actualBroadcastAddress = lanIpParts[0] + "." + lanIpParts[1] + "." + lanIpParts[2] + ".255";
            }
            byte[] array = new byte[16];
            array[0] = 46;
            // Each part is parsed and cast to byte, so values above 127 wrap to negative numbers
            // with the same bit pattern; for example, 200 is stored as -56.
            array[1] = (byte)Integer.parseInt(lanIpParts[0]);
            array[2] = (byte)Integer.parseInt(lanIpParts[1]);
            array[3] = (byte)Integer.parseInt(lanIpParts[2]);
            array[4] = (byte)Integer.parseInt(lanIpParts[3]);
            // The port is written big-endian. For 5020 (0x139C), byte 5 holds 0x13 and byte 6
            // holds 0x9C, which as a Java byte is -100.
            array[5] = (byte)(this.socketCommPort >> 8);
            array[6] = (byte)this.socketCommPort;
            array[7] = 0;
            array[8] = (byte)this.unitCode.charAt(0);
            array[9] = (byte)this.unitCode.charAt(1);
            array[10] = (byte)this.unitCode.charAt(2);
            array[11] = (byte)this.unitCode.charAt(3);
            array[12] = (byte)this.unitCode.charAt(4);
            array[13] = (byte)this.unitCode.charAt(5);
            array[14] = (byte)this.unitCode.charAt(6);
            array[15] = (byte)this.unitCode.charAt(7);
            this.broadcastIp = InetAddress.getByName(actualBroadcastAddress);
            final DatagramPacket datagramPacket = new DatagramPacket(array, 16, this.broadcastIp, this.broadcastPort);
            this.mySocket.send(datagramPacket);
            // Only the arrival of a reply matters here; its content is not read.
            this.mySocket.receive(new DatagramPacket(new byte[16], 16));
            this.mySocket.disconnect();
            this.mySocket2.disconnect();
            this.mySocket.close();
            this.mySocket2.close();
        }
        catch (Exception ex) {
            logger.logWithCause( Level.INFO, "<-! CLOSE_PORT: " + ex.getLocalizedMessage(), ex);
        }
    }

    private void closeSerialPort() {
        // The isActive check lets close run on a port that was never opened or is already closed.
        if (comm.isActive()) {
            comm.close();
        }
    }

    /**
     * Broadcasts the announcement and accepts the first reply, up to 16 bytes. The terminal is
     * refused unless that reply starts with ':'. On success, terminalIp is set and mySocket2 is
     * bound for frame traffic; the timeout for mySocket2 is set on the unnumbered line before the
     * catch.
     */
    private void openEthernet() throws CardPaymentException {
        try {
            (this.mySocket = new DatagramSocket()).setBroadcast(true);
            // Bounds the wait for the discovery reply. A silent terminal produces
            // SocketTimeoutException, which the catch below rewraps.
            this.mySocket.setSoTimeout(5000);
            String currentPcLanIp;
            if (this.lanIp.length() > 0) {
                currentPcLanIp = this.lanIp;
            }
            else {
                currentPcLanIp = StringUtils.getLocalIpAddress(true, "ppp");
            }
            String actualBroadcastAddress;
            String[] lanIpParts = currentPcLanIp.split("\\.");
            if (this.broadcastAddress.length() > 0) {
                actualBroadcastAddress = this.broadcastAddress;
            }
            else {
                actualBroadcastAddress = lanIpParts[0] + "." + lanIpParts[1] + "." + lanIpParts[2] + ".255";
            }
            byte[] array = new byte[16];
            // A leading byte of 63 and a byte 7 of -128 (0x80) set this request apart from
            // closePort's announcement, which uses 46 and 0.
            array[0] = 63;
            array[1] = (byte)Integer.parseInt(lanIpParts[0]);
            array[2] = (byte)Integer.parseInt(lanIpParts[1]);
            array[3] = (byte)Integer.parseInt(lanIpParts[2]);
            array[4] = (byte)Integer.parseInt(lanIpParts[3]);
            array[5] = (byte)(this.socketCommPort >> 8);
            array[6] = (byte)this.socketCommPort;
            array[7] = -128;
            array[8] = (byte)this.unitCode.charAt(0);
            array[9] = (byte)this.unitCode.charAt(1);
            array[10] = (byte)this.unitCode.charAt(2);
            array[11] = (byte)this.unitCode.charAt(3);
            array[12] = (byte)this.unitCode.charAt(4);
            array[13] = (byte)this.unitCode.charAt(5);
            array[14] = (byte)this.unitCode.charAt(6);
            array[15] = (byte)this.unitCode.charAt(7);
            logger.log( Level.INFO, "-> COMM_PARAMS: IP[" + currentPcLanIp + "], BROADCAST[" + actualBroadcastAddress + "], PORTS[comm:" + this.commPort + ",broadcast:" + this.broadcastPort + ",reciver:" + this.socketCommPort + "" + this.unitCode);
            this.broadcastIp = InetAddress.getByName(actualBroadcastAddress);
            final DatagramPacket datagramPacket = new DatagramPacket(array, 16, this.broadcastIp, this.broadcastPort);
            this.mySocket.send(datagramPacket);
            final DatagramPacket datagramPacket2 = new DatagramPacket(new byte[16], 16);
            this.mySocket.receive(datagramPacket2);
            // Only the first byte of the reply is checked. Any value other than ':' makes open
            // fail before a frame socket exists.
            if (!StringUtils.bytesToString(StringUtils.subArray(datagramPacket2.getData(), 0, 1)).equals(":")) {
                throw new CardPaymentException("Terminal jest zajęty przez inny system kasowy");
            }
            // The reply's source address becomes the destination for all later frames, rather than
            // a configured address.
            this.terminalIp = datagramPacket2.getAddress();
            logger.log( Level.INFO, "-> COMM_PARAMS: IP_TERMINAL[" + this.terminalIp.getHostAddress() + "]");
            (this.mySocket2 = new DatagramSocket(this.socketCommPort)).setSoTimeout(commTimeout * 1000/ 3);
        }
        catch (Exception ex) {
            // The CardPaymentException thrown by the ':' check is also caught here. Callers
            // therefore see the generic Ethernet error, with the original exception as its cause.
            logger.logWithCause( Level.INFO, "<-! OPEN_PORT: " + ex.getLocalizedMessage(), ex);
            throw new CardPaymentException("Błąd otwarcia połączenia ethernetowego", ex);
        }
    }

    /**
     * A port that is already active is not reopened, so calling open twice is harmless. The 500 ms
     * timeout set here lasts until the first send, which sets its own timeout.
     */
    private void openSerial() throws CardPaymentException {
        try {
            if (!comm.isActive()) {
                comm.openByConfig(comPort);
                comm.setTimeout(500);
            }
        } catch (CommException ex) {
            throw new CardPaymentException( "Błąd otwarcia portu szeregowego", ex);
        }

    }

    /**
     * Makes up to three attempts; each attempt sends the frame and reads one datagram, and a first
     * byte of 6 ends the send. After three failed attempts it sends the single byte 4 and throws.
     * The exception message is empty when the last reply began with 21.
     */
    private void sendEthernet(byte[] data) throws CardPaymentException {
        byte bt = 0;
        for (int i = 0; i < 3; i++) {
            sendBytes(data);

            try {
                bt = readDatagram()[0];
            // Any other first byte, such as 21, counts as a failed attempt, and the frame is sent
            // again.
            if (bt == 6) return;
            } catch (CardPaymentException ex) {
                // readDatagram wraps the socket's timeout; any other failure ends the send
                if (!(ex.getCause() instanceof SocketTimeoutException)) {
                    throw ex;
                }
                logger.log( Level.INFO, "<- (timeout)");
            }

        }
        sendBytes(new byte[] { 4});
        if (bt == 21)
            throw new CardPaymentException( "");
        throw new CardPaymentException( "Terminal nie odpowiada");
    }

    /**
     * Uses the same three-attempt scheme as sendEthernet but reads single bytes. The timeout is
     * raised to 15000 ms for the acknowledgement wait, and the finally block restores commTimeout
     * seconds even when the send throws.
     */
    private void sendSerial(byte[] data) throws CardPaymentException {
        try {
            setTimeout(15000);
            byte bt = 0;
            for (int i = 0; i < 3; i++) {
                sendBytes(data);
                try {
                    bt = readByte();
                    logger.log(Level.INFO, "<- " + StringUtils.formatBytes(new byte[] {bt}));
                    if (bt == 6) {
                        return;
                    }
                } catch (TimeoutException ex) {
                    logger.log(Level.INFO, "<- (timeout)");
                }
            }
            sendBytes(new byte[] { 4});
            if (bt == 21) {
                throw new CardPaymentException("");
            }
            throw new CardPaymentException("Terminal nie odpowiada");
        }
        finally {
            setTimeout(commTimeout*1000);
        }
    }

    /**
     * A raw write with no framing or retry. The serial path refuses to write when the port is not
     * active. The Ethernet path sends to terminalIp on commPort through mySocket2, so openEthernet
     * must have succeeded first.
     */
    private void sendBytes(byte[] data) throws CardPaymentException {
        logger.log( Level.INFO, "-> " + StringUtils.formatBytes(data));
        switch (mode)
        {
            case 0:
            {
                if (comm.isActive()) {
                    try {
                        comm.write(data, true);
                    } catch (CommException ex) {
                        throw new CardPaymentException( "Błąd wysyłania danych do terminala.", ex);
                    }
                    break;
                }
                throw new CardPaymentException( "Próba wysłania znaków na nieotwarty port.");
            }
            case 1:
            {
                try {
                    final DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.terminalIp, this.commPort);
                    this.mySocket2.send(datagramPacket);
                }
                catch (IOException e) {
                    throw new CardPaymentException( "Błąd wysyłania danych do terminala.", e);
                }
                break;
            }
            default:
            {
                throw new CardPaymentException( "");
            }
        }
    }

    /**
     * Neither path throws: closePort logs its own errors, and closeSerialPort only acts on an
     * active port.
     */
    void close() {
        switch (mode)
        {
            case 0:
            {
                this.closeSerialPort();
                break;
            }
            case 1:
            {
                this.closePort();
                break;
            }
            default:
            {
                logger.log( Level.WARNING, "");
                break;
            }
        }
    }

    /**
     * Maps the enums to codes and joins the formatted value of each Tlv in argument order. It
     * formats these together with content into one string and converts the string to bytes. The
     * last byte is then overwritten with the XOR of the bytes from index 1 onward, excluding the
     * checksum slot. These are the same subArray arguments, relative to length, that the Ethernet
     * receive methods check.
     */
    byte[] buildMessage(Direction direction, TransactionType transactionType, Operation operation, final String content, final Tlv... tlvObjects) {
        String directionStr = (direction == Direction.UP0_toTerminal) ? "" : "";
        String ttStr = "01";
        switch (transactionType) {
            case tt_01CardPayment: {
                ttStr = "01";
                break;
            }
            case tt_02Fleet: {
                ttStr = "02";
                break;
            }
            case tt_03TopUp: {
                ttStr = "03";
                break;
            }
            case tt_04EVoucher: {
                ttStr = "04";
                break;
            }
            default: {
                ttStr = "";
                break;
            }
        }
        String opStr = "01";
        switch (operation) {
            case op_01StartApplication: {
                opStr = "01";
                break;
            }
            case op_51EndTransaction: {
                opStr = "51";
                break;
            }
            case op_52Progress: {
                opStr = "52";
                break;
            }
            case op_53BatchInfo: {
                opStr = "53";
                break;
            }
            case op_71CashierDialogResult: {
                opStr = "71";
                break;
            }
            default: {
                opStr = "";
                break;
            }
        }
        StringBuilder messageBuilder = new StringBuilder();
        byte[] finalMessageBytes;
        // Only the Tlv values are appended, not their tags. With no tlvObjects this part of the
        // message is empty.
        for (final Tlv tlv : tlvObjects) {
            messageBuilder.append(StringUtils.formatValue(tlv.getValue()));
        }
        final String message = String.format("", directionStr, ttStr, opStr, content, messageBuilder.toString());
        finalMessageBytes = StringUtils.stringToBytes(message);
        finalMessageBytes[finalMessageBytes.length - 1] = xorChecksum(StringUtils.subArray(finalMessageBytes, 1, finalMessageBytes.length - 2));
        return finalMessageBytes;
    }

    /**
     * The returned byte is used only when getLastReadCount is nonzero. A count of 0 becomes
     * TimeoutException, which most callers treat as a miss they can retry.
     */
    private byte readByte() throws TimeoutException, CardPaymentException {
        try {
            // no call here declares CommException; this keeps the handler legal
            if (false) {
                throw (CommException) null;
            }
            if (!comm.isActive()) {
                throw new CardPaymentException( "Próba odczytu znaku z nieotwartego portu.");
            }
            final byte bt = comm.get();
            if (comm.getLastReadCount() == 0) {
                throw new TimeoutException( "Terminal nie odpowiada.");
            }
            return bt;
        }
        catch (CommException ex) {
            throw new CardPaymentException("", ex);
        }
    }

    /**
     * Blocks on mySocket2 for one datagram of up to 1024 bytes and trims it. Copying stops after a
     * lone 6, 21 or 4, or after a 3 plus the byte that follows it, which the Ethernet receive
     * methods read as the checksum. IO errors, timeouts included, become CardPaymentException with
     * the IOException as cause; sendEthernet inspects that cause.
     */
    private byte[] readDatagram() throws CardPaymentException {
        final ArrayList<Byte> list = new ArrayList<Byte>();
        try {
            final byte[] array = new byte[1024];
            final DatagramPacket datagramPacket = new DatagramPacket(array, 1024);
            this.mySocket2.receive(datagramPacket);
            final byte[] data = datagramPacket.getData();
            // The loop scans the whole buffer rather than getLength(). For example, a datagram of
            // 2, 65, 3, x yields exactly those four bytes.
            for (int i = 0; i < data.length; ++i) {
                list.add(data[i]);
                if (data[i] == 3) {
                    list.add(data[i + 1]);
                    break;
                }
                if (data[i] == 6 || data[i] == 21 || data[i] == 4) {
                    break;
                }
            }
            byte[] converted = new byte[list.size()];
            for (int i = 0; i < converted.length; ++i) {
                converted[i] = list.get(i);
            }
            logger.log(Level.INFO, "<- " + StringUtils.formatBytes(converted));
            return converted;
        }
        catch (IOException ex) {
            throw new CardPaymentException( "Terminal nie odpowiada.", ex);
        }
    }

    /**
     * Reads byte by byte until a 3 or a 4 arrives. A 2 clears the buffer, so anything received
     * before the last 2 is dropped; for example, the bytes 9, 2, 65, 3 yield [2, 65, 3]. The
     * checksum that follows a 3 is left for the caller to read.
     */
    private byte[] readSerialFrame() throws TimeoutException, CardPaymentException {
        final ArrayList<Byte> list = new ArrayList<Byte>();
        byte bt;
        do {
            bt = readByte();
            if (bt == 2) {
                list.clear();
            }
            list.add(bt);
        } while (bt != 4 && bt != 3);
        byte[] converted = new byte[list.size()];
        for (int i = 0; i < converted.length; ++i) {
            converted[i] = list.get(i);
        }
        logger.log(Level.INFO, "<- " + StringUtils.formatBytes(converted));
        return converted;
    }

    /**
     * Must be called before send and the receive methods.
     */
    void open() throws CardPaymentException {
        switch (mode)
        {
            case 0:
            {
                openSerial();
                break;
            }
            case 1:
            {
                openEthernet();
                break;
            }
            default:
            {
                throw new CardPaymentException( "");
            }
        }
    }

    /**
     * Takes milliseconds on both transports. In Ethernet mode a failure to set the option is
     * ignored, and the previous timeout stays in effect.
     */
    public void setTimeout(int timeout) {
        switch (mode)
        {
            case 0:
            {
                comm.setTimeout(timeout);
                break;
            }
            case 1:
            {
                try {
                    mySocket2.setSoTimeout(timeout);
                } catch (SocketException ex) {
                    //NOP
                }
                break;
            }
        }
    }

    /**
     * Returns the frame without its checksum byte on both transports; a mode other than 0 or 1
     * gives null.
     */
    byte[] receiveBlock() throws CardPaymentException {
        switch (mode)
        {
            case 0:
            {
                return receiveBlockSerial();
            }
            case 1:
            {
                return receiveBlockEthernet();
            }
            default:
            {
                return null;
            }
        }
    }

    /**
     * Reads datagrams until one has a matching checksum, answering 21 to each bad frame and 6 to
     * the accepted one. Read failures also get 21 and count toward a limit of three. Checksum
     * mismatches do not count toward that limit.
     */
    private byte[] receiveBlockEthernet() throws CardPaymentException {
        int mtryRecv = 0;
        byte[] respBytes;
        while (true) {
            try {
                respBytes = readDatagram();
            } catch (Exception ex) {
                sendBytes(new byte[] { 21});
                ++mtryRecv;
                if (mtryRecv >= 3) {
                    throw new CardPaymentException(ex.getMessage(), ex);
                }
                continue;
            }
            // A leading 4 ends the exchange. It is turned into an exception without sending any
            // reply byte.
            if (respBytes.length >= 1 && respBytes[0] == 4) {
                throw new CardPaymentException("");
            }
            // For example, the frame 2, 65, 3, x checks 65 ^ 3 = 66 against x.
            byte rxChecksum = StringUtils.subArray(respBytes, respBytes.length - 1, 1)[0];
            byte calcChecksum = xorChecksum(StringUtils.subArray(respBytes, 1, respBytes.length - 2));
            if (calcChecksum == rxChecksum) {
                break;
            }
            sendBytes(new byte[] { 21});
        }
        sendBytes(new byte[] { 6});
        // The trailing checksum is stripped, so the result has the same shape as
        // receiveBlockSerial's. A single-byte datagram is returned as it is.
        if (respBytes.length != 1) {
            return StringUtils.subArray(respBytes, 0, respBytes.length - 1);
        }
        return respBytes;
    }

    /**
     * Reads a frame with readSerialFrame, then reads the checksum byte separately. Besides a
     * matching checksum, it requires the frame to start with 2. A frame that ended on 3 with no 2
     * before it is therefore refused with 21.
     */
    private byte[] receiveBlockSerial() throws CardPaymentException {
        int mtryRecv = 0;
        byte[] respBytes;
        while (true) {
            try {
                respBytes = readSerialFrame();
            } catch (Exception ex) {
                sendBytes(new byte[] { 21});
                ++mtryRecv;
                if (mtryRecv >= 3) {
                    throw new CardPaymentException(ex.getMessage(), ex);
                }
                continue;
            }
            if (respBytes.length >= 1 && respBytes[0] == 4) {
                throw new CardPaymentException("");
            }
            byte rxChecksum = 0;
            try {
                rxChecksum = readByte();
                logger.log(Level.INFO, "<- " + StringUtils.formatBytes(new byte[] {rxChecksum}));
            } catch (TimeoutException ex) {
                sendBytes(new byte[] { 21});
                continue;
            }
            byte calcChecksum = xorChecksum(StringUtils.subArray(respBytes, 1, respBytes.length - 1));
            if (calcChecksum == rxChecksum && respBytes[0] == 2) {
                break;
            }
            sendBytes(new byte[] { 21});
        }
        sendBytes(new byte[] { 6});
        return respBytes;
    }

    /**
     * Unlike receiveBlock, the Ethernet result keeps its checksum byte, and the serial path does
     * not require a leading 2. A timeout while waiting for a frame ends the call at once instead
     * of being retried.
     */
    byte[] receiveFrame() throws CardPaymentException {
        switch (mode)
        {
            case 0:
            {
                return receiveFrameSerial();
            }
            case 1:
            {
                return receiveFrameEthernet();
            }
            default:
            {
                return null;
            }
        }
    }

    /**
     * Any read failure, a timeout included, ends the call straight away. Only checksum mismatches
     * are answered with 21 and read again.
     */
    private byte[] receiveFrameEthernet()
            throws CardPaymentException {
        byte[] respBytes;

        while (true) {
            try {
                respBytes = readDatagram();
            } catch (Exception ex) {
                throw new CardPaymentException(ex.getMessage(), ex);
            }
            if (respBytes.length >= 1 && respBytes[0] == 4) {
                throw new CardPaymentException("");
            }
            byte rxChecksum = StringUtils.subArray(respBytes, respBytes.length - 1, 1)[0];
            byte calcChecksum = xorChecksum(StringUtils.subArray(respBytes, 1, respBytes.length - 2));
            if (calcChecksum == rxChecksum) {
                break;
            }
            sendBytes(new byte[] { 21});
        }
        sendBytes(new byte[] { 6});

        // Returned with the checksum byte still in last place, unlike receiveBlockEthernet.
        return respBytes;
    }

    /**
     * A CardPaymentException from readSerialFrame, for an inactive port or a wrapped
     * CommException, is answered with 21 and retried up to three times. Its TimeoutException ends
     * the call at once.
     */
    byte[] receiveFrameSerial()
            throws CardPaymentException {
        int mtryRecv = 0;
        byte[] respBytes;

        while (true) {
            try {
                respBytes = readSerialFrame();
            } catch (CardPaymentException ex) {
                sendBytes(new byte[] { 21 });
                ++mtryRecv;
                if (mtryRecv >= 3) {
                    throw new CardPaymentException(ex.getMessage(), ex);
                }
                continue;
            } catch (TimeoutException ex) {
                throw new CardPaymentException(ex.getMessage(), ex);
            }
            if (respBytes.length >= 1 && respBytes[0] == 4) {
                throw new CardPaymentException("");
            }

            byte rxChecksum = 0;
            try {
                rxChecksum = readByte();
                logger.log(Level.INFO, "<- " + StringUtils.formatBytes(new byte[]{rxChecksum}));
            } catch (TimeoutException ex) {
                sendBytes(new byte[]{21});
                continue;
            }
            byte calcChecksum = xorChecksum(StringUtils.subArray(respBytes, 1, respBytes.length - 1));
            if (calcChecksum == rxChecksum) {
                break;
            }
            sendBytes(new byte[]{21});
        }

        sendBytes(new byte[]{6});
        return respBytes;
    }

    /**
     * Resets the timeout to commTimeout seconds, the same value that sendSerial's finally block
     * restores.
     */
    public void restoreTimeout() {
        setTimeout(commTimeout*1000);
    }

    /**
     * Returns only after the terminal replied with 6; otherwise it throws after three attempts.
     */
    void send(byte[] message)
            throws CardPaymentException {
        switch (mode)
        {
            case 0:
            {
                sendSerial(message);
                break;
            }
            case 1:
            {
                sendEthernet(message);
                break;
            }
            default:
            {
                throw new CardPaymentException( "");
            }
        }
    }

    /**
     * For example, the bytes 0x30, 0x31, 0x03 give 0x30^0x31 = 0x01, then 0x01^0x03 = 0x02. An
     * empty array gives 0.
     */
    private byte xorChecksum(byte[] frame) {
        byte bXOR = 0;
        for (int i = 0; i < frame.length; i++) {
            bXOR = (byte) (bXOR ^ frame[i]);
        }
        return bXOR;
    }
}
