/*
 * Stands in for the native canvas set-up of the built-in printer's driver library (see
 * driver.PrinterDriver); that library can't be had here: a device layer. There is no printer to
 * set up, so initialisation always fails through the callback. Only the member the companion
 * printer service calls is declared.
 */
package driver;

import android.content.Context;
import callback.InitCallback;

public final class CanvasInitializer {

    private CanvasInitializer() {
    }

    public static void init(int printerType, String workDir, Context context, InitCallback callback) {
        callback.onFail();
    }
}
