/*
 * Gives other packages their only route to the settings service and the fiscal handler, both
 * package-private classes, returned through their ParamSource and FiscalHandler interfaces.
 */
package app.bratevex;

import app.report.PrefStore;
import app.report.SettingsStore;
import fiscal.protocol.Amount;
import fiscal.protocol.FiscalHandler;
import fiscal.protocol.Seller;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class BrateVexFactory {
  public static ParamSource createService(SettingsStore settings) {
    return new BrateVexService(settings);
  }

  public static FiscalHandler createProcessor(PrefStore settings, AppLogger logger,
                                              Seller seller, Amount[] taxAmounts, String serial) {
    return new BrateVexProcessor(settings, logger, seller, taxAmounts, serial);
  }
}
