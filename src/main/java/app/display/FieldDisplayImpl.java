/*
 * Keeps an in-memory copy of every display row, merges incoming fields into it and then pushes
 * rows to the device. update places each field's text into its row by alignment and cuts or pads
 * it to exactly the display width. refresh then either rewrites every row or only the rows whose
 * text differs from lastTexts. Opening, writing, clearing and flushing run between lock() and
 * unlock(), which wait on the shared PrinterControl and close it afterwards. All four arrays hold
 * one slot per row of the height reported after opening.
 */
package app.display;

import fiscal.printer2.NullPrinterListener;
import fiscal.printer2.PrinterControl;
import fiscal.text.StringUtils;

class FieldDisplayImpl implements FieldDisplay {
    private PrinterControl lock;
    private final Display2 display;
    private boolean[] overflow;
    private boolean[] highlighted;
    private String[] texts;
    private String[] lastTexts;

    FieldDisplayImpl(Display2 display, PrinterControl lock) throws DisplayException {
        this.display = display;
        // A null control is replaced by NullPrinterListener, so lock() and unlock() need no null
        // checks.
        this.lock    = lock == null ? new NullPrinterListener() : lock;

        lock();
        try {
            display.open();
        } catch (Exception ex) {
            // Any failure while opening, PrinterException included, is rethrown as
            // DisplayException, and the finally block still releases the control.
            throw new DisplayException(ex.getMessage(), ex);
        } finally {
            unlock();
        }


        // The arrays are sized only after open succeeds; a field index must stay below this height
        // to be used.
        overflow = new boolean[display.getHeight()];
        highlighted = new boolean[display.getHeight()];
        texts = new String[display.getHeight()];
        lastTexts = new String[display.getHeight()];
        for (int i=0; i<overflow.length; i++) {
            overflow[i] = false;
            highlighted[i] = false;
            // Rows start as empty strings while lastTexts stays null, so the first writeChanged
            // treats every row as changed and clears it.
            setText(i, "");
        }
    }


    private void unlock() {
        // Releases the shared device; each lock() in this class is paired with this call in a
        // finally block.
        lock.close();
    }

    // waits until the shared device is free
    private void lock() {
        // Polls every 100 ms with no time limit, so the caller waits for as long as isReady
        // returns false.
        while (!lock.isReady()) {
            StringUtils.sleep(100);
        }
    }


    private synchronized String textAt(int index) {
        return texts[index];
    }

    /**
     * Overlays newVal in the middle of the old row and keeps the old characters on both sides.
     * Example: width 20 and newVal "TOTAL" (5 chars) give start = 10 - 2 = 8, so columns 8 to 12
     * receive the text. Text wider than the display replaces the row entirely.
     */
    private String centerText(String oldVal, String newVal) {
        String text = new String(oldVal);

        if (newVal.length() <= display.getWidth()) {
            // Padding the old row to full width keeps both substring calls below in range.
            while (text.length() < display.getWidth()) {
                text += " ";
            }
            // insert new text
            int start = display.getWidth() / 2 - newVal.length()/2;
            text = text.substring(0, start) +
                    newVal +
                    text.substring(start + newVal.length(), display.getWidth());
        } else {
            text = newVal;
        }
        return text;
    }

    /**
     * Writes newVal over the start of the old row and keeps the rest of it. Example: old
     * "ABCDEFGH" and new "XY" give "XYCDEFGH". If the old row is empty or shorter than newVal,
     * newVal alone is returned.
     */
    private String leftText(String oldVal, String newVal) {
        if (oldVal.length()==0 || oldVal.length() < newVal.length()) {
            return newVal;
        } else {
            // insert new text
            return newVal + oldVal.substring(newVal.length());
        }
    }

    /**
     * Right-aligns newVal against the display width and overwrites the end of the padded old row.
     * Example: width 10, old "ABCDEFGHIJ" and new "XY" give "ABCDEFGHXY".
     */
    private String rightText(String oldVal, String newVal) {
        String text = new String(oldVal);
        if (newVal.length() <= display.getWidth()) {
            while (text.length() < display.getWidth()) {
                text += " ";
            }
            // insert new text
            text = text.substring(0, display.getWidth() - newVal.length()) + newVal;
        } else {
            text = newVal;
        }
        return text;
    }

    private synchronized void setText(int index, String text) {
        texts[index] = text;
    }

    private void refresh() {
        // Devices that need a full redraw get every row rewritten; on other devices only the rows
        // that changed since the last write are sent.
        if (display.isFullRedraw()) {
            writeAll();
        } else {
            writeChanged();
        }
    }

    private void writeAll() {
        lock();
        try {
            for (int i = 0; i < texts.length; i++) {
                String text = textAt(i);

                display.moveTo(0, i);
                // The highlighted flag for a row comes from the field's isClearFirst value, which
                // update stores for that row.
                display.writeText(text, highlighted[i]);
                lastTexts[i] = text;
            }
        } finally {
            unlock();
        }
    }

    private void writeChanged() {
        lock();
        try {
            for (int i = 0; i < texts.length; i++) {
                String text = textAt(i);

                // Compares each row with what was last sent. After clear() both arrays hold "", so
                // rows nobody updates are not resent.
                if (!text.equals(lastTexts[i])) {
                    // Rows stored by update are padded to the width and are never empty when the
                    // width is above zero, so this branch mostly clears rows that are still blank
                    // from construction.
                    if (text.length()!=0) {
                        display.moveTo(0, i);
                        display.writeText(text, highlighted[i]);
                    } else {
                        display.clearLine2(i);
                    }
                    lastTexts[i] = text;
                }
            }
        } finally {
            unlock();
        }
    }



    @Override
    public synchronized void clear() {
        // Resets both the row copies and lastTexts, so the next writeChanged sends only rows that
        // get new text.
        lock();
        try {
            for (int i = 0; i < texts.length; i++) {
                texts[i] = "";
                lastTexts[i] = "";
            }
            display.clear();
        } finally {
            unlock();
        }
    }


    @Override
    public synchronized void update(Field2[] fields) {
        for(Field2 field : fields) {

            // Fields whose index is at or beyond the display height are skipped without any error.
            if (field.getIndex()<display.getHeight()) {

                // A highlighted field first discards the row's old content, so its text is laid
                // out over an empty row instead of being merged with old characters.
                if (field.isHighlighted()) {
                    setText(field.getIndex(), "");
                }

                String newValue;
                switch (field.getAlignment()) {
                    case LEFT:
                        newValue = leftText(textAt(field.getIndex()), field.getText());
                        break;
                    case CENTER:
                        newValue = centerText(textAt(field.getIndex()), field.getText());
                        break;
                    case RIGHT:
                        newValue = rightText(textAt(field.getIndex()), field.getText());
                        break;
                    default:
                        newValue = "";
                }
                // overflow entries are only ever set to false, so any row longer than the width is
                // cut to the width here.
                if (!overflow[field.getIndex()] && newValue.length() > display.getWidth()) {
                    newValue = newValue.substring(0, display.getWidth());
                }
                // Together with the cut above, this makes every stored row exactly the display
                // width.
                while (newValue.length() < display.getWidth()) {
                    newValue += " ";
                }

                setText(field.getIndex(), newValue);
                // The stored highlight comes from isClearFirst; isHighlighted only decided above
                // whether the row is blanked first.
                highlighted[field.getIndex()] = field.isClearFirst();

            }
        }
        // A single refresh runs after all fields are merged, so several fields on one row reach
        // the device in one write.
        refresh();
    }


    @Override
    public void dispose() {
        // Unlike the other device calls in this class, this one does not take the lock.
        display.dispose();
    }


    @Override
    public void flush() {
        lock();
        try {
            display.flush();
        } finally {
            unlock();
        }
    }



}
