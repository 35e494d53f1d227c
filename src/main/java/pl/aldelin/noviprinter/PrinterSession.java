/*
 * Keeps process-wide printer state in static fields: an EscPosPrinterView and a BitmapRenderer
 * attached to it. initManager must run before initRenderer, or the renderer is attached to null or
 * to an older view.
 */
package pl.aldelin.noviprinter;

import android.content.Context;

import app.printer.escpos.BitmapRenderer;
import app.printer.escpos.EscPosPrinterView;

public class PrinterSession {
    static byte[] buffer = new byte[256];

    static BitmapRenderer renderer;

    static EscPosPrinterView manager;

    public static EscPosPrinterView getManager() {
        return manager;
    }

    public static void initManager(Context context, int position1, int position2, int position3) {

        manager = new EscPosPrinterView(context);
        manager.setPosition(position1, position2, position3);
        manager.flushPending();
    }

    public static void initRenderer() {
        renderer = new BitmapRenderer();
        renderer.attach(manager);
    }
}
