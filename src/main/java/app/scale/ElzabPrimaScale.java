/*
 * Reads a weight on request from a serial scale, sending a five-byte query and checking an 11-byte
 * reply. A reading must carry status 83 and a valid sign byte. A reading at or below the
 * configured tolerance counts as an empty scale. With waitForStable set, an unfinished measurement
 * is retried after a one-second pause; otherwise it fails at once with MEASUREMENT_NOT_FINISHED.
 */
package app.scale;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

public class ElzabPrimaScale implements Scale {

  private static String connectKey = "ElzabPrima_ConnectString";
  private static String toleranceKey = "Scale_Tolerance";
  private static String defaultSettings = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";
  private static int defaultTolerance = 0;

  private CommPort port = null;
  private String config = "";
  private PrefStore settings = null;
  private Decimal tolerance = Amounts.ZERO;
  private boolean waitForStable;


  ElzabPrimaScale(PrefStore settings, CommPort port, boolean waitForStable) {
    this.port = port;
    this.settings = settings;
    this.waitForStable = waitForStable;
    config = settings.readStringOr(connectKey, defaultSettings);
    // The setting is an integer in thousandths, so "20" gives 0.02. An unparsable value falls back
    // to 0, which turns the tolerance check off.
    tolerance = Amounts.fromDouble(
        StringUtils.parseIntOr(settings.readStringOr(toleranceKey,
            Integer.toString(defaultTolerance)), defaultTolerance) / 1000.0D);
  }


  private void openPort() throws ScaleException {
    try {
      if (!port.isActive()) {
        String portName = settings.readStringOr("Port", "");
        // The name comes only from the "Port" setting, keeping the text after the first colon.
        if (portName.contains(":")) portName = portName.split(":")[1];
        port.open2(portName, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1,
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
      port.setTimeout(1000);

      Decimal weight = null;
      int retries = 0;
      // Five attempts, each up to the 1000 ms timeout, plus a one-second sleep for each unfinished
      // reading.
      while (retries < 5) {
        port.write(new byte[] { 27, 77, 3, 98, 10 }, true);


        byte[] w = port.read(11);
        if ((w.length == 11) && (w[0] == 27) && (w[10] == 10)) {
          // Checked before the status byte, so an error value here throws even for an unfinished
          // measurement.
          if (w[2] != 32) {
            throw new ScaleException("Nieprawidłowy odczyt wagi (ujemna masa lub przepełnienie)", ScaleException.ErrorKind.OTHER);
          }
          // status 83 marks a finished measurement; otherwise wait and ask again
          if (w[1] == 83) {
            byte[] weightBuffer = new byte[6];
            // Index 3 to 8 hold the weight as six text characters, trimmed before parsing.
            for (int i = 3; i <= 8; i++) weightBuffer[(i - 3)] = w[i];
            String s = StringUtils.bytesToString(weightBuffer).trim();
            try {
              weight = Amounts.parse(s);
              if (weight.isZero()) {
                throw new ScaleException("Zerowa masa", ScaleException.ErrorKind.SCALE_IS_EMPTY);
              }
              if (!tolerance.isZero()) {
                // compareTo2 below 1 means the weight is not above the tolerance. With a tolerance
                // of 0.02, readings of 0.015 or 0.02 both report SCALE_IS_EMPTY.
                if (weight.compareTo2(tolerance) < 1) {
                  throw new ScaleException("Zerowa masa", ScaleException.ErrorKind.SCALE_IS_EMPTY);
                }
              }
              break;
            } catch (NumberFormatException ex) {
              // The continue skips the increment at the end of the loop, so each attempt still
              // counts once.
              retries++;
              continue;
            }
          }
          if (!waitForStable) {
            throw new ScaleException("Błąd odczytu wagi", ScaleException.ErrorKind.MEASUREMENT_NOT_FINISHED);
          }
          Thread.sleep(1000L);
        }
        // A frame that fails the length or marker check reaches here without a pause and is
        // retried at once.
        retries++;
      }

      if (weight == null) {
        throw new ScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo", ScaleException.ErrorKind.COMMUNICATION_ERROR);
      }
      return weight;
    } catch (CommException ex) {
      throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
    } catch (InterruptedException ex) {
      throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.MEASUREMENT_NOT_FINISHED);
    }
  }


  @Override
  public void close() {
    if ((port != null) && (port.isActive())) port.close();
  }
}
