/*
 * Abstracts a character display addressed by column and row that can be opened, written with plain
 * or highlighted text, cleared, flushed and disposed.
 */
package app.display;

import fiscal.printer2.PrinterException;

public interface Display2 {
    void moveTo(int x, int y);

    void clearLine2(int y);

    void clear();

    boolean isFullRedraw();

    int getWidth();

    void dispose();

    void flush();

    int getHeight();

    void writeText(String text, boolean highlighted);

    void open() throws PrinterException;
}
