/*
 * Sends one request packet per call and reads one reply, over a serial port or a TCP socket. The
 * constructor used decides which: a non-null commPort means serial. Every operation goes through
 * the synchronized request. It numbers the packet, opens the link on demand, writes it, reads the
 * reply and checks the reply's number and name. open keeps a socket or port across calls until
 * disconnect or an I/O failure. A trError reply becomes TerminalErrorException, and a malformed or
 * unexpected reply becomes PaymentException.
 */
package app.terminal.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;

import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

/**
 * Łącze z soft-terminalem iPP3xx: po RS232 (port z konfiguracji) albo po TCP (adres i port z
 * ustawień). Każde zlecenie to jeden pakiet, na który terminal odpowiada jednym pakietem.
 * Pakiet: STX, pola rozdzielone znakiem FS (0x1C), ETX. Pole 0 to numer pakietu (odpowiedź go
 * powtarza), pole 1 nazwa zlecenia lub odpowiedzi (trStatus, trEnd, trReconInfo, trAck, trError
 * z kodem błędu szesnastkowo w polu 2), dalsze pola to dane. Tekst jest w stronie kodowej Windows
 * (jeden znak na bajt), kwoty w groszach.
 */
final class ElbeVikConnection {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final char FS = 0x1C;

    private final CommPort commPort;
    private final String connectString;
    private final String host;
    private final int port;
    private final int connectAttempts;
    private final int timeoutSeconds;
    private final AppLogger logger;

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Counter shared by all requests. It is pre-incremented, so the first packet is numbered 1,
     * and it is compared with field 0 of the reply.
     */
    private int packetNo = 0;

    /** Połączenie RS232. */
    ElbeVikConnection(CommPort commPort, String connectString, AppLogger logger) {
        this.commPort = commPort;
        this.connectString = connectString;
        this.host = null;
        this.port = 0;
        // A serial link opens once per connection and uses a fixed 15-second port timeout.
        this.connectAttempts = 1;
        this.timeoutSeconds = 15;
        this.logger = logger;
    }

    /** Połączenie TCP: connectAttempts prób połączenia, odpowiedź w ciągu timeoutSeconds sekund. */
    ElbeVikConnection(String host, int port, int connectAttempts, int timeoutSeconds, AppLogger logger) {
        this.commPort = null;
        this.connectString = null;
        this.host = host;
        this.port = port;
        this.connectAttempts = connectAttempts;
        this.timeoutSeconds = timeoutSeconds;
        this.logger = logger;
    }

    StatusResponse readStatus() throws TerminalErrorException, PaymentException {
        return new StatusResponse(request("trStatus", "trGetStatus"));
    }

    /** Odpowiedź na pytanie terminala (message: jego treść, value: wpisana wartość z kodem klawisza). */
    void confirm(String message, String value) throws TerminalErrorException, PaymentException {
        request("trAck", "trConfirm", message, value);
    }

    void startSale(Decimal amount, String code) throws TerminalErrorException, PaymentException {
        request("trAck", "trSale", minorUnits(amount), code);
    }

    void startRefund(Decimal amount, int transactionNo) throws TerminalErrorException, PaymentException {
        request("trAck", "trRefund", minorUnits(amount), String.valueOf(transactionNo));
    }

    void startReversal(Decimal amount, int transactionNo) throws TerminalErrorException, PaymentException {
        request("trAck", "trReversal", minorUnits(amount), String.valueOf(transactionNo));
    }

    TransactionEndResponse readTransactionEnd() throws TerminalErrorException, PaymentException {
        return new TransactionEndResponse(request("trEnd", "trGetEnd"));
    }

    TransactionEndResponse readLastTransaction() throws TerminalErrorException, PaymentException {
        return new TransactionEndResponse(request("trEnd", "trGetLast"));
    }

    /** Zlecenie zamknięcia dnia (uzgodnienia). */
    void requestDayReport() throws TerminalErrorException, PaymentException {
        request("trAck", "trRecon");
    }

    /** Rekord raportu dziennego o numerze seq (od 1); za ostatnim terminal zgłasza błąd 8. */
    TransactionEndResponse readReportRecord(int seq) throws TerminalErrorException, PaymentException {
        return new TransactionEndResponse(request("trEnd", "trGetRecord", String.valueOf(seq)));
    }

    /** Usuwa raport z terminala; zwraca podsumowanie uzgodnienia. */
    ReconInfoResponse closeReport() throws TerminalErrorException, PaymentException {
        return new ReconInfoResponse(request("trReconInfo", "trCloseReport"));
    }

    /** Zamyka połączenie po operacji; następne zlecenie łączy się na nowo. */
    void disconnect() {
        // Clearing the stream fields together with the socket makes open build a fresh connection
        // on the next request.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            socket = null;
            in = null;
            out = null;
        }
        if (commPort != null && commPort.isActive()) {
            commPort.close();
        }
    }

    void close() {
        disconnect();
    }

    private static String minorUnits(Decimal amount) {
        // Amounts go as whole minor units: 12.50 times a hundred is 1250, formatted without
        // decimals as "1250".
        return amount.multiply(Amounts.HUNDRED).format("0");
    }

    private synchronized String[] request(String expected, String... fields) throws TerminalErrorException, PaymentException {
        // Numbering inside the synchronized method keeps concurrent callers from sharing a packet
        // number or interleaving bytes on the line.
        int no = ++packetNo;
        StringBuilder sb = new StringBuilder();
        sb.append(no);
        for (String f : fields) {
            // A null field is sent empty but keeps its separator, so field positions stay fixed.
            // Every field is converted to the Windows code page before sending.
            sb.append(FS).append(f == null ? "" : StringUtils.convert(f, StringUtils.Encoding.UTF8, StringUtils.Encoding.WINDOWS));
        }
        logger.log(Level.FINE, "-> " + fields[0]);
        try {
            open();
            // ISO-8859-1 maps each char below 256 to exactly one byte, so the converted text goes
            // out byte for byte. For example, fields "trStatus"-style ("1", "trGetStatus") become
            // STX 1 FS trGetStatus ETX.
            byte[] body = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
            byte[] packet = new byte[body.length + 2];
            packet[0] = STX;
            System.arraycopy(body, 0, packet, 1, body.length);
            packet[packet.length - 1] = ETX;
            write(packet);
            String[] reply = readPacket();
            logger.log(Level.FINE, "<- " + (reply.length > 1 ? reply[1] : ""));
            // A reply that has no name field, or whose number differs from this request's, is
            // rejected as a bad packet.
            if (reply.length < 2 || !reply[0].equals(String.valueOf(no))) {
                throw new PaymentException("Nieprawidłowy pakiet odpowiedzi przysłany przez terminal", PaymentException.ErrorType.e02_BadPacket);
            }
            if (reply[1].equals("trError")) {
                int code;
                try {
                    // The error code is hexadecimal: "1A" gives 26. A missing or unreadable code
                    // becomes 1.
                    code = Integer.parseInt(reply.length > 2 ? reply[2] : "", 16);
                } catch (NumberFormatException e) {
                    code = 1;
                }
                throw new TerminalErrorException(code);
            }
            if (!reply[1].equals(expected)) {
                throw new PaymentException("Nieoczekiwana odpowiedź terminala \"" + reply[1] + "\" (oczekiwano \"" + expected + "\")", PaymentException.ErrorType.e02_BadPacket);
            }
            return reply;
        } catch (IOException e) {
            disconnect();
            throw new PaymentException("Błąd komunikacji z terminalem: " + e.getMessage(), e);
        }
    }

    private void open() throws IOException {
        if (commPort != null) {
            // The serial port is opened, and its timeout set, only when it is not already active.
            // Any open failure is rethrown as IOException so that request handles it like other
            // link errors.
            if (!commPort.isActive()) {
                try {
                    commPort.openByConfig(connectString);
                } catch (Exception e) {
                    throw new IOException("Nie można otworzyć portu terminala: " + e.getMessage(), e);
                }
                commPort.setTimeout(timeoutSeconds * 1000);
            }
            return;
        }
        if (socket != null) {
            return;
        }
        IOException last = null;
        // Math.max keeps at least one attempt even when connectAttempts is zero or negative. The
        // same timeout bounds the connect and, through setSoTimeout, every later read.
        for (int i = 0; i < Math.max(1, connectAttempts); i++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
                s.setSoTimeout(timeoutSeconds * 1000);
                socket = s;
                in = s.getInputStream();
                out = s.getOutputStream();
                return;
            } catch (IOException e) {
                last = e;
                try {
                    // A failed socket is closed before the next attempt, and the last error
                    // becomes the cause of the final exception.
                    s.close();
                } catch (IOException ignore) {
                }
            }
        }
        throw new IOException("Brak połączenia z terminalem " + host + ":" + port, last);
    }

    private void write(byte[] data) throws IOException {
        if (commPort != null) {
            try {
                commPort.write(data, true);
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            out.write(data);
            out.flush();
        }
    }

    private int readByte() throws IOException {
        if (commPort != null) {
            byte b = commPort.get();
            // A read count of zero, not the returned byte, marks that the port timed out.
            if (commPort.getLastReadCount() == 0) {
                throw new IOException("Przekroczony czas oczekiwania na odpowiedź terminala");
            }
            return b & 0xFF;
        }
        // A TCP read past the socket timeout throws SocketTimeoutException, an IOException, which
        // request turns into a payment error.
        int b = in.read();
        if (b < 0) {
            throw new IOException("Terminal zamknął połączenie");
        }
        return b;
    }

    /** Odczytuje pakiet STX ... ETX i dzieli go na pola. */
    private String[] readPacket() throws IOException {
        int b;
        do {
            // Bytes before STX are discarded. Bytes up to ETX are then kept one char each, with no
            // code page conversion back.
            b = readByte();
        } while (b != STX);
        StringBuilder sb = new StringBuilder();
        while ((b = readByte()) != ETX) {
            sb.append((char) b);
        }
        ArrayList<String> fields = new ArrayList<>();
        int start = 0;
        String s = sb.toString();
        // Running the loop to i == length closes the last field, so n separators always give n + 1
        // fields. For example, "3 FS trAck" gives ["3", "trAck"] and a trailing FS adds an empty
        // field. An empty body gives [""], which request rejects.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == FS) {
                fields.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return fields.toArray(new String[0]);
    }
}
