/*
 * Exchanges framed messages with a payment terminal over either a serial port or a TCP socket,
 * picked once by the medium value given to the constructor. A caller opens the link, sends a
 * command built by buildFrame through sendFrame, reads the reply with receiveResponse, and closes.
 * Serial frames are STX, payload, ETX and an XOR check byte, each acknowledged with ACK or NAK and
 * retried. Ethernet frames carry a two-byte big-endian length prefix instead. The timeout field is
 * shared by both links and by the Ethernet receive deadline, and sendWithAck swaps it temporarily.
 */
package firstdata;

import comm.CommException;
import comm.CommPort;
import io.printer.connection.AppLogger;
import app.tlv.CardPaymentException;
import fiscal.text.StringUtils;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

class TerminalConnection {

    /**
     * Only these two medium values are handled; any other value makes open and sendFrame throw,
     * receive and buildFrame return null, and close just log a warning.
     */
    private static final int MEDIUM_SERIAL = 0;
    private static final int MEDIUM_ETHERNET = 1;

    private final CommPort serialPort;
    private final AppLogger logger;
    private final int medium;
    private final String portName;
    private final String host;
    private final int port;
    /**
     * Stays null until openEthernet succeeds, so Ethernet calls to setTimeout or getTimeout made
     * before open fail inside their swallowed catch blocks.
     */
    private Socket socket = null;
    /**
     * Milliseconds, handed to the serial port and the socket, and also compared against elapsed
     * wall time in receiveEthernet.
     */
    private int timeout;

    /**
     * Gathers one or more received frames into a single reply: each frame's split fields are kept
     * as a row, and TLV hex text from all frames is appended to data until a frame says no more
     * follow, after which addTlvs decodes it once.
     */
    public class TerminalResponse {

        private int responseCode;
        private ArrayList<String[]> fields = null;
        private ArrayList<TlvElement[]> tlvs = null;
        private String data = "";
        private boolean hasTlv = false;
        private boolean complete = true;

        TerminalResponse() {
            fields = new ArrayList<>();
            tlvs = new ArrayList<>();
        }

        /**
         * The response code is taken from field index 1; a non-numeric code or continuation field
         * is not caught here and escapes as an unchecked exception.
         */
        public void parse(byte[] frame) throws CardPaymentException {
            try {
                String s = new String(frame, "UTF-8");
                String[] fieldsArr;
                fieldsArr = StringUtils.split(s, "[|]");
                responseCode = Integer.parseInt(fieldsArr[1]);
                fields.add(fieldsArr);
                {
                    // Kody, w których występują TLV-y
                    if (responseCode == 2810000 || responseCode == 2880300 || responseCode == 2880400
                            || responseCode == 2821311 || responseCode == 2810200) {
                        // Field 2 counts frames still to come, so a value of 2 leaves complete
                        // false and receiveResponse reads another frame into this same object.
                        hasTlv = true;
                        int l = Integer.parseInt(fieldsArr[2]);
                        if (l>0) complete = false;
                        else complete = true;
                        
                        
                        String tlvHex = "";
                        int tlvLength = -1;
                        try {
                            // Code 2821311 carries the TLV length and hex at fields 3 and 4; the
                            // other TLV codes carry them at fields 5 and 6.
                            if (responseCode == 2810000 || responseCode == 2880300 || responseCode == 2880400
                                    || responseCode == 2810200) {
                                tlvLength = Integer.parseInt(fieldsArr[5]);
                                tlvHex = fieldsArr[6];
                            } else if (responseCode == 2821311) {
                                tlvLength = Integer.parseInt(fieldsArr[3]);
                                tlvHex = fieldsArr[4];
                            }
                        } catch (Exception e) {
                            // When those fields are missing or not numeric, the frame stays
                            // recorded but adds no TLV text; complete has already been set, so
                            // reading still stops or continues correctly.
                            return;
                        }

                        // The declared length counts hex characters, so a length of 6 matches a
                        // hex text such as "DF0101" of six characters.
                        if (tlvLength != tlvHex.length()) {
                            throw new CardPaymentException("Zła długość danych TLV.");
                        }
                        // Concatenating keeps a TLV that is split over several frames in one piece
                        // for decoding.
                        data += tlvHex;
                    }

                }
            } catch (UnsupportedEncodingException ex) {
                throw new CardPaymentException("Błąd odczytu danych");
            }
        }

        public void addTlvs() {
            if (hasTlv) {
                ArrayList<TlvElement> tlvList = new ArrayList<>();
                byte[] bytes;
                // The accumulated hex text is turned into raw TLV bytes by the StringUtils helpers
                // before being walked.
                bytes = StringUtils.toTlvBytes(StringUtils.hexToBytes(data.getBytes()));

                // Each element parses itself at offset i and reports its own size, which moves i
                // to the next element.
                for (int i = 0; i < bytes.length;) {
                    TlvElement e = new TlvElement();
                    e.parse(bytes, i);
                    tlvList.add(e);
                    i += e.size();

                }
                // Each call appends one array, so getTlvs holds one entry per decode.
                tlvs.add(tlvList.toArray(new TlvElement[tlvList.size()]));

            }

        }

        public String getField(int row, int col) {
            return fields.get(row)[col];
        }

        public boolean isComplete() {
            return complete;
        }

        public int getCode() {
            return responseCode;
        }

        public int getFieldCount() {
            return fields.size();
        }

        public ArrayList<TlvElement[]> getTlvs() {
            return tlvs;
        }

        /**
         * Returns the integer value of the first element with a matching tag, searching arrays in
         * order, or -1 when no element matches.
         */
        public int getTlvTextValue(int tag) {
            for (TlvElement[] array : tlvs) {
                for (TlvElement tlv : array) {
                    if (tlv.getTagValue() == tag) {
                        return tlv.getIntValue();
                    }
                }
            }
            return -1;
        }

        /**
         * Same search as getTlvTextValue but returns the string value, or null when the tag is
         * absent.
         */
        public String getTlvText(int tag) {
            for (TlvElement[] array : tlvs) {
                for (TlvElement tlv : array) {
                    if (tlv.getTagValue() == tag) {
                        return tlv.getStringValue();
                    }
                }
            }
            return null;
        }
    };

    /**
     * Only stores settings; no port or socket is touched until open is called.
     */
    TerminalConnection(CommPort serial, AppLogger logger, int medium,
            String portName, int timeout,
            String host, int port) {
        this.serialPort = serial;
        this.logger = logger;
        this.medium = medium;
        this.portName = portName;
        this.timeout = timeout;
        this.host = host;
        this.port = port;
    }

    /**
     * Close errors are ignored and the socket field keeps its reference.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
        }
    }

    private void closeSerial() {
        if (serialPort.isActive()) {
            serialPort.close();
        }
    }

    private void openEthernet() throws CardPaymentException {
        try {
            // Logs the timeout and local network information before connecting, to help diagnose
            // connection failures.
            logger.log(Level.INFO, "<- [Timeout: " + timeout
                    + " | IP: " + StringUtils.getNetworkInfo(true, "ppp") + "]");
            socket = new Socket(host, port);
            // A read on the socket then blocks at most timeout milliseconds before throwing a
            // timeout exception.
            socket.setSoTimeout(timeout);
        } catch (Exception ex) {
            throw new CardPaymentException("Błąd otwarcia połączenia ethernetowego", ex);
        }
    }

    private void openSerial() throws CardPaymentException {
        try {
            // An already active port is reused as is, so a timeout changed earlier is not
            // re-applied here.
            if (!serialPort.isActive()) {
                serialPort.openByConfig(portName);
                serialPort.setTimeout(timeout);
            }

        } catch (CommException ex) {
            throw new CardPaymentException("Błąd otwarcia portu szeregowego", ex);
        }
    }

    public void open() throws CardPaymentException {
        switch (medium) {
            case MEDIUM_SERIAL:
                openSerial();
                break;
            case MEDIUM_ETHERNET:
                openEthernet();
                break;
            default:
                throw new CardPaymentException("Nieznane medium komunikacyjne (Ethernet, czy RS-232).");
        }
    }

    /**
     * The field is stored first, so the value survives even when applying it to the device fails,
     * and is used by a later open and by receiveEthernet's deadline.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        try {
            switch (medium) {
                case MEDIUM_SERIAL:
                    serialPort.setTimeout(timeout);
                    break;
                case MEDIUM_ETHERNET:
                    socket.setSoTimeout(timeout);
                    break;
                default:
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Prefers the timeout the device actually reports, falling back to the stored field on any
     * failure or unknown medium.
     */
    public int getTimeout() {
        try {
            switch (medium) {
                case MEDIUM_SERIAL:
                    return serialPort.getTimeout();
                case MEDIUM_ETHERNET:
                    return socket.getSoTimeout();
                default:
            }
        } catch (Exception ex) {
        }
        return timeout;
    }

    private byte readSerialByte() throws TimeoutException, CardPaymentException {
        try {
            if (!serialPort.isActive()) {
                throw new CardPaymentException("Próba odczytu znaku z nieotwartego portu.");
            }
            byte result = serialPort.get();
            // A read count of zero after get means nothing arrived within the port timeout, which
            // is reported as TimeoutException so callers can retry rather than abort.
            if (serialPort.getLastReadCount() == 0) {
                throw new TimeoutException("Terminal nie odpowiada.");
            }
            return result;
        } catch (TimeoutException | CardPaymentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CardPaymentException("Błąd komunikacji.", ex);
        }
    }

    private void writeSerial(byte[] data) throws CardPaymentException {
        logger.log(Level.INFO, "-> " + StringUtils.toHex(data));
        if (!serialPort.isActive()) {
            throw new CardPaymentException("Próba wysłania znaków na nieotwarty port.");
        }
        try {
            serialPort.write(data, false);
        } catch (CommException ex) {
            throw new CardPaymentException("Błąd wysyłania danych do terminala.", ex);
        }
    }

    private void writeEthernet(byte[] data) throws CardPaymentException {
        byte[] result = data;

        logger.log(Level.INFO, "-> " + StringUtils.toHex(result));
        try {
            socket.getOutputStream().write(result);
        } catch (IOException ex) {
            throw new CardPaymentException("Błąd wysyłania danych do terminala.", ex);
        }
    }

    /**
     * Reads byte by byte until a frame ends: STX discards anything buffered before it, EOT ends
     * the frame at once, and ETX ends it after one more byte, the check byte. For noise 41, then
     * 02 7C 31 03 4E, the result is 02 7C 31 03 4E.
     */
    private byte[] readSerialFrame() throws TimeoutException, CardPaymentException {
        ArrayList<Byte> lBuff = new ArrayList<>();
        byte ch;
        do {
            ch = readSerialByte();
            if (ch == 0x02) {
                lBuff.clear();
            }
            lBuff.add(ch);
            if (ch == 0x04) {
                break;
            }
            if (ch == 0x03) {
                ch = readSerialByte();
                lBuff.add(ch);
                break;
            }
        } while (true);
        byte[] buffer = new byte[lBuff.size()];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = lBuff.get(i);
        }
        logger.log(Level.INFO, "<- " + StringUtils.toHex(buffer));
        return buffer;
    }

    /**
     * Up to three read failures are tolerated, each optionally answered with NAK; a check byte
     * mismatch sends NAK and waits for the terminal to resend.
     */
    private byte[] receiveSerial(boolean sendAckOnError) throws CardPaymentException {
        byte[] buffer;
        byte[] data;
        byte bcc;
        int counter = 0;
        do {
            try {
                buffer = readSerialFrame();
            } catch (Exception e) {
                if (sendAckOnError) {
                    writeSerial(new byte[]{0x15});
                }
                counter++;
                if (counter >= 3) {
                    throw new CardPaymentException(e.getMessage(), e);
                }
                continue;
            }
            // A lone EOT means the terminal abandoned the exchange, so no retry is attempted.
            if (buffer.length >= 1 && buffer[0] == 0x04) {
                throw new CardPaymentException("Komunikacja została przerwana przez terminal (EOT)");
            } else {
                // The check covers the bytes after STX through ETX, the same span buildFrame XORs.
                // For 02 7C 31 03 4E: 7C XOR 31 is 4D, XOR 03 is 4E, which matches, so ACK is
                // sent.
                data = StringUtils.subBytes(buffer, 1, buffer.length - 2);
                bcc = 0;
                for (int i = 0; i < data.length; i++) {
                    bcc ^= data[i];
                }
                if (bcc == buffer[buffer.length - 1]) {
                    writeSerial(new byte[]{0x06});
                    break;
                } else {
                    writeSerial(new byte[]{0x15});
                }
            }
        } while (true);

        // Frames longer than four bytes lose STX, ETX and check byte; shorter ones are returned
        // whole.
        if (buffer.length > 4) {
            data = StringUtils.subBytes(buffer, 1, buffer.length - 3);
        } else {
            data = buffer;
        }
        return data;
    }

    /**
     * Reads single bytes until the count given by the two-byte header plus the header itself has
     * arrived; any read exception ends the loop, but the bytes already gathered are still
     * evaluated.
     */
    private byte[] receiveEthernet() throws CardPaymentException {
        byte[] retData = null;
        Exception ex2 = null;
        ArrayList<Byte> lBuff = new ArrayList<>();
        int currSize = 0;
        long startTime = System.currentTimeMillis();
        int rsize = -1;

        byte[] buffer;

        try {
            do {
                try {
                    int b = socket.getInputStream().read();
                    if (b != -1) {
                        lBuff.add((byte) b);
                        currSize++;
                    } else if (System.currentTimeMillis() - startTime >= timeout) {
                        throw new Exception("Przekroczono timeout na dane z terminala");
                    }
                    // True only at the moment the second byte arrives, so the expected size is
                    // computed once. Header 00 05 gives 5 + 2 = 7 total bytes.
                    if (lBuff.size() >= 2 && lBuff.size() == 2) {
                        rsize = (((int) lBuff.get(1) & 0xFF) + (((int) lBuff.get(0) & 0xFF) * 256)) + 2;
                        logger.log(Level.INFO, "<- [Lenght: " + rsize + "]");
                    }

                    if (rsize == currSize) {
                        break;
                    }
                } catch (Exception ex) {
                    ex2 = ex;
                    // A socket read timeout is expected while waiting and is not logged as a
                    // warning.
                    if (!ex.getMessage().contains("Read timed out")) {
                        logger.logWithCause(Level.WARNING, "Błąd odbioru danych", ex);
                    }
                    break;
                }
            } while (true);
        } finally {
            // Received bytes are evaluated however the read loop ended
            if (lBuff.size() == 0) {
                // A reset with nothing received is reported as the terminal refusing the link.
                if (ex2 != null && ex2.getLocalizedMessage().contains("Connection reset")) {
                    throw new CardPaymentException("Terminal odrzuca połączenie. Prawdopodobnie złe ustawienie IP kasy na terminalu.");
                }
                throw new CardPaymentException("Brak danych\n" + (ex2 == null ? "" : ex2.getLocalizedMessage()));
            }
            buffer = new byte[lBuff.size()];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = lBuff.get(i);
            }
            logger.log(Level.INFO, "<- " + StringUtils.toHex(buffer));

            // Drops the two header bytes, leaving the payload that TerminalResponse.parse splits.
            if (buffer.length > 2) {
                retData = StringUtils.subBytes(buffer, 2, buffer.length - 2);
            } else {
                retData = buffer;
            }
        }
        return retData;
    }

    private byte[] receive(boolean sendAckOnError) throws CardPaymentException {
        switch (medium) {
            case MEDIUM_SERIAL:
                return receiveSerial(sendAckOnError);
            case MEDIUM_ETHERNET:
                return receiveEthernet();
            default:
        }
        return null;
    }

    /**
     * Keeps receiving frames into one response until a frame leaves it complete, then decodes the
     * TLV text gathered across all of them.
     */
    public TerminalResponse receiveResponse(boolean sendAckOnError) throws CardPaymentException {
        TerminalResponse resp = new TerminalResponse();
        do {
            byte[] data = receive(sendAckOnError);
            resp.parse(data);
            if (resp.isComplete()) {
                break;
            }
        } while (true);
        if (resp.getFieldCount() > 0) {
            resp.addTlvs();
        }

        return resp;
    }

    /**
     * Gives the terminal 5000 ms per attempt to answer with ACK, sending at most three times; a
     * NAK or a timeout leads to another attempt, and after three failures EOT is sent and an error
     * is thrown.
     */
    private void sendWithAck(byte[] data) throws CardPaymentException {
        byte b = 0;
        // Saved before setTimeout overwrites the field, and restored in finally, including after a
        // successful ACK return.
        int previousTimeout = timeout;
        try {
            setTimeout(5000);
            for (int i = 0; i < 3; i++) {
                writeSerial(data);
                try {
                    b = readSerialByte();
                    logger.log(Level.INFO, "<- " + StringUtils.toHex(new byte[]{b}));
                    if (b == (byte) 0x06) {
                        return;
                    }
                } catch (TimeoutException ex) {
                    logger.log(Level.INFO, "<- (timeout)");
                }
            }
            writeSerial(new byte[]{0x04});
            // The last byte read decides the message: NAK reports a rejected frame, anything else
            // reports no answer.
            if (b == (byte) 0x15) {
                throw new CardPaymentException("Błąd komunikacji z terminalem (NAK)");
            } else {
                throw new CardPaymentException("Terminal nie odpowiada");
            }
        } finally {
            setTimeout(previousTimeout);
        }
    }

    private void sendFrame(byte[] frame) throws CardPaymentException {
        switch (medium) {
            case MEDIUM_SERIAL:
                sendWithAck(frame);
                break;
            case MEDIUM_ETHERNET:
                writeEthernet(frame);
                break;
            default:
                throw new CardPaymentException("Nieznane medium komunikacyjne (Ethernet, czy RS-232).");
        }

    }

    /**
     * Fields are joined as a pipe-wrapped list, so "A", "B" gives "|A|B|". With TLVs, the encoded
     * elements become text whose length is appended as four zero-padded digits followed by the
     * text, giving "|A|B|0012|...|".
     */
    public byte[] buildFrame(List<TlvElement> tlvList, String... data) {
        StringBuilder sb = new StringBuilder();
        byte[] result = new byte[0];
        byte[] header = new byte[0];

        sb.append('|');
        for (String s : data) {
            sb.append(s);
            sb.append('|');
        }

        if (tlvList.size() > 0) {
            for (TlvElement tlv : tlvList) {
                result = StringUtils.concat(result, tlv.toBytes());
            }
            byte[] bbuf = StringUtils.toText(result).getBytes();
            byte[] sSize = StringUtils.padLeft(Integer.toString(bbuf.length), 4, '0').getBytes(); // 4 cyfry
            result = StringUtils.concat(sb.toString().getBytes(), sSize, "|".getBytes(), bbuf, "|".getBytes());

        } else {
            result = sb.toString().getBytes();
        }
        switch (medium) {
            case MEDIUM_SERIAL: {
                byte bcc = 0;

                result = StringUtils.concat(result, new byte[]{0x03});
                // The check byte is the XOR of the payload and ETX, leaving STX out, which is the
                // span receiveSerial verifies.
                for (byte b : result) {
                    bcc ^= b;
                }
                result = StringUtils.concat(new byte[]{0x02}, result, new byte[]{bcc});
                return result;
            }
            case MEDIUM_ETHERNET:
                // Length is big-endian in two bytes, so a 3-byte payload gets header 00 03; only
                // the low 16 bits of the length are encoded.
                header = new byte[2];
                header[1] = (byte) (result.length & 0xFF);
                header[0] = (byte) ((result.length & 0xFF00) >> 8);
                return StringUtils.concat(header, result);
            default:
        }

        // For an unknown medium the null frame is then rejected by sendFrame's own medium check.
        return null;
    }

    public void sendWithData(List<TlvElement> tlvList, String... data)
            throws CardPaymentException {

        sendFrame(buildFrame(tlvList, data));
    }

    public void sendCommand(String... data) throws CardPaymentException {
        // An empty TLV list makes buildFrame produce the plain pipe-separated frame with no length
        // and TLV section.
        sendFrame(buildFrame(new ArrayList<TlvElement>(), data));
    }

    /**
     * Closes whichever link the medium selects; an unknown medium is only logged, not thrown.
     */
    public void close() {
        switch (medium) {
            case MEDIUM_SERIAL:
                closeSerial();
                break;
            case MEDIUM_ETHERNET:
                closeSocket();
                break;
            default:
                logger.log(Level.WARNING, "Nieznane medium komunikacyjne (Ethernet, czy RS-232).");
        }
    }

}
