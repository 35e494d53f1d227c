/*
 * Runs one card payment against a payment terminal over a serial line or a TCP socket, chosen by
 * the terminal's connectionType (0 serial, 1 TCP). onEvent is the entry point: it rejects refunds,
 * calls runPayment, and reports success or the CardPaymentException text through the transaction
 * context and UI. runPayment opens the connection and sends a start request built by buildMessage.
 * It then acknowledges each STATUS reply with sendConfirmation until a TERMINATE reply, which
 * checkResult examines, and the connection is closed in every outcome. The socket, streams and
 * serial port live on the shared FenterioTerminal, so the open and close methods here change state
 * that other sessions of the same terminal also use.
 */
package pos.fenterio;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import tlv.Tlv;
import app.tlv.TransactionContext;
import comm.CommException;
import decimal.Decimal;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * A new session is created per payment by FenterioTerminal.createSession and keeps nothing of its
 * own beyond the UI and terminal references.
 */
class FenterioSession implements EventHandler {

    private final CardPaymentUi ui;
    private final FenterioTerminal terminal;

    FenterioSession(CardPaymentUi ui, FenterioTerminal terminal) {
        this.ui = ui;
        this.terminal = terminal;
    }

    /**
     * XOR of every byte, and an empty array gives 0. Example: {0xf4, 0x00, 0x02} gives 0xf4 ^ 0x00
     * ^ 0x02 = 0xf6. receiveSerial recomputes the same XOR over the received body to check
     * incoming frames.
     */
    private byte xorChecksum(byte[] bytes) {
        byte csum = 0;

        for (int i = 0; i < bytes.length; i++)
            csum ^= bytes[i];

        return csum;
    }

    /**
     * Dispatches on connectionType in the same way as openConnection. It is called from
     * runPayment's finally block, so it runs after success, failure and timeouts alike.
     */
    private void closeConnection() {
        switch (this.terminal.connectionType) {
        case 0:
            closeSerialPort();
            break;
        case 1:
            closeSocket();
            break;
        default:
            terminal.log.log(Level.WARNING, ""); //$NON-NLS-1$
            break;
        }
    }

    /**
     * Closes the port only while it is active, so a second call or a call after a failed open does
     * nothing.
     */
    private void closeSerialPort() {
        if (terminal.serialPort.isActive()) {
            terminal.serialPort.close();
        }
    }

    /**
     * A failed close is only logged and the socket is still cleared. The streams are nulled even
     * when there was no socket, so the next sendBytes or receiveTcp sees null and opens a fresh
     * socket.
     */
    private void closeSocket() {
        if (terminal.socket != null) {
            try {
                terminal.socket.close();
            } catch (IOException ex) {
                terminal.log.log(Level.SEVERE, "Zamykanie portu TCP/IP nie powiodło się"); //$NON-NLS-1$
            }
            terminal.socket = null;
        }
        terminal.inputStream = null;
        terminal.outputStream = null;
    }

    /**
     * openConnection has already thrown for any type other than 0 or 1, so inside runPayment this
     * only reaches the two builders.
     */
    private byte[] buildMessage(int code, Tlv... envelopes) {
        switch (terminal.connectionType) {
        case 0:
            return buildSerialMessage(code, envelopes);
        case 1:
            return buildTcpMessage(code, envelopes);
        default:
            return null;
        }
    }

    /**
     * Frame layout: STX 0x02, then the escaped body, then ETX 0x03 and a one-byte XOR checksum.
     * The body is 0xf4, a two-byte big-endian length, a two-byte big-endian code and the
     * concatenated TLV bytes. Example: code 0x9016 gives codeb {0x90, 0x16}, and a 300-byte data
     * part gives lengthb {0x01, 0x2C}.
     */
    private byte[] buildSerialMessage(int code, Tlv... envelopes) {
        byte[] codeb = new byte[] {
                (byte) (code >> 8 & 0xff),
                (byte) (code & 0xff)
        };

        // Each envelope contributes the bytes its getValue returns, in argument order, which is
        // the order the tags appear on the wire.
        byte[][] values = new byte[envelopes.length][];
        for (int i = 0; i < envelopes.length; i++)
            values[i] = envelopes[i].getValue();

        byte[] tlvb = StringUtils.concat(values);

        byte[] datab = StringUtils.concat(codeb, tlvb);
        // The length counts only the code and TLV bytes, not the 0xf4 byte or the length bytes
        // themselves. The two-byte field holds at most 65535.
        byte[] lengthb = new byte[] {
                (byte) (datab.length >> 8 & 0xff),
                (byte) (datab.length & 0xff)
        };

        byte[] msg = StringUtils.concat(new byte[] {
                (byte) 0xf4
        }, lengthb, datab);

        // The checksum covers the body before escaping and is appended after ETX without escaping;
        // receiveSerial matches this by reading one raw byte after ETX.
        byte csum = xorChecksum(msg);
        byte[] escaped = escapeControlBytes(msg);
        return StringUtils.concat(
                new byte[] { 0x02 },
                escaped,
                new byte[] {
                        0x03,
                        csum
                });
    }

    /**
     * Builds the same body as the serial frame (0xf4, length, code, TLVs) but with no STX or ETX,
     * no escaping and no checksum.
     */
    private byte[] buildTcpMessage(int code, Tlv... envelopes) {
        byte[] codeb = new byte[] {
                (byte) (code >> 8 & 0xff),
                (byte) (code & 0xff)
        };

        byte[][] values = new byte[envelopes.length][];
        for (int i = 0; i < envelopes.length; i++)
            values[i] = envelopes[i].getValue();

        byte[] tlvb = StringUtils.concat(values);

        byte[] datab = StringUtils.concat(codeb, tlvb);
        byte[] lengthb = new byte[] {
                (byte) (datab.length >> 8 & 0xff),
                (byte) (datab.length & 0xff)
        };
        byte[] msg = StringUtils.concat(new byte[] {
                (byte) 0xf4
        }, lengthb, datab);
        return StringUtils.concat(new byte[] {},
                msg);
    }

    /**
     * transactionId becomes the cash-register-id tag sent in the start request and in every
     * confirmation. Throws CardPaymentException for a communication error, a timeout on the first
     * reply, an unexpected reply code, a failure the cashier declares or a non-zero result tag.
     * Returns normally on success, or when the cashier confirms success after a timeout.
     */
    private void runPayment(Decimal amount, int transactionId) throws CardPaymentException {
        try {
            openConnection();
            // The first reply is awaited with a 5000 ms serial read timeout. setReadTimeout does
            // nothing for TCP, where the socket read timeout stays at terminal.timeoutMs.
            setReadTimeout(5000);

            TlvResponse resp;

            // rozpocznij transakcję
            Tlv terminalIdTag = Tlv.cashRegisterIdTag(String.valueOf(transactionId));

            // 0x9000 starts the transaction with four tags: the cash register id, transaction type
            // bytes 0x01 0x00, the amount as tag 9F02 with 6 passed to amountTag, and an empty
            // 0xe3 tag.
            byte[] request = buildMessage(0x9000,
                    terminalIdTag,
                    Tlv.transactionTypeTag(
                            (byte) 0x01,
                            (byte) 0x00),
                    Tlv.amountTag((byte) 0x9f, (byte) 0x02, amount, 6),
                    Tlv.emptyTag((byte) 0xe3));

            sendBytes(request);

            // A timeout on this first reply is fatal; unlike the later waits, the cashier is not
            // asked whether the transaction goes on.
            try {
                byte[] resp1 = receiveMessage();
                resp = new TlvResponse(resp1);
            } catch (TimeoutException e) {
                throw new CardPaymentException(e.getMessage(), e);
            } catch (SocketTimeoutException e) {
                throw new CardPaymentException(e.getMessage(), e);
            }

            switch (resp.code) {
            case 0x9006: // 0x9006 = STATUS
            {
                // findField throws CardPaymentException if tag 0xdf02 is absent, and that ends the
                // payment.
                int status = resp.findField(0xdf02).getInt();

                String statusStr = describeStatus(status);
                ui.showMessage(statusStr);

                // Each STATUS reply is acknowledged with 0x9016 before the next message is read.
                sendConfirmation(resp, terminalIdTag);

                // From here on, reads wait for the configured timeout (180 s by default) instead
                // of 5000 ms, covering the time the cardholder spends at the terminal.
                setReadTimeout(this.terminal.timeoutMs);
                String message = "Postępuj zgodnie z instrukcjami na terminalu.\n\nJeśli chcesz przerwać - naciśnij CANCEL."; //$NON-NLS-1$
                // The outer loop serves only the timeout path. When the cashier says the
                // transaction is still running, continue re-shows the last message and waits again
                // with the same timeout.
                while (true) {
                    ui.showMessage(message);
                    try {
                        // Reads until a reply other than STATUS arrives. message keeps the last
                        // status text, so a retry after a timeout shows that text again.
                        while (true) {
                            byte[] resp2 = receiveMessage();
                            resp = new TlvResponse(resp2);
                            if (resp.code != 0x9006) // 0x9006 = STATUS
                                break;

                            status = resp.findField(0xdf02).getInt();

                            message = describeStatus(status);
                            ui.showMessage(message);
                            sendConfirmation(resp, terminalIdTag);
                        }
                    } catch (TimeoutException e) {
                        terminal.log.log(Level.WARNING, ""); //$NON-NLS-1$
                        if (ui.showConfirmation("Terminal dość długo nie odpowiada...\n\nCzy transakcja na terminalu jeszcze trwa?")) { //$NON-NLS-1$
                            continue;
                        }
                        if (ui.showConfirmation("")) //$NON-NLS-1$
                            terminal.log.log(Level.WARNING, "Kasjer ręcznie potwierdził, że transakcja się udała"); //$NON-NLS-1$
                        else {
                            terminal.log.log(Level.WARNING, "Kasjer ręcznie stwierdził, że transakcja nie powiodła się"); //$NON-NLS-1$
                            throw new CardPaymentException("Transakcja nie powiodła się.");
                        }
                        return;
                    } catch (SocketTimeoutException e) {
                        terminal.log.log(Level.WARNING, ""); //$NON-NLS-1$
                        if (ui.showConfirmation("Terminal dość długo nie odpowiada...\n\nCzy transakcja na terminalu jeszcze trwa?")) { //$NON-NLS-1$
                            continue;
                        }
                        if (ui.showConfirmation("")) //$NON-NLS-1$
                            terminal.log.log(Level.WARNING, "Kasjer ręcznie potwierdził, że transakcja się udała"); //$NON-NLS-1$
                        else {
                            terminal.log.log(Level.WARNING, "Kasjer ręcznie stwierdził, że transakcja nie powiodła się"); //$NON-NLS-1$
                            throw new CardPaymentException("Transakcja nie powiodła się.");
                        }
                        return;
                    }

                    // After the STATUS sequence only TERMINATE is accepted, and its result tag
                    // then decides success.
                    if (resp.code != 0x9990) // 0x9990 = TERMINATE
                        throw new CardPaymentException("Nieprawidłowa odpowiedź terminala");
                    checkResult(resp);
                    return;
                }
            }
            // A TERMINATE as the very first reply is checked the same way. A non-zero result
            // throws; otherwise the warning is logged and the method returns through the break.
            case 0x9990: // 0x9990 = TERMINATE
            {
                checkResult(resp);
                terminal.log.log(Level.WARNING, "Otrzymano niespodziewaną odpowiedź Terminate z kodem błędu 0x0000");
                break;
            }
            default:
                throw new CardPaymentException("Nieprawidłowa odpowiedź terminala");
            }
        } finally {
            closeConnection();
        }
    }

    // poprzedza każdy bajt 0x03 i 0x10 bajtem 0x10
    private byte[] escapeControlBytes(byte[] msg) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte c : msg)
            list.add(c);

        // Walking backwards means an insertion at i only shifts elements already visited. Each
        // original byte is therefore examined once and inserted 0x10 bytes are not escaped again.
        // Example: {0xf4, 0x03, 0x10} becomes {0xf4, 0x10, 0x03, 0x10, 0x10}.
        for (int i = list.size() - 1; i >= 0; i--) {
            byte pos = list.get(i);

            if (pos == 0x03 || pos == 0x10)
                list.add(i, (byte) 0x10);
        }

        byte[] escamsg = new byte[list.size()];
        for (int i = 0; i < escamsg.length; i++)
            escamsg[i] = list.get(i);

        return escamsg;
    }

    private void sendConfirmation(TlvResponse resp, Tlv terminalIdTag) throws CardPaymentException {
        // The acknowledgement carries the session's cash-register-id tag and response code bytes
        // 0x00 0x00.
        byte[] request = buildMessage(0x9016,
                terminalIdTag,
                Tlv.responseCodeTag((byte) 0x00, (byte) 0x00));

        sendBytes(request);
    }

    // Sprawdzanie błędów z terminala i ewentualne zgłaszanie ich do kasjera
    private void checkResult(TlvResponse resp) throws CardPaymentException {
        // sprawdź, czy operacja się powiodła
        Tlv resultTag = resp.findField(0xde);

        // Tag 0xde must be present, because a missing tag throws from findField. A non-zero value
        // becomes a failure message headed "Transakcja nieudana!" with the text from
        // describeError.
        if (resultTag.getInt() != 0) {
            String errorText = describeError(resultTag.getInt());

            String adOn = ""; //$NON-NLS-1$
            // Tag 0x8a is optional. If it is absent, findField throws CardPaymentException, which
            // is swallowed, and the message is built without the extra part.
            try {
                Tlv responseTag = resp.findField(0x8a);
                String errorCode = responseTag.getString();
                adOn = String.format("", errorCode); //$NON-NLS-1$
            } catch (CardPaymentException e) {
            }

            String msg = String.format("Transakcja nieudana!\n%s%s", errorText, adOn);
            throw new CardPaymentException(msg);
        }
    }

    /**
     * Any connectionType other than 0 or 1 fails here, before anything is sent.
     */
    private void openConnection() throws CardPaymentException {
        switch (terminal.connectionType) {
        case 0:
            openSerialPort();
            break;
        case 1:
            openSocket();
            break;
        default:
            throw new CardPaymentException(""); //$NON-NLS-1$
        }
    }

    private void openSerialPort() throws CardPaymentException {
        try {
            // An already active port is reused as it is. The 500 ms timeout is set only on a fresh
            // open, and runPayment overrides it right after.
            if (!terminal.serialPort.isActive()) {
                terminal.serialPort.openByConfig(terminal.serialConnectString);
                terminal.serialPort.setTimeout(500);
            }
        } catch (CommException ex) {
            throw new CardPaymentException("Błąd otwarcia portu szeregowego", ex);
        }
    }

    /**
     * Creates a new socket on every call. Both the connect timeout and the per-read timeout are
     * terminal.timeoutMs, which is 180000 ms with the default of 180 s. Any IOException from
     * connect becomes CardPaymentException.
     */
    private void openSocket() throws CardPaymentException {
        try {
            terminal.socket = new Socket();
            terminal.socket.connect(new InetSocketAddress(terminal.host, terminal.port), terminal.timeoutMs); // polacz z serwerem na podanym adresie i porcie
            terminal.socket.setSoTimeout(terminal.timeoutMs); // czytanie z portu nie moze trwac dluzej niz timeout
            terminal.inputStream = terminal.socket.getInputStream();
            terminal.outputStream = terminal.socket.getOutputStream();
        } catch (IOException e) {
            throw new CardPaymentException("Błąd otwarcia portu TCP/IP", e);
        }
    }

    /**
     * Serial only; every other connection type throws. If getLastReadCount() is 0 after a read,
     * nothing arrived within the port timeout; this is reported as TimeoutException, which
     * runPayment treats as the terminal not answering.
     */
    private byte readByte() throws TimeoutException, CardPaymentException {
        switch (this.terminal.connectionType) {
        case 0:
            try {
                if (!terminal.serialPort.isActive())
                    throw new CardPaymentException("Próba odczytu znaku z nieotwartego portu."); //$NON-NLS-1$

                byte c = terminal.serialPort.get();
                if (terminal.serialPort.getLastReadCount() == 0)
                    throw new TimeoutException("Terminal nie odpowiada.");
                return c;
            } catch (TimeoutException | CardPaymentException e) {
                // Rethrown unchanged so the generic catch below does not wrap them and callers can
                // still tell a timeout apart.
                throw e;
            } catch (Exception e) {
                throw new CardPaymentException("", e);
            }
        default:
            throw new CardPaymentException("");
        }
    }

    /**
     * Only the serial port timeout changes; for TCP the socket timeout set in openSocket applies
     * throughout.
     */
    private void setReadTimeout(int ms) {
        switch (this.terminal.connectionType) {
        case 0:
            terminal.serialPort.setTimeout(ms);
            break;
        }
    }

    // wysyłanie danych do terminala
    private void sendBytes(byte[] data) throws CardPaymentException {
        // The frame is logged in hex before the write, so it appears in the log even when sending
        // fails.
        terminal.log.log(
                Level.INFO,
                "-> " + StringUtils.toHex(data));

        switch (terminal.connectionType) {
        case 0:
            if (!terminal.serialPort.isActive())
                throw new CardPaymentException("Próba wysłania znaków na nieotwarty port.");
            try {
                terminal.serialPort.write(data, true);
            } catch (CommException e) {
                throw new CardPaymentException("Błąd wysyłania danych do terminala.", e);
            }
            break;
        case 1:
            // Reopens the socket when closeSocket has cleared the stream.
            if (terminal.outputStream == null)
                openSocket();
            try {
                terminal.outputStream.write(data);
            } catch (IOException e) {
                throw new CardPaymentException("Błąd wysyłania danych do terminala.", e);
            }
            break;
        default:
            throw new CardPaymentException("");
        }
    }

    // funkcja czeka na wiadomość od terminala
    private byte[] receiveMessage() throws TimeoutException, SocketTimeoutException, CardPaymentException {
        byte[] datab;

        switch (terminal.connectionType) {
        case 0:
            datab = receiveSerial();
            break;
        case 1:
            datab = receiveTcp();
            break;
        default:
            throw new CardPaymentException("");
        }

        return datab;
    }

    // Czeka na odpowiedź z portu szeregowego
    private byte[] receiveSerial() throws TimeoutException, CardPaymentException {
        // The leading 0x02 is stored as read. On 0x10, the escape byte is dropped and the next
        // byte is stored as data without updating prev. So an escaped 0x03 never ends the loop,
        // and the frame ends after the first unescaped 0x03, which is kept. Example: 0x02 0xf4
        // 0x10 0x03 0x03 then checksum stores 0x02 0xf4 0x03 0x03 and the checksum.
        List<Byte> lb = new ArrayList<Byte>();
        byte prev = 0;
        while (prev != 0x03) {
            byte b = readByte();
            if (b != 0x10)
                prev = b;
            else
                b = readByte();
            lb.add(b);
        }

        // wczytaj suma kontrolną
        lb.add(readByte());

        byte[] datab = new byte[lb.size()];
        for (int i = 0; i < datab.length; i++)
            datab[i] = lb.get(i);

        terminal.log.log(
                Level.INFO,
                "<- " + StringUtils.toHex(datab));

        // sprawdź sumę kontrolną
        byte csum = 0;
        // The XOR skips index 0 (STX) and the last two bytes (ETX and checksum). It thus covers
        // the same unescaped body that buildSerialMessage checksums, and a mismatch throws
        // CardPaymentException.
        for (int i = 1; i < datab.length - 2; i++)
            csum ^= datab[i];

        if (csum != datab[datab.length - 1])
            throw new CardPaymentException("");

        return datab;
    }

    // Otrzymywanie odpowiedzi z wykorzystaniem portu TCP
    @SneakyThrows
    private byte[] receiveTcp() {
        // jeżeli nie ma strumienia wejściowego, otwórz połączenie TCP
        if (terminal.inputStream == null)
            openSocket();

        // @SneakyThrows lets checked exceptions, such as SocketTimeoutException and
        // CardPaymentException from openSocket, leave this method undeclared; receiveMessage
        // declares them for its callers.
        byte[] datab;
        byte[] packet;
        List<Byte> lb = new ArrayList<Byte>();
        List<Byte> length = new ArrayList<Byte>();
        try {
            // dwa pierwsze bajty to długość danych
            int L = -1;
            int i = 0;
            // The first two bytes form a big-endian payload length, and the loop then reads
            // exactly that many bytes. Example: 0x00 0x0A sets L = 10 and ten more bytes are read.
            // L starts at -1, so the loop cannot stop before the length is known; a length of 0
            // ends it right after the two length bytes.
            do {
                int b = terminal.inputStream.read();
                // read() returns -1 at end of stream. The EOFException is an IOException, so it
                // becomes a CardPaymentException below.
                if (b < 0)
                    throw new EOFException("Terminal zamknął połączenie TCP");
                byte b1 = (byte) (b & 0xFF);
                length.add(b1);
                if (length.size() < 2) {
                } else if (length.size() == 2) {
                    L = (length.get(1) & 0xFF) + (length.get(0) & 0xFF) * 256;
                } else {
                    lb.add(b1);
                    i++;
                }
            } while (L != i);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends IOException, so it is caught first; this way it
            // reaches runPayment's timeout handling instead of being wrapped.
            throw e;
        } catch (IOException e) {
            throw new CardPaymentException("Błąd podczas odczytu danych z portu TCP", e);
        } finally {
            // przemapuj otrzymane dane z listy byletów na tablicę byletów
            datab = new byte[lb.size()];
            for (int i1 = 0; i1 < datab.length; i1++) {
                datab[i1] = lb.get(i1);
            }
            packet = StringUtils.concat(new byte[] {
                    0x02
            }, datab, new byte[] {});
        }
        return packet;
    }

    /**
     * An interruption ends the sleep early and is otherwise ignored.
     */
    private void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Only the high byte selects the category, and only category 0x1000 looks at the low byte.
     * Example: 0x1055 gives high byte 0x1000 and low byte 0x55, so the text is "Nieprawidłowy
     * PIN". 0x0512 falls into 0x0500, the communication error text. The numeric code is passed to
     * the final format as well.
     */
    private String describeError(int code) {
        String error;

        switch (code & 0xFF00) {
        case 0x0000:
            error = ""; //$NON-NLS-1$
            break;

        case 0x0100:
            error = ""; //$NON-NLS-1$
            break;

        case 0x0200:
            error = ""; //$NON-NLS-1$
            break;

        case 0x0300:
            error = "Błąd związany z obsługą terminala";
            break;

        case 0x0400:
            error = ""; //$NON-NLS-1$
            break;

        case 0x0500:
            error = "Błąd komunikacji terminal-centrum";
            break;

        case 0x1000:
            switch (code & 0x00FF) {

            case 0x00A0:
            case 0x00A1:
                error = "Brak danych karty";
                break;

            case 0x00A2:
                error = "Nieprawidłowe dane karty";
                break;

            case 0x00A3:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00A4:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00A5:
                error = "Karta niewaźna";
                break;

            case 0x00A6:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00FF:
                error = ""; //$NON-NLS-1$
                break;

            case 0x0054:
                // expired card
                error = "Karta przeterminowana";
                break;

            case 0x0055:
                // invalid pin
                error = "Nieprawidłowy PIN";
                break;

            case 0x0058:
                // transaction not allowed
                error = "Transakcja niedozwolona";
                break;

            case 0x0051:
                // decline
                error = "Odmowa wykonania transakcji";
                break;

            case 0x0043:
                // pick-up
                error = "Karta zatrzymana";
                break;

            case 0x0001:
            case 0x0002:
                // call refferal
                error = "Serwer: \"na konsultację!\"";
                break;

            case 0x00F0:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00F5:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00F7:
                error = "Błąd biblioteki EMV";
                break;

            case 0x00F8:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00F2:
                error = ""; //$NON-NLS-1$
                break;

            case 0x00F6:
                // cancelled transaction
                error = "Transakcja anulowana";
                break;

            case 0x00F1:
                // Typed transaction not allowed
                error = "Kod karty nie może być wpisany ręcznie";
                break;

            case 0x00FC:
                // ICC card locked
                error = "Karta ICC zablokowana";
                break;

            case 0x00F9:
                // Amount not confirmed
                error = "Nieudane potwierdzenie kwoty";
                break;

            case 0x00FB:
                // ICC error
                error = "Błąd karty ICC";
                break;

            default:
                // nieznany błąd
                error = "";
                break;
            }
            break;

        case 0x1500:
            error = "Błąd konfiguracji terminala";
            break;

        default:
            error = ""; //$NON-NLS-1$
            break;
        }

        if (error.length() == 0)
            return String.format("", code); //$NON-NLS-1$

        return String.format("", error, code); //$NON-NLS-1$
    }

    /**
     * Only the low byte selects the text. Example: 0x0190 and 0x90 both map to "Przetwarzanie...".
     */
    private String describeStatus(int code) {
        String status;

        switch (code & 0xFF) {
        case 0x00:
            status = ""; //$NON-NLS-1$
            break;

        case 0x10:
            status = ""; //$NON-NLS-1$
            break;

        case 0x20:
            status = ""; //$NON-NLS-1$
            break;

        case 0x30:
            status = ""; //$NON-NLS-1$
            break;

        case 0x50:
            status = "Wysyłanie danych..."; //$NON-NLS-1$
            break;

        case 0x60:
            status = "Odbiór danych..."; //$NON-NLS-1$
            break;

        case 0x80:
            status = ""; //$NON-NLS-1$
            break;

        case 0x90:
            status = "Przetwarzanie..."; //$NON-NLS-1$
            break;

        case 0xA0:
            status = ""; //$NON-NLS-1$
            break;

        case 0xB0:
            status = "Drukowanie potwierdzenia (kopia)..."; //$NON-NLS-1$
            break;

        case 0xC0:
            status = "Drukowanie potwierdzenia (oryginał)..."; //$NON-NLS-1$
            break;

        default:
            status = ""; //$NON-NLS-1$
            break;
        }

        if (status.length() == 0)
            return String.format("", code); //$NON-NLS-1$

        return String.format("", status); //$NON-NLS-1$
    }

    @Override
    public void onEvent(TransactionContext ctx) {
        ui.hideMessage();
        ui.showMessage(""); //$NON-NLS-1$

        try {
            terminal.log.log(Level.FINE, String.format("", ctx.getDccAmount().format("0.00")));
            ui.translate("");
            // Zwroty nie są obsługiwane
            if (ctx.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                throw new CardPaymentException(""); //$NON-NLS-1$

            // Uruchom płatność
            runPayment(ctx.getDccAmount(), ctx.getPinTries());

            terminal.log.log(Level.FINE, String.format("", ctx.getDccAmount().format("0.00")));
            // On success the context is marked silent and as needing confirmation. The accepted
            // message stays up for 1500 ms before the screen is cleared.
            ctx.setSilent(true);
            ctx.setRequireConfirm(true);
            ctx.setTerminalId("");
            ctx.setMerchantId("");

            ui.showMessage("Transakcja zaakceptowana.");
            pause(1500);
            ui.clearScreen();
        } catch (CardPaymentException e) {
            // On failure the exception text is logged, shown to the cashier and stored through
            // setTerminalId, and silent is turned off.
            terminal.log.log(Level.WARNING, "<- " + e.getMessage());
            ctx.setSilent(false);
            ctx.setRequireConfirm(true);
            ctx.setTerminalId(e.getMessage());
            ctx.setMerchantId("");

            ui.showMessage(e.getMessage());
            ui.hideWaitDialog();
        }
    }
}
