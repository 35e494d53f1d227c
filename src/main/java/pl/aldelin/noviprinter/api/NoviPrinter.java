package pl.aldelin.noviprinter.api;

import android.content.Context;
import android.content.Intent;

import pl.aldelin.noviprinter.NoviPrinterService;

/**
 * Entry points of the NoviPrinter print bridge (the SDF printout service on the built-in thermal
 * printer) for the program that hosts it: app.receipt2.PrinterConnection starts and stops it.
 */
public final class NoviPrinter {

    private NoviPrinter() {
    }

    /** Version of the bridge, as its notification shows it. */
    public static String version() {
        return "1.28";
    }

    /** Starts the bridge's foreground service (once; later calls are ignored while it runs). */
    public static void run(Context context) {
        NoviPrinterService.startAction(context);
    }

    /** Stops the bridge's service; its onDestroy stops the printing thread and the SDF client. */
    public static void stop(Context context) {
        context.stopService(new Intent(context, NoviPrinterService.class));
    }
}
