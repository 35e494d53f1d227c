/*
 * Runs a serial device link on background threads and gives the protocol handler it creates send,
 * reset and timeout controls. connect either starts the communication loop at once or, for the
 * client role, a supervising loop that opens the port, spawns the communication loop and recycles
 * the link after ten minutes without activity. The communication loop builds a fresh EngineState,
 * TangoSerialPortProtocol and PacketReader, then checks timeouts, reads one packet and dispatches
 * it, over and over. disconnect ends both loops by setting MODE_OFF.
 */
package serial.protocol;

import comm.CommException;
import comm.CommPort;
import of.ByteUtil;
import of.SessionHandler;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.PrinterException;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

public class SerialPortEngine implements Channel2 {
    /**
     * All in milliseconds, compared with System.currentTimeMillis differences: 600000 is ten
     * minutes without received packets, ackTimeout paces byte 9 while timeouts are held,
     * commTimeout limits silence after the last send, readTimeout limits waiting after an accepted
     * set transmission.
     */
    final int idleTimeout = 600000;
    final int ackTimeout = 1500;
    final int commTimeout = 15000;
    final int readTimeout = 5000;
    final int maxRetries = 3;
    /**
     * Written on connect, idle handling and each non-empty received packet; only the client loop's
     * isIdle reads it.
     */
    private volatile long lastActivity;
    AppLogger logger = null;
    AppLogger traceLogger = null;
    private PacketReader reader = null;
    private TangoSerialPortProtocol handler = null;
    private volatile EngineState state = null;
    private Thread thread = null;
    private CommunicationRunnable commRunnable = null;
    SessionHandler protocol;
    CommPort port;
    EngineConfig config;
    /**
     * This engine, handed to the protocol handler from inside the inner runnable.
     */
    private final SerialPortEngine engine;

    private class ConnectionRunnable implements Runnable {
        private int retryDelayMs = 20000;

        private boolean isIdle() {
            return System.currentTimeMillis() - SerialPortEngine.this.lastActivity >= idleTimeout;
        }

        public void run() {
            // Two zeros are appended to deviceId, so deviceId "30" parses as 3000 ms; the 20000
            // default is passed as the fallback.
            this.retryDelayMs = ByteUtil.parseIntOr(SerialPortEngine.this.config.deviceId + "00", this.retryDelayMs);
            SerialPortEngine.this.lastActivity = System.currentTimeMillis();
            // Reads the mode of whichever EngineState is current; the communication loop replaces
            // that object on start, and disconnect sets MODE_OFF on it.
            while (SerialPortEngine.this.state.mode != EngineState.OperatingMode.MODE_OFF) {
                try {
                    // Connects only when no communication loop exists and the link is not idle; a
                    // failed open waits retryDelayMs before the next pass.
                    if (SerialPortEngine.this.commRunnable == null && !isIdle()) {
                        try {
                            System.out.println("Próba połączenia z " + SerialPortEngine.this.config.portName);
                            SerialPortEngine.this.logger.log(Level.FINE, "Próba połączenia z " + SerialPortEngine.this.config.portName);
                            SerialPortEngine.this.port.open2(SerialPortEngine.this.config.portName, null, null, null, null);
                            SerialPortEngine.this.logger.log(Level.FINE, "Nazwiązano połączenie z " + SerialPortEngine.this.config.portName);
                            SerialPortEngine.this.lastActivity = System.currentTimeMillis();
                            SerialPortEngine.this.commRunnable = SerialPortEngine.this.new CommunicationRunnable();
                            Thread t = new Thread(SerialPortEngine.this.commRunnable);
                            t.start();
                        } catch (CommException ex) {
                            System.out.println("Brak połączenia z serwerem");
                            ByteUtil.sleepMillis(this.retryDelayMs);
                        }
                    } else if (isIdle()) {
                        SerialPortEngine.this.lastActivity = System.currentTimeMillis();
                        SerialPortEngine.this.port.close();
                        if (SerialPortEngine.this.commRunnable != null) {
                            SerialPortEngine.this.commRunnable.stop();
                            SerialPortEngine.this.commRunnable = null;
                        }
                    } else {
                        ByteUtil.sleepMillis(100);
                    }
                } catch (Throwable ex) {
                    SerialPortEngine.this.logger.logWithCause(Level.SEVERE, "Błąd Throwable wątku TTangoSerialPortEngine - ConnectionRunnable", ex);
                    SerialPortEngine.this.reset();
                }
            }
        }
    }

    private class CommunicationRunnable implements Runnable {
        private volatile boolean running = true;

        public void stop() {
            running = false;
        }

        public void run() {
            // Each start replaces the shared state, dropping flags, timestamps and counters from
            // an earlier connection.
            SerialPortEngine.this.state = new EngineState();
            SerialPortEngine.this.state.mode = EngineState.OperatingMode.MODE_LISTENING;
            SerialPortEngine.this.state.connectionState = EngineState.ProtocolState.STATE_IDLE;
            SerialPortEngine.this.handler = new TangoSerialPortProtocol(SerialPortEngine.this.engine, SerialPortEngine.this.protocol, SerialPortEngine.this.state);
            SerialPortEngine.this.reader = new PacketReader(SerialPortEngine.this.port, SerialPortEngine.this.traceLogger);
            while (SerialPortEngine.this.state.mode != EngineState.OperatingMode.MODE_OFF && this.running) {
                try {
                    SerialPortEngine.this.checkTimeouts();
                    // disconnect nulls reader, which ends this loop here even before stop is seen.
                    if (SerialPortEngine.this.reader == null) {
                        return;
                    }

                    EcrPacket packet = SerialPortEngine.this.reader.readPacket();
                    SerialPortEngine.this.dispatchPacket(packet);
                } catch (FiscalException ef) {
                    SerialPortEngine.this.sendFailure(ef);
                    SerialPortEngine.this.logger.logWithCause(Level.SEVERE, "Błąd przetwarzania danych", ef);
                } catch (PrinterException ex) {
                    SerialPortEngine.this.logger.logWithCause(Level.SEVERE, "Błąd ETangoReciverException wątku TTangoSerialPortEngine - CommunicationRunnable", ex);
                    SerialPortEngine.this.reset();
                } catch (Throwable ex) {
                    SerialPortEngine.this.logger.logWithCause(Level.SEVERE, "Błąd Throwable wątku TTangoSerialPortEngine - CommunicationRunnable", ex);
                    SerialPortEngine.this.reset();
                }
            }
        }
    }

    public SerialPortEngine(final SessionHandler parent, AppLogger logger, AppLogger traceLogger, CommPort port, EngineConfig config)
    {
        this.logger = null;
        this.traceLogger = null;
        this.reader = null;
        this.handler = null;
        this.state = null;
        this.thread = null;
        this.commRunnable = null;
        this.protocol = parent;
        this.logger = logger;
        this.traceLogger = traceLogger;
        this.port = port;
        this.config = config;
        engine = this;
    }

    /**
     * Empty and unknown packets do not count as activity and leave the clocks alone, yet every
     * packet, empty included, still reaches handlePacket.
     */
    private void dispatchPacket(EcrPacket packet) throws FiscalException, PrinterException {
        if (packet.getType() != EcrPacket.PacketType.EMPTY && packet.getType() != EcrPacket.PacketType.UNKNOWN)
        {
            state.active = true;
            lastActivity = System.currentTimeMillis();
            state.lastReadTime = System.currentTimeMillis();
            state.ackStart = System.currentTimeMillis();
        }
        handler.handlePacket(packet);
    }

    /**
     * Runs before every read and ends with a 3 ms sleep that paces the loop; nothing is checked
     * until a non-empty packet sets active, nor in STATE_ECOPY. Example with timeouts held:
     * ackStart = 0 and a check at 1600 ms sends byte 9 and moves ackStart to 1600, so the next
     * goes near 3100 ms. Otherwise 15000 ms after the last send resets the link. While an accepted
     * set transmission waits, only readTimeout applies: 5000 ms with no received packet resets.
     */
    private void checkTimeouts() throws PrinterException {
        if (state.active && state.connectionState != EngineState.ProtocolState.STATE_ECOPY) {
            if (state.source != EcrPacket.TransmissionOp.TRANSIMSION_SET || state.connectionState != EngineState.ProtocolState.STATE_PACKET_ACCEPTED) {
                if (state.timeoutsHeld) {
                    if (System.currentTimeMillis() - state.ackStart >= ackTimeout)
                    {
                        state.ackStart = System.currentTimeMillis();
                        sendByte((byte) 9);
                    }
                } else if (System.currentTimeMillis() - state.lastMessageTime >= commTimeout) {
                    logger.log(Level.SEVERE, "Timeout komunikacji");
                    reset();
                }
            } else if (System.currentTimeMillis() - state.lastReadTime >= readTimeout) {
                logger.log(Level.SEVERE, "Timeout odczytu z komputera");
                reset();
            }
        }
        ByteUtil.sleepMillis(3);
    }

    @Override
    public void connect() {
        // A second call does nothing until disconnect clears thread. Roles other than CLIENT,
        // UNKNOWN included, run the communication loop straight on the given port.
        if (thread != null) return;
        state = new EngineState();
        if (config.role == EngineConfig.ConnectionRole.CLIENT) {
            thread = new Thread(new ConnectionRunnable());
        } else {
            commRunnable = new CommunicationRunnable();
            thread = new Thread(commRunnable);
        }
        thread.setName("TTangoSerialPortEngine - communication thread");
        thread.start();
    }

    @Override
    public void disconnect() {
        state.mode = EngineState.OperatingMode.MODE_OFF;
        // Copying the field to a local keeps a concurrent change between the null check and close
        // from causing a NullPointerException; closing the reader closes the port.
        PacketReader reader = this.reader;
        if (reader != null) {
            reader.close();
            this.reader = null;
        }
        CommunicationRunnable commRunnable = this.commRunnable;
        if (commRunnable != null) {
            commRunnable.stop();
            this.commRunnable = null;
        }
        // Clearing thread lets connect start again; old threads are not joined and leave on their
        // next mode or running check.
        thread = null;
    }

    public synchronized void sendFailure(FiscalException failure )
    {
        try {
            // The error text is stored before byte 64 goes out, and the state becomes STATE_ERROR
            // even when sending fails.
            state.errorText = failure.getHexCode();
            sendByte((byte) 64);
        } catch (PrinterException ex) {
            logger.logWithCause(Level.SEVERE, "Błąd podczas wysyłania pakietu", ex);
        }
        state.connectionState = EngineState.ProtocolState.STATE_ERROR;
    }

    /**
     * Returns to MODE_LISTENING rather than MODE_OFF, so the loops keep running; clearing active
     * switches off checkTimeouts until the next non-empty packet, and byte 4 goes out after the
     * handler is closed.
     */
    public synchronized void reset() {
        handler.close();
        state.active = false;
        state.timeoutsHeld = false;
        state.retryCount = 0;
        state.connectionState = EngineState.ProtocolState.STATE_IDLE;
        state.mode = EngineState.OperatingMode.MODE_LISTENING;
        try {
            sendByte((byte) 4);
        } catch (PrinterException ex) {
            logger.logWithCause(Level.SEVERE, "Błąd podczas wysyłania pakietu", ex);
        }
    }

    public synchronized void sendByte(final byte b) throws PrinterException {
        // Stamped even when no reader exists; checkTimeouts measures commTimeout from this time.
        state.lastMessageTime = System.currentTimeMillis();
        PacketReader reader = this.reader;
        if (reader != null) {
            reader.writePacket(new EcrPacket(new byte[]{b}));
        }
    }

    public synchronized void sendPacket(EcrPacket packet) throws PrinterException {
        state.lastMessageTime = System.currentTimeMillis();
        PacketReader reader = this.reader;
        if (reader != null) {
            reader.writePacket(packet);
        }
        // Recorded even when no reader was present to write the packet.
        state.lastPacket = packet;
    }

    public synchronized void sendAckOrNak(boolean value) throws PrinterException {
        if (value) {
            sendByte((byte) 6);
        } else {
            sendByte((byte) 21);
        }
    }

    /**
     * Restarting ackStart delays the first byte 9 by a full ackTimeout; while held, commTimeout is
     * not checked.
     */
    public synchronized void suspendTimeouts() {
        state.timeoutsHeld = true;
        state.ackStart = System.currentTimeMillis();
    }

    /**
     * commTimeout applies again, counted from the last send, so a long hold can reset the link on
     * the next check.
     */
    public synchronized void resumeTimeouts() {
        state.timeoutsHeld = false;
    }
}
