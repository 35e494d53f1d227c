/*
 * Reads a weight on request from a serial scale using 7 data bits, even parity and one stop bit.
 * The constructor only reads the connect string. readWeight() opens the port if it is not active,
 * sends a request and checks a 16-byte reply, retrying up to ten times.
 */
package app.scale;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class Ds860Scale implements Scale {

  private static String connectKey = "DS860_ConnectString";
  private static String defaultSettings = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_7";

  private CommPort port;
  private PrefStore settings;
  private String config = "";


  Ds860Scale(PrefStore settings, CommPort port, AppLogger logger) {
    this.port = port;
    this.settings = settings;
    config = settings.readStringOr(connectKey, defaultSettings);
  }


  /**
   * The name comes from the "Port" setting or the last "Port:" part of the connect string, keeping
   * the text after the first colon.
   */
  private void openPort() throws ScaleException {
    try {
      if (!port.isActive()) {
        String portName = settings.readStringOr("Port", "");
        if (portName.isEmpty()) {
          for (String part : config.split("\\|")) {
            if (part.startsWith("Port:")) portName = part;
          }
        }
         if (portName.contains(":")) portName = portName.split(":")[1];
        port.open2(portName, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_7, CommPort.StopBits.STOPBITS_1,
            CommPort.Parity.PARITY_EVEN);
      }
    } catch (CommException ex) {
      throw new ScaleException("Błąd otwarcia portu szeregowego", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
    }
  }


  @Override
  public boolean isBusy() {
    return false;
  }


  @Override
  public Decimal readWeight() throws ScaleException {
    try {
      openPort();
      port.setTimeout(500);

      Decimal weight = null;
      int retries = 0;
      // Each attempt can wait up to the 500 ms timeout, so a silent scale uses all ten attempts
      // before the error below.
      while (retries < 10) {
        port.write(new byte[] { 87, 13 }, true);


        byte[] w = port.read(16);
        // A reply counts only if all 16 bytes arrived with 10 first and 3 last; anything else is
        // retried.
        if ((w.length == 16) && (w[0] == 10) && (w[15] == 3)) {
          String s = StringUtils.bytesToString(StringUtils.copyRange(w, 1, 6));
          try {
            weight = Amounts.parse(s);
            if (weight.isZero()) {
              // Not caught inside the loop, so a zero weight ends the read with no further
              // attempts.
              throw new ScaleException("Zerowa masa", ScaleException.ErrorKind.SCALE_IS_EMPTY);
            }
            // a value without a decimal separator is read as grams
            if ((!s.contains(".")) && (!s.contains(","))) {
              // For example "1250" becomes 1250 / 1000 = 1.250 with three decimals, while "1.250"
              // is kept as parsed.
              weight = weight.divideHalfUp(Amounts.THOUSAND, 3);
            }
            break;
          } catch (NumberFormatException ex) {}
        }
        retries++;
      }




      if (weight == null) {
        throw new ScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo", ScaleException.ErrorKind.COMMUNICATION_ERROR);
      }
      return weight;
    } catch (CommException ex) {
      throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
    }
  }


  @Override
  public void close() {
    if ((port != null) && (port.isActive())) port.close();
  }
}
