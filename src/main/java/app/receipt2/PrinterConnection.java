/*
 * Starts and stops the NoviPrinter runtime for the application, logging each transition. The
 * connected flag is guarded by the instance lock of the synchronized connect and disconnect
 * methods. It makes repeated calls no-ops, so run and stop are each issued once per transition.
 */
package app.receipt2;

import android.content.Context;

import io.printer.connection.AppLogger;

import java.util.logging.Level;

import pl.aldelin.noviprinter.api.NoviPrinter;

public class PrinterConnection {

    private final Context context;
    private final AppLogger logger;
    private boolean connected;

    public PrinterConnection(Context context, AppLogger logger) {
        // Keeps the application context rather than the one passed in, so a short-lived context
        // such as an Activity is not retained by this long-lived object.
        this.context = context.getApplicationContext();
        this.logger = logger;
    }

    public synchronized void connect() {
        if (connected) {
            return;
        }
        logger.log(Level.INFO, "Podłączenie NoviPrinter v." + NoviPrinter.version());
        NoviPrinter.run(context);
        connected = true;
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        logger.log(Level.INFO, "Odłączenie NoviPrinter");
        NoviPrinter.stop(context);
        connected = false;
    }
}
