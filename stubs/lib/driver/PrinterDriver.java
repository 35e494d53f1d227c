/*
 * Stands in for the built-in printer's native driver library that the companion printer service
 * (pl.aldelin.noviprinter.ContinuousPrinter) prints its bitmaps through; that library can't be had
 * here: a device layer. No printer mechanism is present, so the status never reports idle and
 * nothing is printed. Only the members the service calls are declared.
 */
package driver;

import android.graphics.Bitmap;
import android.os.Bundle;

public final class PrinterDriver {

    /** Status of an idle printer (what the service waits for); this stand-in has no printer. */
    private static final int NO_PRINTER = 0;

    private PrinterDriver() {
    }

    public static int getStatus() {
        return NO_PRINTER;
    }

    public static void prepare() {
    }

    public static void setParams(Bundle params) {
    }

    public static void setSpeed(int speed) {
    }

    public static void drawBitmap(Bitmap bitmap) {
    }

    public static void flush() {
    }
}
