/*
 * Describes one output line: its type, its text and its styling flags. The two-argument
 * constructor sets only the type and text, leaving every style at false or 0. The three-argument
 * constructor builds a TEXT line in which bold also switches on double width. The four-argument
 * one sets bold and double width separately. Underline, alignment and font size can only be
 * changed through setters after construction.
 */
package fiscal.printer2;

public class PrintLine {

    public enum PrintLineType {
        TEXT,
        GRAPHIC,
        BARCODE,
        QR,
        EMPTY;
    }

    private boolean bold = false;
    private boolean doubleWidth = false;
    private boolean centered = false;
    private boolean underlined = false;
    private int fontSize = 0;
    private int lineCount = 0;
    private int alignment = 0;
    private PrintLineType type;

    private String text;


    public PrintLine(PrintLineType type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * Passing bold as true gives a line that is both bold and double width. Use the four-argument
     * constructor to get bold at normal width.
     */
    public PrintLine(String text, boolean bold, boolean centered) {
        this.type = PrintLineType.TEXT;
        this.text = text;
        this.bold = bold;
        this.doubleWidth = bold;
        this.centered = centered;
    }

    public PrintLine(String text, boolean bold, boolean doubleWidth, boolean centered) {
        this.type = PrintLineType.TEXT;
        this.text = text;
        this.bold = bold;
        this.doubleWidth = doubleWidth;
        this.centered = centered;
    }

    public String getText() {
        return text;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getAlignment() {
        return alignment;
    }

    public int getLineCount() {
        return lineCount;
    }

    public PrintLineType getType() {
        return type;
    }

    public boolean isCentered() {
        return centered;
    }

    public boolean isDoubleWidth() {
        return doubleWidth;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
