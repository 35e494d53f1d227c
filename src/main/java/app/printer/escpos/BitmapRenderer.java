/*
 * Draws a range of buffered print commands onto an ALPHA_8 bitmap. renderRange sizes the bitmap
 * from buffer.maxWidth, which PrintJobBuffer.recount computes, and from the summed command
 * heights. It then walks the commands with a cursor: images are drawn by drawImage and move the
 * cursor down by their height plus vertical offset, cuts and feeds move it by their height, and
 * other kinds draw nothing. attach resets the per-view fields.
 */
package app.printer.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import pl.aldelin.noviprinter.PrinterState;

/**
 * Creates printable bitmap from commands
 */
public class BitmapRenderer {
    PrinterInfo info;
    EscPosPrinterView view;
    Coordinates position;
    int printWidth = 0;
    int printHeight = 0;
    DisplayMetrics metrics = new DisplayMetrics();
    int scale = 0;

    public void attach(EscPosPrinterView view) {
        info = new PrinterInfo();
        this.view = view;
        position = new Coordinates();
        new DisplayMetrics();
        printWidth = 0;
        printHeight = 0;
    }

    /**
     * Reads data as packed 1-bit rows, one byte per eight horizontal pixels with the high bit
     * leftmost, so a row of size.x pixels uses ceil(size.x/8) bytes. For example, size.x 16 uses
     * two bytes per row, and a byte 0xA0 at j=0 sets pixels 0 and 2. Drawing stops as soon as the
     * data runs out.
     */
    private void drawImage(Canvas canvas, Paint paint, Coordinates pos, int offset, PrintCommand command) {
        if (command.data == null)
            return;

        int ptr = 0;
        for (int i = 0; i < command.size.y; i++) {
            int y = (pos.y - offset) + i;
            for (int j = 0; j < command.size.x; j+=8) {
                if (ptr >= command.data.length)
                    return;
                int mask = (0x00FF & command.data[ptr]);

                if ((mask & 0x80) >= 1) {
                    canvas.drawPoint(j + 0, y, paint);
                }

                if ((mask & 0x40) >= 1) {
                    canvas.drawPoint(j + 1, y, paint);
                }

                if ((mask & 0x20) >= 1) {
                    canvas.drawPoint(j + 2, y, paint);
                }

                if ((mask & 0x10) >= 1) {
                    canvas.drawPoint(j + 3, y, paint);
                }

                if ((mask & 0x8) >= 1) {
                    canvas.drawPoint(j + 4, y, paint);
                }

                if ((mask & 0x4) >= 1) {
                    canvas.drawPoint(j + 5, y, paint);
                }

                if ((mask & 0x2) >= 1) {
                    canvas.drawPoint(j + 6, y, paint);
                }

                if ((mask & 1) >= 1) {
                    canvas.drawPoint(j + 7, y, paint);
                }

                ptr++;
            }
        }
    }

    public Bitmap renderRange(final PrintJobBuffer buffer, int start, int end) {
        int width = buffer.maxWidth;
        // The width is kept at least 1 so that createBitmap gets a positive size even when recount
        // found no images.
        if (width <= 0) width = 1;
        int height = 0;
        for (int i = start; i < end; i++) {
            PrintCommand cmd = buffer.getCommand(i);
            if (cmd != null)
                height += cmd.size.y;
        }

        // With no height there is nothing to draw, so callers get null instead of a bitmap.
        if (height <= 0) return null;

        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ALPHA_8
        );

        Paint polyPaint = new Paint();
        polyPaint.setStyle(Paint.Style.FILL);
        polyPaint.setColor(Color.BLACK);

        Canvas canvas = new Canvas(bitmap);
        Coordinates cursor = new Coordinates();

        for(int i = start; i < end; i++) {
            final PrintCommand cmd = buffer.getCommand(i);
            if (cmd == null) continue;

            if (cmd.type == CommandType.PRN_IMG) {
                drawImage(canvas, polyPaint, cursor, 0, cmd);
                cursor.y += cmd.size.y + cmd.offset.y;
            } else if (cmd.type == CommandType.PRN_CUT || cmd.type == CommandType.PRN_FEED) {
                cursor.y += cmd.size.y;
            }

            // Raises the shared PrinterState.count to at least this bitmap's width.
            if (PrinterState.count < width) PrinterState.count = width;
        }

        return bitmap;
    }

}
