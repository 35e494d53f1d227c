/*
 * Drives a serial-port scale that sends 15-byte framed weight messages, delivering weights either
 * on request or to listeners from a background thread. The constructor opens the port and starts a
 * PollThread. That thread keeps reading frames without sending any request and passes each valid
 * weight to the registered WeightListeners. The public readWeight() pauses the thread, sends
 * requests and retries for up to five seconds, then resumes it. Both paths go through the
 * synchronized readWeight(boolean), so only one of them uses the port at a time.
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

class Cat27Scale implements Scale {

  private static String connectKey = "CAT27_ConnectString";
  private static String defaultSettings = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";

  private String config = "";
  private CommPort port;
  private PrefStore settings;
  private AppLogger logger;

  /**
   * Each listener is called on the poll thread for every non-null weight it reads.
   */
  List<WeightListener> listeners = Collections.synchronizedList(new ArrayList<WeightListener>());

  private Cat27Scale.PollThread poller = null;


  /**
   * The port is opened before the poller is created, so a failed open throws ScaleException and no
   * thread is started.
   */
  Cat27Scale(PrefStore settings, CommPort port, AppLogger logger) throws ScaleException {
    this.port = null;
    this.settings = null;
    this.port = port;
    this.settings = settings;
    this.logger = logger;
    config = settings.readStringOr(connectKey, defaultSettings);
    openPort();
    poller = new Cat27Scale.PollThread();
    poller.setName("TPosScaleCAT27.TScaleThread");
    poller.start();
  }


  /**
   * Does nothing if the port is already active. The name comes from the "Port" setting or, if that
   * is empty, from the last "Port:" part of the connect string, keeping the text after the first
   * colon: "Port:COM1" gives "COM1". Speed, data bits, stop bits and parity are fixed here at
   * 9600, 8, 1 and even.
   */
  private void openPort() throws ScaleException {
    try {
      if (!port.isActive()) {
        String portName = settings.readStringOr("Port", "");
        if (portName.isEmpty()) for (String part : config.split("\\|")) if (part.startsWith("Port:")) portName = part;
         if (portName.contains(":")) portName = portName.split(":")[1];

        port.open2(portName, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1,
            CommPort.Parity.PARITY_EVEN);
        // The 200 ms timeout bounds each get and read in readWeight(boolean), and so each pass of
        // the request retry loop.
        port.setTimeout(200);
      }
    } catch (CommException ex) {
      logger.log(Level.WARNING, "Błąd otwarcia portu szeregowego: " + ex.toString());
      throw new ScaleException("Błąd otwarcia portu szeregowego", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
    }
  }


  /**
   * Returns null when the scale gives no reply or a malformed frame, so callers can retry. Throws
   * ScaleException for a bad sign byte or a zero weight. With inRequest false it only reads a
   * frame, as the poll thread does.
   */
  private synchronized Decimal readWeight(boolean inRequest) throws ScaleException {
    try {
      byte weightRequest = 5;
      byte frameRequest = 17;
      if (inRequest) {
        // the scale has to acknowledge (6) the request before the frame is asked for
        port.writeByte(weightRequest, true);
        byte ack = port.get();
        // A zero read count means the get timed out, so ack holds no real reply.
        if (port.getLastReadCount() != 0) {
          if (ack == 6) {
            port.writeByte(frameRequest, true);
          } else return null;
        } else return null;
      }
      // frame: 1 ... 4, XOR of bytes 2..11 stored at byte 12
      byte[] responseBuffer = port.read(15);
      if (responseBuffer.length != 15) return null;
      if (responseBuffer[0] != 1) return null;
      if (responseBuffer[14] != 4) return null;
      byte bcc = 0;
      int i;
      // The checksum covers index 2 to 11 inclusive, so it protects both status bytes and the six
      // weight characters at 4 to 9.
      for (i = 2; i <= 11; i++) bcc = (byte)(bcc ^ responseBuffer[i]);
      if (bcc != responseBuffer[12]) return null;
      // This byte is checked before the one at index 2, so an error value here throws even when
      // that byte is not 83.
      if (responseBuffer[3] != 32) {
        throw new ScaleException("Nieprawidłowy odczyt wagi (ujemna masa lub przepełnienie)", ScaleException.ErrorKind.OTHER);
      }
      if (responseBuffer[2] != 83) return null;
      byte[] weightBuffer = new byte[6];
      for (i = 4; i <= 9; i++) weightBuffer[i - 4] = responseBuffer[i];
      String s = StringUtils.bytesToString(weightBuffer).trim();
      try {
        Decimal weight = Amounts.parse(s);
        // A zero weight is reported as SCALE_IS_EMPTY rather than returned as a reading.
        if (weight.isZero()) {
          throw new ScaleException("Zerowa masa", ScaleException.ErrorKind.SCALE_IS_EMPTY);
        }
        return weight;
      } catch (NumberFormatException e) {
        return null;
      }
    } catch (ScaleException ex) {
      throw ex;
    } catch (Exception e) {
      // The ports throw CommException unchecked: it is reported as is, without the port reset.
      if (e instanceof CommException) {
        logger.log(Level.WARNING, "Błąd odczytu wagi: " + e.toString());
        throw new ScaleException("Błąd odczytu wagi", e, ScaleException.ErrorKind.COMMUNICATION_ERROR);
      }
      // Any other failure closes and reopens the port before it is reported. If that reset fails,
      // only a log entry is written, and the original error is still thrown.
      try {
        if ((port != null) && port.isActive()) port.close();
        openPort();
      } catch (Exception ex) {
        logger.log(Level.WARNING, "Błąd resetu portu wagi: " + e.toString());
      }
      logger.log(Level.WARNING, "Błąd odczytu wagi: " + e.toString());
      throw new ScaleException("Błąd odczytu wagi", e, ScaleException.ErrorKind.COMMUNICATION_ERROR);
    }
  }


  @Override
  public boolean isBusy() {
    return false;
  }


  /**
   * Calls readWeight(true) every 100 ms until it gets a weight or 5000 ms have passed. A
   * ScaleException from an attempt, such as a zero weight, ends the loop at once. The finally
   * block resumes the poller on every exit path.
   */
  @Override
  public Decimal readWeight() throws ScaleException {
    try {
      // This only sets a flag. If the poll thread is mid-read, the synchronized
      // readWeight(boolean) makes this request wait until that read ends.
      poller.pause();
      long startTime = System.currentTimeMillis();
      long dur = startTime - System.currentTimeMillis();
      long timeout = 5000;

      Decimal weight;
      do {
        weight = readWeight(true);
        if (weight != null) break;
        StringUtils.sleepMillis(100);
      } while (System.currentTimeMillis() - startTime < timeout);
      poller.resumePolling();
      if (weight == null)
        throw new ScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo", ScaleException.ErrorKind.COMMUNICATION_ERROR);
      return weight;
    } finally {
      poller.resumePolling();
    }
  }


  /**
   * Clearing the running flag ends the poll loop on its next pass. The port is then closed if
   * active.
   */
  @Override
  public void close() {
    if (poller != null) {
      poller.stopPolling();
      poller = null;
    }
    if ((port != null) && (port.isActive())) port.close();
  }

  private class PollThread extends Thread {

    PollThread() {}

    private volatile boolean running = true;
    private boolean suspended = false;


    public synchronized void pause() {
      suspended = true;
    }


    /**
     * Writes an empty array to the port, ignoring a CommException, before clearing the suspended
     * flag.
     */
    public synchronized void resumePolling() {
      try {
        port.write(new byte[0], true);
      } catch (CommException ex) {}
      suspended = false;
    }


    public synchronized void stopPolling() {
      running = false;
    }


    @Override
    public void run() {
      // Each pass waits in 100 ms steps while suspended, then reads one frame without sending a
      // request. A ScaleException is swallowed, and only non-null weights reach the listeners.
      while (running) {
        boolean paused;
        do {
          paused = suspended;
          StringUtils.sleepMillis(100);
        } while (paused);
        Decimal w = null;
        try {
          w = readWeight(false);
        } catch (ScaleException ex) {}
        if (w != null) {
          for (WeightListener listener : listeners) listener.onWeight(w);
        }
      }
    }
  }
}
