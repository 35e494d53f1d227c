/*
 * Ordered command list with layout totals for rendering. addCommand, getCommand and size are
 * synchronized on the buffer, and only commands is exposed to Gson. recount walks the list: it
 * takes maxWidth from the widest image, forces cuts to 128 by 1 and feeds to 32 by 1, and sums
 * every height into totalHeight. For example, a 384x100 image followed by a cut gives maxWidth 384
 * and totalHeight 228. It also resets the shared PrinterState.count to 0.
 */
package app.printer.escpos;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import pl.aldelin.noviprinter.PrinterState;

/**
 * Abstraction over command stream
 */
public class PrintJobBuffer {
    @Expose(deserialize = false, serialize = false)
    public Bitmap[] bitmaps = null;
    @Expose(deserialize = false, serialize = false)
    public float density = 0;
    @Expose(deserialize = false, serialize = false)
    public int totalHeight = 0;
    @Expose(deserialize = false, serialize = false)
    public int maxWidth = 0;
    @Expose(deserialize = false, serialize = false)
    public boolean dirty = false;

    @Expose(deserialize = true, serialize = true)
    public List<PrintCommand> commands = new ArrayList<PrintCommand>();

    synchronized void addCommand(PrintCommand command) {
        commands.add(command);
    }

    public synchronized PrintCommand getCommand(int id) {
        return commands.get(id);
    }

    public synchronized int size() {
        return commands.size();
    }

    public void recount() {
        int maxwidth = 0;
        int totalheight = 0;
        PrinterState.count = 0;
        for (int i = 0; i < commands.size(); i++) {
            PrintCommand command = commands.get(i);
            if (command == null) continue;
            CommandType ctype = command.type;
            if (ctype == CommandType.PRN_IMG) {
                if (command.size.x > maxwidth)
                    maxwidth = command.size.x;
            }
            if (ctype == CommandType.PRN_CUT) {
                command.size.y = 128;
                command.size.x = 1;
            }
            if (ctype == CommandType.PRN_FEED) {
                command.size.y = 32;
                command.size.x = 1;
            }
            totalheight += command.size.y;
        }

        totalHeight = totalheight;
        maxWidth = maxwidth;
    }
}
