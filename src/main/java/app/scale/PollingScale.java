/*
 * Reads weights from a serial scale that replies to ENQ with a ten-byte frame, and also passes
 * frames it was not asked for to listeners. The constructor opens the port and starts a
 * PollingThread that is paused at first. readWeight pauses the thread, sends ENQ, reads frames
 * itself and then resumes the thread. While resumed, the thread reads a frame roughly every 50 ms
 * and hands nonzero weights to each WeightListener. Port reads in both paths hold the PollingScale
 * monitor, so they never read at the same time.
 */
package app.scale;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

class PollingScale implements Scale {

    private static String CONNECT_KEY = "CAT17_ConnectString";
    private static String DEFAULT_SETTINGS = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    private String       settings = "";
    private CommPort     port     = null;
    private PrefStore    config   = null;
    private AppLogger    logger;
    /**
     * Receivers of the weights read by the background thread; each one gets its own copyOf result.
     */
    List<WeightListener> listeners = Collections.synchronizedList(new ArrayList<WeightListener>());
    private PollingThread reader = null;

    PollingScale(PrefStore config, CommPort commPort, AppLogger logger) throws ScaleException {
        this.port = commPort;
        this.config = config;
        this.logger = logger;

        this.settings = config.readStringOr(CONNECT_KEY, DEFAULT_SETTINGS);
        // The port is opened before the thread is created, so a port failure throws before any
        // thread exists.
        this.openPort();

        reader = new PollingThread();
    }


    private void openPort() throws ScaleException {
        try {
            if (!port.isActive()) {
                String p = config.readStringOr("Port", "");
                if (p.contains(":")) {
                    p = p.split(":")[1];
                }
                port.open2(p, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_EVEN);
                // The read timeout is set once, when the port is opened, and readWeight does not
                // change it.
                port.setTimeout(200);
            }
        } catch (CommException ex) {
            throw new ScaleException("Błąd otwarcia portu szeregowego", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
        }
    }


    /**
     * Synchronized on the scale, so ENQ is not written while the thread is inside
     * parseWeightFrame.
     */
    private synchronized void requestWeight() throws CommException {
        port.writeByte((byte) 5, true);
    }

    private Decimal parseWeightFrame() {
        Decimal weight = null;

        synchronized(this) {
            try {
                byte[] data = port.read(10);
                // STX ... ETX frame; value digits arrive in reverse order, byte 7 holds the decimal places
                if (port.getLastReadCount() == 10 &&
                        data[0] == 2 &&
                        data[9] == 3) {
                    byte[] value = new byte[6];
                    // Reverses bytes 1 to 6: if those bytes are "520100", the text becomes
                    // "001025".
                    for (int j = 1; j <= 6; j++) {
                        value[6 - j] = data[j];
                    }

                    String text = StringUtils.fromBytes(value).trim();
                    Decimal baseWeight = Amounts.parse(text);
                    // Byte 7 must be an ASCII digit, and its value moves the decimal point left.
                    // Example: "001025" with '3' gives 1.025. A non-digit yields null.
                    if (Character.isDigit((char) data[7])) {
                        weight = baseWeight.movePoint(-1*(data[7]-48));
                        // A zero weight returns null like a bad frame, so readWeight keeps trying
                        // and listeners are not called.
                        if (!weight.isZero()) {
                            return weight;
                        }
                    }
                }
            } catch(NumberFormatException ex) {
            } catch(Exception ex) {
            }
        }
        return null;
    }


    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public Decimal readWeight() throws ScaleException {
        Decimal weight = null;

        try {
            // While running is true the background thread only sleeps, which leaves the reply to
            // this request to the loop below.
            this.reader.setRunning(true);
            requestWeight();
            // ENQ is sent once, and then up to 20 frame reads are tried, each limited by the port
            // timeout.
            for(int i=0; i<20; i++) {
                weight = parseWeightFrame();
                if (weight != null) {
                    break;
                }
            }
            // Clearing the flag resumes polling; the finally block repeats it when an exception
            // leaves early.
            this.reader.setRunning(false);
            if (weight != null) {
                return weight;
            } else {
                // Failing to get a valid nonzero frame within 20 reads ends in
                // COMMUNICATION_ERROR, and this includes a scale that reads zero.
                throw new ScaleException("Błąd odczytu wagi. Spróbuj jeszcze chociaż raz...", ScaleException.ErrorKind.COMMUNICATION_ERROR);
            }
        } catch(CommException ex) {
            throw new ScaleException(ex.getMessage(), ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
        } finally {
            this.reader.setRunning(false);
        }
    }

    @Override
    public void close() {
        if (this.reader!=null) {
            // requestStop only sets a flag, so the thread ends after its current sleep or read.
            this.reader.requestStop();
            reader = null;
        }
        if (port!=null && port.isActive()) port.close();
    }



    /**
     * Background reader that starts itself in its constructor. running set to true means paused;
     * false means it polls the port for frames.
     */
    private class PollingThread extends Thread {
        private boolean stopRequested = false;
        /**
         * Starts as true, so no polling happens until the first readWeight finishes.
         */
        private boolean running = true;

        PollingThread() {
            this.setName("TPosScaleCAT17.TComThread");
            this.start();
        }

        private synchronized boolean isRunning() {
            return running;
        }

        private synchronized boolean isStopRequested() {
            return stopRequested;
        }

        public synchronized void setRunning(boolean running) {
            this.running = running;
            if (!running) {
                try {
                    // When polling resumes, an empty write with the flag set is sent, and its
                    // CommException is ignored.
                    port.write(new byte[0], true);
                } catch(CommException ex) {
                }
            }
        }

        public synchronized void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            while (!isStopRequested()) {
                if (isRunning()) {
                    try {
                        // While paused, the thread sleeps 100 ms at a time; an interruption is
                        // only logged.
                        this.sleep(100);
                    } catch(InterruptedException ex) {
                        logger.log(Level.WARNING, "Przerwany wątek");
                    }
                } else {
                    try {
                        this.sleep(50);
                    } catch(InterruptedException ex) {
                        logger.log(Level.WARNING, "Przerwany wątek");
                    }
                    Decimal weight = null;
                    synchronized(PollingScale.this) {
                        // The flag is checked again under the scale monitor. If readWeight set it
                        // during the sleep, this read is skipped; if it sets it later, its
                        // requestWeight waits until this read is done.
                        if (!isRunning()) {
                            weight = parseWeightFrame();
                        }
                    }
                    if (weight != null) {
                        for(WeightListener v : listeners) {
                            // Each listener gets a separate copyOf result.
                            v.onWeight(Amounts.copyOf(weight));
                        }
                    }

                    // The stop flag is also checked at the top of the loop, so a stop requested
                    // while paused ends the thread as well.
                    if (isStopRequested()) {
                        break;
                    }
                }
            }
        }
    }
}
