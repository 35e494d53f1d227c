/*
 * Service provider with id "VAT". The constructor wraps the given logger in one prefixed with
 * "BIV". Each getLookupService call returns a new BiVatPayerLookup bound to this service, and
 * dispose does nothing.
 */
package app.vat.bivat;

import app.client.lookup.LookupService;
import app.client.lookup.ServiceProvider;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class BiVatPayerService implements ServiceProvider {

    final AppLogger bivatClient;

    public BiVatPayerService(AppLogger logger) {
        this.bivatClient = Loggers.createPrefixed("BIV", logger);
    }

    @Override public LookupService getLookupService() {
        return new BiVatPayerLookup(this);
    }

    @Override public String getId() {
        return "VAT";
    }

    @Override public void dispose() {
    }

    @Override public String getName() {
        return "BiVatPayerService";
    }
}
