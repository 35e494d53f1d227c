/*
 * Builds Scale implementations, either through a method per model or through create, which picks
 * one by name ignoring case. Unknown names and "SpoofScale" both give a NullScale. "DS860" and
 * "DS980" share Ds860Scale. createCAT27 can throw ScaleException because Cat27Scale opens its port
 * in the constructor.
 */
package app.scale;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

public class ScaleFactory {

  public ScaleFactory() {}

  public static Scale createAngel(PrefStore settings, CommPort port) {
    return new BinaryFrameScale(settings, port);
  }


  public static Scale createBasicRK10(PrefStore settings, CommPort port) {
    return new AsciiLineScale(settings, port);
  }


  public static Scale createBizerbaCS(PrefStore settings, CommPort port, AppLogger logger) {
    return new FixedFrameScale(settings, port);
  }


  public static Scale createCAT17(PrefStore settings, CommPort port, AppLogger logger) throws ScaleException {
    return new PollingScale(settings, port, logger);
  }


  public static Scale createCAT27(PrefStore settings, CommPort port, AppLogger logger) throws ScaleException {
    return new Cat27Scale(settings, port, logger);
  }


  public static Scale createDS860(PrefStore settings, CommPort port, AppLogger logger) {
    return new Ds860Scale(settings, port, logger);
  }


  public static Scale createElzabPrima(PrefStore settings, CommPort port, boolean waitForStable)
  {
    return new ElzabPrimaScale(settings, port, waitForStable);
  }


  /**
   * name must not be null, since equalsIgnoreCase is called on it. The ElzabPrima scale built here
   * always waits for a stable reading.
   */
  public static Scale create(String name, PrefStore settings, CommPort port, AppLogger logger) throws ScaleException {
    Scale result = null;

    if (name.equalsIgnoreCase("SpoofScale")) {
      result = createNull();
    } else if (name.equalsIgnoreCase("Angel")) {
      result = createAngel(settings, port);
    } else if (name.equalsIgnoreCase("BasicRK10")) {
      result = createBasicRK10(settings, port);
    } else if (name.equalsIgnoreCase("CAT17")) {
      result = createCAT17(settings, port, logger);
    } else if (name.equalsIgnoreCase("CAT27")) {
      result = createCAT27(settings, port, logger);
    } else if ((name.equalsIgnoreCase("DS860")) || (name.equalsIgnoreCase("DS980"))) {
      result = createDS860(settings, port, logger);
    } else if (name.equalsIgnoreCase("BizerbaCS")) {
      result = createBizerbaCS(settings, port, logger);
    } else if (name.equalsIgnoreCase("ElzabPrima")) {
      result = createElzabPrima(settings, port, true);
    } else {
      result = createNull();
    }
    return result;
  }

  public static Scale createNull() {
    return new NullScale();
  }
}
