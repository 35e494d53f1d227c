/*
 * Runs a framed serial link to a payment terminal on background threads. connect starts a
 * ConnectTask that opens the port and then starts a MessageLoop. On each pass the loop reads one
 * frame, dispatches it by type, sends at most one packet from the outbox, and queues a T1
 * heartbeat after an idle period. Some incoming packets are answered at once with a K0 reply, some
 * are stored in the inbox for pollReceived, and D-type packets go to the ReceiptPrinter listener.
 * enqueue and pollReceived are the caller-side ends of the two queues; a loop failure disconnects
 * and, in continuous mode, reconnects after a pause.
 */
package app.terminal4;

import app.terminal3.TerminalException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import frob.data.BasicPacket;
import frob.data.FrobDataK0;
import frob.data.FrobDataT1;
import frob.data.FrobDataT2;
import frob.data.FrobDataT4;
import frob.data.FrobDataT5;
import frob.data.TerminalPacket;
import io.printer.connection.AppLogger;

public class TerminalConnection {
    public final String terminalId;
    public final String vendor = "Example Software Ltd.";
    public final String typeName;

    private final AppLogger log;
    private final String portName;

    /**
     * These are idle periods before a heartbeat, chosen by currentTimeout: timeoutLong in
     * CONTINOUS mode, timeoutShort otherwise.
     */
    private final int timeoutShort = 10000; // 10 sekund
    private final int timeoutLong = 30000; // 30 sekund
    /**
     * Both frame readers abort once this many bytes have been collected before the byte 3 that
     * ends a frame.
     */
    private final int limitMessageLength = 3000;
    private final int limitEventQueue = 100;

    /**
     * This becomes true only when setParams receives a non-empty key. sendMessage passes it on
     * when deciding whether to encode with the key.
     */
    private boolean paramsSet = false;
    /**
     * While this is true, checkIdle queues no heartbeats. startConnecting resets it to false.
     */
    private volatile boolean busy = false;
    /**
     * When on, incoming K1 to K7 packets are stored in the inbox for pollReceived instead of being
     * answered directly (K2 may still be answered).
     */
    private volatile boolean queueing = false;
    /**
     * This affects only queued K2 packets: while true they are stored but get no K0 reply.
     */
    private volatile boolean suppressEvents = false;
    /**
     * A K2 sets this to true and K1 or K3 to K7 set it to false. isReady returns it.
     */
    private volatile boolean ready = false;
    /**
     * When true, a new MessageLoop performs one read and sends one heartbeat before entering its
     * main loop. It is set on every startConnecting call.
     */
    private volatile boolean initialize = true;

    private volatile ConnectTask connectTask = null;
    /**
     * isConnected is simply this field being non-null. ConnectTask sets it and disconnect clears
     * it.
     */
    private volatile MessageLoop loopTask = null;


    /**
     * Holds the time in milliseconds of the last recognised incoming packet or acknowledged
     * outgoing one. checkIdle and sendNextQueued compare against it to decide on heartbeats.
     */
    private volatile long lastActivity = 0;

    /**
     * The inbox and the outbox are each guarded by synchronizing on the list itself.
     */
    private volatile LinkedList<TerminalPacket> inbox = new LinkedList<>();
    private volatile LinkedList<TerminalPacket> outbox = new LinkedList<>();

    /**
     * Starts as the constructor value and is replaced when a T5 names a known code. Its code is
     * what T2 replies report.
     */
    public ProtocolVersion version;
    private TerminalType terminalType;
    private CommPort port;
    private ConnectionMode mode;
    private StringUtils.Encoding charset;
    private ReceiptPrinter listener;
    /**
     * The key bytes are given to EcrMessage both to decode incoming frames and to encode outgoing
     * ones.
     */
    private byte[] params;



    /**
     * The codes listed here are what T4 replies advertise and what applyVersion matches a T5
     * selection against.
     */
    public enum ProtocolVersion {
        VERSION_160("160"), VERSION_170("170");

        String code;

        ProtocolVersion(String code) {
            this.code = code;
        }

        public String getCode() {
            return  code;
        }
    }

    public enum TerminalType {
        PC_POS7, mPos, PCMarket
    }

    public enum ConnectionMode {
        SEPARATE, CONTINOUS
    }

    public TerminalConnection(ProtocolVersion version,
                              TerminalType type,
                              String terminalId,
                              AppLogger log,
                              CommPort port,
                              String portName,
                              ConnectionMode mode,
                              StringUtils.Encoding charset) {

        this.version = version;
        this.terminalType = type;
        this.terminalId = terminalId;
        this.log = log;
        this.port = port;
        this.portName = portName;
        this.mode = mode;
        this.charset = charset;
        String name = "PC-POS7/mPos/PCM";

        // The text chosen here is later padded to 20 characters into the T2 reply's type field.
        switch (type) {
            case PC_POS7:
                name = "PC-POS7";
                break;
            case mPos:
                name = "mPos";
                break;
            case PCMarket:
                name = "PCMarket";
                break;
            default:
                break;
        }

        this.typeName = name;

        // Only continuous mode connects from the constructor; SEPARATE mode waits for an explicit
        // connect or startConnecting call.
        if (this.mode == TerminalConnection.ConnectionMode.CONTINOUS) {
            this.connect();
        }
    }

    private void logReceived(TerminalPacket packet) {
        this.log.log(Level.FINE, " <-    " + packet.getType() + " [" + packet.getToken() + "]");
    }

    private void logMessage(boolean received, TerminalPacket packet) {
        if (received) {
            this.log.log(Level.FINE, " <- " + packet.getType() + " [" + packet.getToken() + "]");
        } else {
            this.log.log(Level.FINE, " -> " + packet.getType() + " [" + packet.getToken() + "]");
        }
    }

    /**
     * Retries opening the port every 10 seconds until it succeeds or stop is called. On success it
     * starts a fresh MessageLoop thread and then ends itself by setting its own stopped flag.
     */
    private class ConnectTask implements Runnable {
        private volatile boolean stopped = false;

        public void stop() {
            TerminalConnection.this.log.log(Level.INFO, "    Próba nawiązywania połączenia z terminalem wstrzymana");
            this.stopped = true;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    TerminalConnection.this.log.log(Level.INFO, "    Próba nawiązania połączenia z terminalem");

                    // The old loop is flagged to stop before the port is reopened underneath it.
                    if (loopTask != null) {
                        loopTask.stop();
                        loopTask = null;
                    }

                    TerminalConnection.this.openPort();

                    loopTask = new MessageLoop();
                    Thread t = new Thread(loopTask);
                    t.start();
                    // Success ends the retry loop. Any Throwable from openPort or from starting
                    // the thread instead leads to a 10 s sleep and another attempt.
                    this.stopped = true;

                } catch (Throwable throwable) {
                    TerminalConnection.this.log.log(Level.WARNING, "    Błąd nawiązania połączenia z terminalem: " + throwable.getLocalizedMessage());
                    StringUtils.sleep(10000);
                }
            }
        }
    }

    private class MessageLoop implements Runnable {
        private volatile boolean stopped = false;

        /**
         * Returns 30000 ms in CONTINOUS mode and 10000 ms in SEPARATE mode.
         */
        private int currentTimeout() {
            return TerminalConnection.this.mode == ConnectionMode.CONTINOUS ? TerminalConnection.this.timeoutLong : TerminalConnection.this.timeoutShort;
        }

        private void notifyFirst(TerminalPacket packet) {
            TerminalConnection.this.listener.handleDigest(packet);
        }

        private void notifySecond(TerminalPacket packet) {
            TerminalConnection.this.listener.handleLinePart(packet);
        }

        private void notifyThird(TerminalPacket packet) {
            TerminalConnection.this.listener.handleStatus(packet);
        }

        /**
         * Every branch except EMPTY and UNKNOWN refreshes lastActivity. Replies are only enqueued
         * here; sendNextQueued sends them on this or a later pass, one per pass.
         */
        private void handleMessage(TerminalPacket message) {
            Thread t;

            switch (message.getType()) {
                case EMPTY:
                    break;
                case UNKNOWN:
                    break;
                // A K2 marks the terminal ready. With queueing on, it is stored for pollReceived
                // and also answered with result "0" unless suppressEvents is set. With queueing
                // off, it is only answered.
                case K2: {
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.ready = true;

                    FrobDataK0 reply;
                    if (queueing) {
                        if (mode == ConnectionMode.CONTINOUS) {
                            TerminalConnection.this.logReceived(message);
                        }

                        synchronized (TerminalConnection.this.inbox) {
                            TerminalConnection.this.inbox.add(message);
                        }

                        // queued K2 is answered only while events are not suppressed
                        if (TerminalConnection.this.suppressEvents) {
                            break;
                        }
                        reply = new FrobDataK0(message.getToken());
                    } else {
                        TerminalConnection.this.logMessage(true, message);
                        reply = new FrobDataK0(message.getToken());
                    }
                    String result = "0";
                    reply.setResult(result);
                    TerminalConnection.this.enqueue(reply);
                    break;
                }
                // These types mark the terminal not ready. With queueing on they are only stored,
                // with no reply from this method; otherwise each gets a K0 reply.
                case K1:
                case K3:
                case K4:
                case K5:
                case K6:
                case K7: {
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.ready = false;

                    if (queueing) {
                        if (mode == ConnectionMode.CONTINOUS) {
                            TerminalConnection.this.logReceived(message);
                        }

                        synchronized (TerminalConnection.this.inbox) {
                            TerminalConnection.this.inbox.add(message);
                        }
                    } else {
                        TerminalConnection.this.logMessage(true, message);
                        FrobDataK0 reply = new FrobDataK0(message.getToken());
                        // The case labels here exclude K2, so this always picks "9".
                        String result = message.getType() == EcrMessage.MessageType.K2 ? "0" : "9";
                        reply.setResult(result);
                        TerminalConnection.this.enqueue(reply);
                    }
                    break;
                }
                // K8 and K9 are always answered, whatever queueing is, and are never stored in the
                // inbox.
                case K8: {
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);

                    FrobDataK0 reply = new FrobDataK0(message.getToken());
                    String result = "999";
                    reply.setResult(result);
                    TerminalConnection.this.enqueue(reply);
                    break;
                }
                case K9: {
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);

                    FrobDataK0 reply = new FrobDataK0(message.getToken());
                    String result = "12";
                    reply.setResult(result);
                    TerminalConnection.this.enqueue(reply);
                    break;
                }
                // T1 and T3 are answered with T2 and T4, reusing the incoming token so the reply
                // matches the request.
                case T1:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);

                    sendTerminalInfo(message.getToken());
                    break;
                case T3:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);

                    sendVersions(message.getToken());
                    break;
                // The cast relies on buildResponse producing a FrobDataT5 for T5. Any other class
                // would throw ClassCastException into run's catch, which disconnects.
                case T5:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);

                    applyVersion((FrobDataT5) message);
                    break;
                case T2:
                case L1:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    break;
                // D1 to D6 call the listener synchronously on the loop thread, so reading and
                // sending pause until the listener returns.
                case D1:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        TerminalConnection.this.listener.handleStatusQuery(message);
                    }
                    break;
                case D2:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        TerminalConnection.this.listener.handlePrintEnd(message);
                    }
                    break;
                case D3:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        TerminalConnection.this.listener.handleCheck(message);
                    }
                    break;
                case D4:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        TerminalConnection.this.listener.handleReport(message);
                    }
                    break;
                case D6:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        TerminalConnection.this.listener.handleClear(message);
                    }
                    break;
                // D7, D9 and DA are each handed to the listener on a new thread so the loop keeps
                // reading. Two such packets may therefore be processed in either order.
                case D7:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        t = new Thread(() -> notifyFirst(message));
                        t.start();
                    }
                    break;
                case D9:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        t = new Thread(() -> notifySecond(message));
                        t.start();
                    }
                    break;
                case DA:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    TerminalConnection.this.logMessage(true, message);
                    if (TerminalConnection.this.listener != null) {
                        t = new Thread(() -> notifyThird(message));
                        t.start();
                    }
                    break;
                // Any other type is stored in the inbox, whether or not queueing is on.
                default:
                    TerminalConnection.this.lastActivity = System.currentTimeMillis();
                    if (TerminalConnection.this.mode == TerminalConnection.ConnectionMode.CONTINOUS) {
                        TerminalConnection.this.logReceived(message);
                    }

                    synchronized (TerminalConnection.this.inbox) {
                        TerminalConnection.this.inbox.add(message);
                    }
            }
        }

        /**
         * Queues a T1 only when none is already waiting in the outbox, so repeated idle checks do
         * not pile up heartbeats.
         */
        private void sendHeartbeat() {
            boolean waitingForRequest = false;
            synchronized (TerminalConnection.this.outbox) {
                for (TerminalPacket msg : TerminalConnection.this.outbox) {
                    if (msg.getType() == EcrMessage.MessageType.T1) {
                        waitingForRequest = true;
                        break;
                    }
                }
            }

            if (!waitingForRequest) {
                FrobDataT1 t1 = new FrobDataT1();
                TerminalConnection.this.enqueue(t1);
            }
        }

        /**
         * The version, vendor, type name and terminal id are passed through fixLength with widths
         * 4, 20, 20 and 20.
         */
        private void sendTerminalInfo(String token) {
            FrobDataT2 t2 = new FrobDataT2(token);
            t2.setProtocolVersion(StringUtils.fixLength(TerminalConnection.this.version.getCode(), 4));
            t2.setProducer(StringUtils.fixLength(TerminalConnection.this.vendor, 20));
            t2.setType(StringUtils.fixLength(TerminalConnection.this.typeName, 20));
            t2.setDeviceId(StringUtils.fixLength(TerminalConnection.this.terminalId, 20));
            TerminalConnection.this.enqueue(t2);
        }

        /**
         * Each code is followed by the 0x1F separator, including the last. With the two versions
         * this gives "160", separator, "170", separator.
         */
        private void sendVersions(String token) {
            FrobDataT4 t4 = new FrobDataT4(token);
            String versions = "";
            ProtocolVersion[] versionsArray = ProtocolVersion.values();

            for (ProtocolVersion versionItem : versionsArray) {
                versions += versionItem.getCode() + "\u001F";
            }

            t4.setSupportedProtocolVersions(versions);
            TerminalConnection.this.enqueue(t4);
        }

        /**
         * An unknown code leaves version unchanged.
         */
        private void applyVersion(FrobDataT5 data) {
            String selected = data.getProtocolVersion();

            for (ProtocolVersion known : ProtocolVersion.values()) {
                if (known.getCode().equals(selected)) {
                    TerminalConnection.this.version = known;
                    break;
                }
            }
        }

        private void readAndDispatch() {
            TerminalPacket message = TerminalConnection.this.receiveMessage();
            handleMessage(message);
        }

        /**
         * Example: in continuous mode with the last activity 40 s ago, 40000 >= 30000, so a
         * heartbeat is queued unless busy is set.
         */
        private void checkIdle() {
            long idle = System.currentTimeMillis() - TerminalConnection.this.lastActivity;
            if (idle >= currentTimeout() && !TerminalConnection.this.busy) {
                sendHeartbeat();
            }
        }

        /**
         * Sends at most one packet per pass, in FIFO order. A polled T1 is dropped, not requeued,
         * if activity happened within the timeout. For example, a T1 taken 5 s after an
         * acknowledgement in SEPARATE mode is discarded because 5000 < 10000. A TerminalException
         * from sendMessage propagates to run.
         */
        private void sendNextQueued() throws TerminalException {
            TerminalPacket next;
            synchronized (TerminalConnection.this.outbox) {
                next = TerminalConnection.this.outbox.pollFirst();
            }
            if (next != null) {

                if (next.getType() == EcrMessage.MessageType.T1) {
                    long idle = System.currentTimeMillis() - TerminalConnection.this.lastActivity;
                    if (idle < currentTimeout()) {
                        TerminalConnection.this.log.log(Level.FINE, " -> " + next.getType() + " [" + next.getToken() + "] SKIP");
                        return;
                    }
                }

                TerminalConnection.this.sendMessage(next);
            }
        }

        public void stop() {
            TerminalConnection.this.log.log(Level.INFO, "    Połączenie z terminalem wstrzymane");
            this.stopped = true;
        }

        /**
         * receiveIncomingFrame uses this to dispatch a frame that the terminal sends while this
         * side is waiting for an acknowledgement.
         */
        public void dispatchMessage(TerminalPacket message) {
            handleMessage(message);
        }

        /**
         * Any exception ends the thread. disconnect closes the port and clears loopTask, so the
         * connect call that follows in CONTINOUS mode, 15 s later, is not skipped as already
         * connected.
         */
        @Override
        public void run() {
            try {
                TerminalConnection.this.log.log(Level.INFO, "    Połączenie z terminalem rozpoczęte");
                TerminalConnection.this.lastActivity = System.currentTimeMillis();
                int pause;

                if (TerminalConnection.this.initialize) {
                    readAndDispatch();
                    sendHeartbeat();
                }

                while (!stopped) {
                    readAndDispatch();
                    sendNextQueued();
                    checkIdle();
                    pause = 5;
                    // A 5 ms pause between passes, on top of the up to 100 ms that an empty read
                    // can wait.
                    StringUtils.sleep(pause);
                }
            } catch (Exception exp) {
                TerminalConnection.this.log.log(Level.WARNING, "    Błąd połączenia z terminalem: " + exp.getLocalizedMessage());
                TerminalConnection.this.disconnect(false);
                if (TerminalConnection.this.mode == ConnectionMode.CONTINOUS) {
                    StringUtils.sleep(15000);
                    TerminalConnection.this.connect();
                }
            }
        }
    }

    /**
     * An already active port is closed and reopened by name, and reads are set to time out after
     * 100 ms. Any failure is wrapped in a TerminalException, which ConnectTask catches and
     * retries.
     */
    private void openPort() throws TerminalException {
        try {
            if (this.port.isActive()) {
                this.port.close();
            }

            this.port.openByConfig(this.portName);
            this.port.setTimeout(100);
        } catch (Exception exp) {
            throw new TerminalException("Błąd otwarcia połączenia z terminalem", exp);
        }
    }

    private void checkPort() throws TerminalException {
        if ((this.port == null) || !this.port.isActive()) {
            throw new TerminalException("Próba komunikacji na nieaktywnym porcie.");
        }
    }

    /**
     * A read that returns no data (getLastReadCount 0) is turned into an exception, so a timeout
     * reaches callers as an error. That plain Exception is rethrown unchanged; only a
     * CommException is wrapped.
     */
    private byte readByte() throws Exception {
        checkPort();

        try {
            byte b = this.port.get();

            if (this.port.getLastReadCount() == 0) {
                throw new Exception("Terminal nie odpowiada.");
            }

            return b;
        } catch (Exception e) {
            if (!(e instanceof CommException)) throw e;
            throw new Exception("Błąd podczas odczytu danych", e);
        }
    }

    private void writeByte(byte b) throws Exception {
        checkPort();

        try {
            this.port.writeByte(b, false);
        } catch (Exception e) {
            throw new Exception("Błąd podczas wysyłania danych", e);
        }
    }

    private void writeBytes(final byte[] data) throws TerminalException {
        checkPort();

        try {
            this.port.write(data, false);
        } catch (CommException e) {
            throw new TerminalException("Błąd podczas wysyłania danych", e);
        }
    }

    /**
     * Collects bytes until byte 3, then reads one further byte and acknowledges the frame with
     * 0x06. If 0x06 is the very first byte it is skipped as EMPTY, and a 0x02 after the first byte
     * aborts the frame. TerminalExceptions lead to a 200 ms wait and a 0x15 reply. Other
     * exceptions return EMPTY without a reply; the usual case is an idle line, where the first
     * readByte times out with nothing collected and nothing is logged.
     */
    private TerminalPacket receiveMessage() {
        List<Byte> receivedBytes = new ArrayList<>();

        try {
            this.port.setTimeout(100);

            byte b;

            do {
                b = this.readByte();
                receivedBytes.add(b);

                if ((b == (byte) 0x06) && (receivedBytes.size() == 1)) {
                    this.log.log(Level.FINE, TerminalProtocol.formatBytes(receivedBytes, true) + " SKIP");
                    return new BasicPacket(EcrMessage.MessageType.EMPTY);
                }

                if ((b == (byte) 0x02) && (receivedBytes.size() != 1)) {
                    throw new TerminalException("Nieprawidłowe dane. Pakiet poprzedzony danymi");
                }

                if (receivedBytes.size() >= this.limitMessageLength) {
                    throw new TerminalException("Nieprawidłowe dane. Przekroczono długość wiadomości");
                }
            } while (b != 3);

            b = this.readByte();
            receivedBytes.add(b);

            EcrMessage message = new EcrMessage(receivedBytes, this.charset, this.params);
            this.log.log(Level.FINE, TerminalProtocol.formatBytes(receivedBytes, true));
            this.log.log(Level.FINE, TerminalProtocol.formatByte((byte) 0x06, false));
            this.writeByte((byte) 0x06);

            return message.buildResponse();
        } catch (TerminalException exp) {
            if (receivedBytes.size() > 0) {
                this.log.log(Level.WARNING, "    Błąd odczytu danych z terminala: " + exp.getMessage());
                this.log.log(Level.WARNING, TerminalProtocol.formatBytes(receivedBytes, true));
            }

            int pause = 200;
            StringUtils.sleep(pause);

            this.log.log(Level.FINE, TerminalProtocol.formatByte((byte) 0x15, false));

            try {
                this.writeByte((byte) 0x15);
            } catch (Exception nested) {
                this.log.log(Level.WARNING, "    Błąd wysyłania danych do terminala: " + nested.getMessage());
            }

            return new BasicPacket(EcrMessage.MessageType.EMPTY);
        } catch (Exception exp) {
            if (receivedBytes.size() > 0) {
                this.log.log(Level.WARNING, "    Błąd odczytu danych z terminala: " + exp.getMessage());
                this.log.log(Level.WARNING, TerminalProtocol.formatBytes(receivedBytes, true));
            }

            return new BasicPacket(EcrMessage.MessageType.EMPTY);
        }
    }

    /**
     * Like receiveMessage but starting from a start byte that has already been read, without the
     * check for a misplaced 0x02. The decoded packet is acknowledged and then dispatched through
     * the current loop.
     */
    private void receiveIncomingFrame(byte start) throws Exception {
        this.log.log(Level.FINE, "    Terminal przesyła pakiet");

        byte b;
        List<Byte> receivedBytes = new ArrayList<>();
        receivedBytes.add(start);

        do {
            b = this.readByte();
            receivedBytes.add(b);

            if (receivedBytes.size() >= this.limitMessageLength) {
                throw new TerminalException("Nieprawidłowe dane. Przekroczono długość wiadomości");
            }
        } while (b != 3);

        b = this.readByte();
        receivedBytes.add(b);

        EcrMessage message = new EcrMessage(receivedBytes, this.charset, this.params);
        this.log.log(Level.FINE, TerminalProtocol.formatBytes(receivedBytes, true));
        this.log.log(Level.FINE, TerminalProtocol.formatByte((byte) 0x06, false));
        this.writeByte((byte) 0x06);
        this.loopTask.dispatchMessage(message.buildResponse());
    }

    /**
     * The timeout is raised to 3000 ms to wait for the reply byte; receiveMessage sets it back to
     * 100 ms on its next read. Up to three counted attempts are made. A 0x06 reply succeeds, while
     * a 0x15 or any other byte fails that attempt, which is logged and retried.
     */
    private void sendMessage(TerminalPacket messageToSend) throws TerminalException {
        this.port.setTimeout(3000);
        EcrMessage ecrMessage = new EcrMessage(messageToSend, this.charset);
        byte b;

        // Whether encode uses the key is decided by TerminalProtocol.shouldRetryOperation from the
        // packet and paramsSet.
        boolean useAes = TerminalProtocol.shouldRetryOperation(messageToSend, this.paramsSet);

        for (int i = 0; i < 3; i++) {
            try {
                this.log.log(Level.FINE, TerminalProtocol.formatLogLine(ecrMessage.encode(useAes, this.params), false));
                this.writeBytes(ecrMessage.encode(useAes, this.params));

                b = this.readByte();
                if (b == (byte) 0x06) {
                    this.log.log(Level.FINE, TerminalProtocol.formatByte(b, true));
                    this.lastActivity = System.currentTimeMillis();
                    return;
                }

                if (b == (byte) 0x15) {
                    this.log.log(Level.FINE, TerminalProtocol.formatByte(b, true));
                    throw new TerminalException("Terminal nie potwiedza otrzymanego pakietu (NAK)");
                }

                if (b != (byte) 0x02) {
                    this.log.log(Level.FINE, TerminalProtocol.formatByte(b, true));
                    throw new TerminalException("Terminal nie potwierdza otrzymanego pakietu.");
                }

                // a frame sent by the terminal does not count as a send attempt
                i--;
                this.receiveIncomingFrame(b);
                b = this.readByte();

                this.log.log(Level.FINE, TerminalProtocol.formatByte(b, true));

                if (b == (byte) 0x06) {
                    this.log.log(Level.FINE, TerminalProtocol.formatByte(b, true));
                    this.lastActivity = System.currentTimeMillis();
                    return;
                }

                if (b != (byte) 0x02) {
                    this.log.log(Level.FINE, TerminalProtocol.formatByte(b, true));
                    throw new TerminalException("Terminal nie potwierdza otrzymanego pakietu.");
                }

                this.receiveIncomingFrame(b);
            } catch (TerminalException exp) {
                this.log.log(Level.WARNING, "    Błąd wysyłania danych do terminala: " + exp.getMessage());
            } catch (Exception exp) {
                this.log.log(Level.WARNING, "    Błąd wysyłania danych do terminala: " + exp.getMessage());
            }
        }

        // This is reached only after three counted failed attempts. The exception ends the
        // MessageLoop through run's catch.
        throw new TerminalException("Terminal nie potwierdził wysyłanego pakietu.");
    }

    private void closePort() {
        this.port.close();
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Returns an EMPTY packet when the inbox is empty or removal fails. It always sleeps 5 ms,
     * which throttles a caller polling in a tight loop.
     */
    public TerminalPacket pollReceived() {
        TerminalPacket packet = new BasicPacket(EcrMessage.MessageType.EMPTY);

        try {
            synchronized (this.inbox) {
                if (!inbox.isEmpty()) {
                    packet = this.inbox.removeFirst();
                    this.logMessage(true, packet);
                }
            }
        } catch (Throwable exp) {
            this.log.log(Level.WARNING, "    Błąd odczytu danych: " + exp.getMessage());
            packet = new BasicPacket(EcrMessage.MessageType.EMPTY);
        }

        int pause = 5;
        StringUtils.sleep(pause);

        return packet;
    }

    /**
     * The packet is logged when it is queued, not when it is sent. The loop thread sends queued
     * packets one per pass in the order they were added.
     */
    public void enqueue(TerminalPacket message) {
        this.logMessage(false, message);
        synchronized (this.outbox) {
            this.outbox.add(message);
        }
    }

    /**
     * A null or empty key is ignored, leaving any earlier key and paramsSet as they were.
     */
    public void setParams(byte[] params) {
        if ((params != null) && (params.length > 0)) {
            this.params = params;
            this.paramsSet = true;
        }
    }

    public void setSuppressEvents(boolean suppress) {
        this.suppressEvents = suppress;
    }

    public void setQueueing(boolean enabled) {
        this.queueing = enabled;
    }

    public void setListener(ReceiptPrinter listener) {
        this.listener = listener;
    }

    /**
     * While busy is true, checkIdle queues no heartbeat.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Both queues are cleared; the inbox without its lock while the loop thread may still be
     * adding to it.
     */
    public void clearQueues() {
        synchronized (this.outbox) {
            this.outbox.clear();
        }
        this.inbox.clear();
    }

    /**
     * With reuseActive true in CONTINOUS mode nothing happens. Otherwise the port is closed first,
     * and both tasks are flagged to stop and cleared, so isConnected becomes false. The threads
     * themselves stop only when they next check their flag.
     */
    public void disconnect(boolean reuseActive) {
        if (reuseActive) {
            if (this.mode == ConnectionMode.CONTINOUS) {
                return;
            }
        }

        this.closePort();

        if (this.loopTask != null) {
            this.loopTask.stop();
            this.loopTask = null;
        }

        if (this.connectTask != null) {
            this.connectTask.stop();
            this.connectTask = null;
        }
    }

    public void connect() {
        this.startConnecting(true);
    }

    /**
     * Does nothing while a loop exists. Otherwise it replaces any pending connect task, records
     * whether the loop should run its initial exchange, and clears busy. It returns after a 200 ms
     * pause, not when the connection is established.
     */
    public void startConnecting(boolean initialization) {
        if (this.isConnected()) {
            return;
        }

        if (this.connectTask != null) {
            this.connectTask.stop();
            this.connectTask = null;
        }

        this.initialize = initialization;
        this.connectTask = new ConnectTask();
        Thread t = new Thread(this.connectTask);
        t.start();
        this.busy = false;

        int pause = 200;
        StringUtils.sleep(pause);
    }

    /**
     * This is true from the moment ConnectTask starts a loop until disconnect runs. It does not
     * check whether the port is open.
     */
    public boolean isConnected() {
        return this.loopTask != null;
    }

    public boolean hasParams() {
        return this.paramsSet;
    }


}
