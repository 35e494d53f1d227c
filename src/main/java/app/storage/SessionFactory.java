/*
 * Static factory that builds a new DrsCompService on every call and passes all its arguments
 * through unchanged, so callers need not call that constructor directly.
 */
package app.storage;

import app.storage.DrsApiClient.PosModel;
import app.storage.DrsApiClient.Vendor;
import app.report.PrefStore;
import app.rpc.Protocol;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;

/**
 * Factory for creating sessions
 */
public class SessionFactory {

    /**
     * Create new session
     */
    public static DrsCompService create(AppLogger logger, FiscalSettings deviceInfo,
            Protocol protVersion, String username, PrefStore prefStore,
            Vendor connectionListener, PosModel connectionCallback,
            String pathToFiles, String debugAddress, boolean debug) {
        // No argument is checked here, so nulls reach the service constructor as given.
        return new DrsCompService(logger, deviceInfo, protVersion, username, prefStore,
                connectionListener, connectionCallback, pathToFiles, debugAddress, debug);
    }
}
