/*
 * Collects emulated ESC/POS output into a PrintJobBuffer of PrintCommands. setPosition must run
 * first: it creates config, info and the current text command, and takes a stored buffer from
 * PrinterRegistry or makes a new one. The style setters change config.state and, while the current
 * line is empty, the current command too; commitCurrent closes the line into the buffer and opens
 * a new one carrying the current flags. printImage and setInfo append commands directly, and
 * cutPaper appends a cut, hands the buffer to ContinuousPrinter and starts a new one.
 */
package app.printer.escpos;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import pl.aldelin.noviprinter.ContinuousPrinter;
import pl.aldelin.noviprinter.PrinterRegistry;

public class EscPosPrinterView extends View {

    /**
     * Time of the last buffer change in epoch milliseconds. wasRecentlyWritten compares against it
     * to detect an 800 ms idle gap.
     */
    private long lastWriteTime = 0;

    private void updateTime() {
        Date date = new Date();
        lastWriteTime = date.getTime();
    }

    private PrinterConfig config;

    private PrintJobBuffer buffer;
    private PrintCommand current;
    public PrinterInfo info;
    private boolean pendingFlush = false;

    public EscPosPrinterView(Context context) {
        super(context);
    }

    /**
     * Sets the driver value to 1. The current command only takes it while its line is empty, and
     * otherwise it takes it when commitCurrent opens the next command.
     */
    public void flushPending() {
        config.driver.setValue(1);
        if (!isBufferFull())
            current.style.setValue(config.driver.getValue());
    }

    public void flushIfReady() {
        if (isBufferFull())
            commitCurrent();
    }

    public void setPosition(int marginTop, int fontWidth, int fontHeight) {
        info = new PrinterInfo();
        config = new PrinterConfig();
        config.marginTop = marginTop;
        config.fontWidth = fontWidth;
        config.fontHeight = fontHeight;
        config.buffer = new Coordinates();
        config.state = new BitFlags(0);
        config.driver = new LongHolder(0);
        config.charset = Charset.forName("UTF-8");
        buffer = PrinterRegistry.getStoredBuffer();

        if (buffer == null)
            buffer = new PrintJobBuffer();

        current = new PrintCommand();
        current.type = CommandType.PRN_TEXT;
        current.size.y = config.fontHeight;
    }

    /**
     * True when the horizontal cursor config.buffer.x is past marginLeft, meaning the current text
     * line has content. Style changes then wait for the next line.
     */
    public boolean isBufferFull() {
        return config.buffer.x > config.marginLeft;
    }

    public boolean wasRecentlyWritten() {
        Date date = new Date();
        return date.getTime() - lastWriteTime < 800;
    }

    /**
     * Moves the cursor back to marginLeft, so isBufferFull is false until the line gets content
     * again. The new command takes the active flags and driver value, and its height doubles under
     * flag 4: fontHeight 12 gives 24.
     */
    public void commitCurrent() {
        current.size.x = config.buffer.x;
        current.offset.y = config.fontSpacing;
        current.encoding = config.charset.name();
        config.buffer.x = config.marginLeft;
        buffer.addCommand(current);
        current = new PrintCommand();
        current.type = CommandType.PRN_TEXT;
        int mul = 1;
        // 4 = double height
        if (config.state.hasFlag(4)) mul = 2;
        current.size.y = config.fontHeight * mul;
        current.source.setValue(config.state.getValue());
        current.style.setValue(config.driver.getValue());
        // When the flag is set, the buffer is persisted through PrinterRegistry and the flag is
        // cleared, and a storage failure is only printed.
        if (pendingFlush) {
            try {
                PrinterRegistry.storeBuffer(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            pendingFlush = false;
        }
        updateTime();
    }

    /**
     * Waits in 100 ms steps until 800 ms pass with no writes, so trailing output lands before the
     * cut.
     */
    public void cutPaper(boolean useOtherCut) {
        while (wasRecentlyWritten()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }

        flushIfReady();
        PrintCommand eof = new PrintCommand();

        eof.type = CommandType.PRN_CUT;
        // The cut command shares the config.state object itself, not a copy of its value.
        eof.source = config.state;
        eof.offset.y = config.fontSpacing;
        // Worked example: with a view width of 400 and marginTop 0, offset.x is 100 and size.x is
        // 300.
        eof.offset.x = (getWidth() - config.marginTop) / 4;
        eof.size.x = config.marginTop + eof.offset.x + ((getWidth() - config.marginTop) / 2);
        eof.size.y = 100;
        eof.flagged = useOtherCut;
        buffer.addCommand(eof);

        // The finished buffer goes to the printer queue and later output starts in an empty
        // buffer.
        ContinuousPrinter.enqueue(getBuffer());
        buffer = new PrintJobBuffer();

        while (wasRecentlyWritten()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }

        updateTime();
    }

    public PrintJobBuffer getBuffer() {
        return buffer;
    }

    public HistoryRecord getHistory() {
        return null;
    }

    /**
     * Relies on the PrintCommand constructor defaulting to PRN_IMG. mult is bytes per row, so the
     * image is mult*8 pixels wide: mult 48 gives 384.
     */
    public synchronized void printImage(int mult, int height, byte[] data) {
        flushIfReady();
        PrintCommand command = new PrintCommand();
        command.offset.y = 0;
        command.offset.x = (getWidth() - config.marginTop) / 2;
        command.size.x = mult * 8;
        command.size.y = height;
        command.data = data;
        buffer.addCommand(command);
        updateTime();
    }

    public void setBold(boolean bold) {
        config.state.setFlag(bold, 1);
        if (!isBufferFull())
            current.source.setValue(config.state.getValue());
    }

    public void setBuffer(PrintJobBuffer printJobBuffer) {
        buffer = printJobBuffer;
    }

    public void setDoubleHeight(boolean doubleHeight) {
        config.state.setFlag(doubleHeight, 4);
        if (!isBufferFull()) {
            current.source.setValue(config.state.getValue());
            int mul = 1;
            if (config.state.hasFlag(4)) mul = 2;
            current.size.y = config.fontHeight * mul;
        }
    }

    public void setDoubleWidth(boolean doubleWidth) {
        config.state.setFlag(doubleWidth, 8);
        if (!isBufferFull())
            current.source.setValue(config.state.getValue());
    }

    public void setEncoding(String name) {
        try {
            config.charset = Charset.forName(name);
        } catch(Exception e) {
            config.charset = Charset.forName("US-ASCII");
        }
    }

    /**
     * Expects UTF-8 text with exactly seven ';'-separated fields, the first five being integers,
     * for example "1;2;3;1;80;fw;d". Any other field count returns without recording anything. The
     * name is the whole string with separators, colons and spaces made into '_' or '-' and NULs
     * removed.
     */
    public void setInfo(byte[] data) {
        PrintCommand command = new PrintCommand();
        command.type = CommandType.PRN_INFO;
        command.offset.y = 0;
        command.offset.x = 0;
        command.size.x = 0;
        command.size.y = 0;
        command.data = data;

        try {
            final String dat = new String(data, Charset.forName("UTF-8"));
            String[] arr = dat.split(";");
            if (arr.length != 7) return;
            info.name = dat.replace(";", "_");
            info.name = info.name.replace(":", "-");
            info.name = info.name.replace(" ", "_");
            info.name = info.name.replace("\0", "");
            info.model = Integer.parseInt(arr[0]);
            info.version = Integer.parseInt(arr[1]);
            info.serial = Integer.parseInt(arr[2]);
            info.copies = Integer.parseInt(arr[3]);
            info.paperWidth = Integer.parseInt(arr[4]);
            info.firmware = arr[5];
            info.date = arr[6];
            buffer.addCommand(command);
        } catch(Exception e) {
            Log.e("ESCPosServer", "INFO record error");
        }

        updateTime();
    }

    public void setUnderline(boolean underline) {
        config.state.setFlag(underline, 2);
        if (!isBufferFull())
            current.source.setValue(config.state.getValue());
    }
}
