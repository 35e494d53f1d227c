/*
 * Provides lookup sessions that all share one REST client. The client gets a logger prefixed
 * "BIC", the given token, and an optional service root read from the preference store. Each
 * getLookupService call returns a new session over that same client, and dispose releases nothing.
 */
package solvoria;

import app.client.lookup.LookupService;
import app.client.lookup.ServiceProvider;
import app.report.PrefStore;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

/**
 * Lookup provider backed by SOLVORIA; one shared client with 5 s connect and 15 s read timeouts.
 */
public class SolvoriaDataService implements ServiceProvider {
    final PrefStore dataSource;
    final AppLogger logger;
    final SolvoriaClient client;
    public SolvoriaDataService(PrefStore dataSource, AppLogger logger, String token) {
        this.dataSource = dataSource;
        this.logger = Loggers.createPrefixed("BIC", logger);
        client = new SolvoriaClient(5000, 15000, this.logger, token);
        // When the setting reads as empty, setBaseUrl keeps the built-in root.
        client.setBaseUrl(dataSource.readStringOr("SOLVORIA_Url", ""));
    }
    @Override
    public LookupService getLookupService() {
        return new SolvoriaSession(this);
    }

    @Override
    public String getId() {
        return "SOLVORIA Hurtownia Danych";
    }

    @Override
    public String getName() {
        return "TBISolvoriaHDService";
    }

    @Override
    public void dispose() {
    }
}
