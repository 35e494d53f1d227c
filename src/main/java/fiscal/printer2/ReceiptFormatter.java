package fiscal.printer2;

import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Codec of the Elzab STX protocol (ElzabStxFiscalPrinter): a command is one frame "STX id
 * arguments ETX" (each argument its name and value after a TAB; a list argument holds its items),
 * the printer answers with one such frame that starts with the status number; and the lines of a
 * non-fiscal printout (text, label/value, amount, table row, barcode) laid out to the line width.
 */
class ReceiptFormatter {

    static final char STX = 2;
    static final char ETX = 3;
    static final char SEPARATOR = '\t';

    /** Printer family, told apart by the printer's own name. */
    enum Model {
        OTHER, D10, ZETA, SIGMA, MERA, MERA_PLUS, T10, CUBE
    }

    /** Basic (offline) or online printer. */
    enum Mode {
        BASIC, ONLINE
    }

    /** One command with its arguments. */
    static class Command {

        /** Named argument: a text value or a list of arguments. */
        static class Arg {
            final String name;
            final String value;
            final Arg[] items;

            Arg(String name) {
                this(name, "");
            }

            Arg(String name, String value) {
                this.name = name;
                this.value = value == null ? "" : value;
                this.items = null;
            }

            Arg(String name, Arg... items) {
                this.name = name;
                this.value = null;
                this.items = items;
            }

            @Override
            public String toString() {
                if (items == null)
                    return name + value;
                StringBuilder text = new StringBuilder(name);
                for (Arg item : items)
                    text.append(SEPARATOR).append(item);
                return text.toString();
            }
        }

        final String id;
        final Arg[] args;

        Command(String id, Arg... args) {
            this.id = id;
            this.args = args == null ? new Arg[0] : args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(id);
            for (Arg arg : args)
                text.append(SEPARATOR).append(arg);
            return text.toString();
        }
    }

    /** A request frame, then the printer's answer to it. */
    static class Response {
        private final Command command;
        private final String payload;
        private final String[] fields;
        private String errorText = "";

        /** The request frame of a command (no answer yet). */
        Response(Command command) {
            this(command, null);
        }

        /** The answer to command: "status TAB field TAB field ...". */
        Response(Command command, String payload) {
            this.command = command;
            this.payload = payload;
            this.fields = payload == null ? new String[0] : payload.split(String.valueOf(SEPARATOR), -1);
        }

        Command getCommand() {
            return command;
        }

        String getPayload() {
            return payload;
        }

        /** Frame bytes to send. */
        byte[] getBytes() {
            return StringUtils.toBytes(STX + command.toString() + ETX);
        }

        /** Status number of the answer (0: done). */
        int getStatus() {
            return fields.length == 0 ? 0 : StringUtils.parseInt(fields[0], -1);
        }

        /** Value of the first answer field named name (the field's text after the name). */
        String getText(String name) {
            for (int i = 1; i < fields.length; i++)
                if (fields[i].startsWith(name))
                    return fields[i].substring(name.length());
            return "";
        }

        /** Value of the field named name; a missing or empty value fails. */
        String requireValue(String name) throws PrinterException {
            String value = getText(name);
            if (value.isEmpty())
                throw new PrinterException(getErrorText().isEmpty() ? "Brak odpowiedzi " + name : getErrorText());
            return value;
        }

        String getErrorText() {
            return errorText;
        }

        /** Describes a failed command: its id, the printer's text of the status and the answer. */
        void addErrorDetails(String id, String statusText, String answer) {
            errorText = id + " [" + getStatus() + "] " + statusText + (answer == null ? "" : " (" + answer + ")");
        }

        @Override
        public String toString() {
            return payload == null ? command.toString() : payload;
        }
    }

    /** One printout line: text with its style, or a barcode. */
    static class Line {
        enum BarcodeType {
            C128, QR_CODE, GRAPHIC_NO
        }

        final String text;
        final boolean bold;
        final boolean large;
        final boolean centered;
        final BarcodeType barcode;

        Line(String text, boolean bold, boolean large, boolean centered) {
            this.text = text;
            this.bold = bold;
            this.large = large;
            this.centered = centered;
            this.barcode = null;
        }

        Line(BarcodeType barcode, String value) {
            this.text = value;
            this.bold = false;
            this.large = false;
            this.centered = false;
            this.barcode = barcode;
        }

        /** The line as the print command carries it: style digits (or barcode type) then the text. */
        @Override
        public String toString() {
            if (barcode != null)
                return "B" + barcode.ordinal() + text;
            return (bold ? "1" : "0") + (large ? "1" : "0") + (centered ? "1" : "0") + text;
        }
    }

    /** Lines of one non-fiscal printout. */
    static class Document {
        private final List<Line> lines = new ArrayList<>();

        void addLine(Line line) {
            lines.add(line);
        }

        void addLines(List<Line> more) {
            lines.addAll(more);
        }

        List<Line> getLines() {
            return lines;
        }

        /** Adds the lines of another printout after these. */
        void append(Document other) {
            lines.addAll(other.lines);
        }
    }

    private final StringUtils.Encoding charset;
    private int lineWidth;
    private Model model = Model.OTHER;
    private Mode mode = Mode.BASIC;

    ReceiptFormatter(StringUtils.Encoding charset, int lineWidth) {
        this.charset = charset;
        this.lineWidth = lineWidth;
    }

    void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    Model getModel() {
        return model;
    }

    void setModel(Model model) {
        this.model = model;
    }

    Mode getMode() {
        return mode;
    }

    void setMode(Mode mode) {
        this.mode = mode;
    }

    private String encode(String text) {
        return StringUtils.convertEncoding(text == null ? "" : text, StringUtils.Encoding.UTF8, charset);
    }

    /** Text wrapped to the line width (double-width text to half of it). */
    List<Line> styledText(String text, boolean bold, boolean large, boolean centered) {
        List<Line> result = new ArrayList<>();
        for (String part : StringUtils.wrapWords(encode(text), large ? lineWidth / 2 : lineWidth))
            result.add(new Line(part, bold, large, centered));
        if (result.isEmpty())
            result.add(new Line("", bold, large, centered));
        return result;
    }

    List<Line> textLine(String text, boolean bold, boolean centered) {
        return styledText(text, bold, false, centered);
    }

    List<Line> textLines(String text) {
        return styledText(text, false, false, false);
    }

    List<Line> emptyLine() {
        return new ArrayList<>(Arrays.asList(new Line("", false, false, false)));
    }

    /** Label on the left, value on the right; a line too short for both puts the value below. */
    List<Line> labelLine(String label, String value) {
        return twoColumns(label, value, false, false);
    }

    /** An amount line: label and amount, bold and/or double width. */
    List<Line> amountLine(String label, String amount, boolean bold, boolean large) {
        return twoColumns(label, amount, bold, large);
    }

    private List<Line> twoColumns(String label, String value, boolean bold, boolean large) {
        int width = large ? lineWidth / 2 : lineWidth;
        String left = encode(label);
        String right = encode(value);
        List<Line> result = new ArrayList<>();
        if (left.length() + right.length() + 1 > width) {
            for (String part : StringUtils.wrapWords(left, width))
                result.add(new Line(part, bold, large, false));
            left = "";
        }
        result.add(new Line(left + spaces(width - left.length() - right.length()) + right, bold, large, false));
        return result;
    }

    /** Three columns: name, count (right-aligned at two thirds of the line) and value. */
    List<Line> tableRow(String name, String count, String value) {
        int valueWidth = lineWidth / 3;
        int countWidth = lineWidth / 6;
        int nameWidth = lineWidth - countWidth - valueWidth;
        String first = StringUtils.truncate(encode(name), nameWidth);
        String second = StringUtils.truncate(encode(count), countWidth);
        String third = StringUtils.truncate(encode(value), valueWidth);
        return new ArrayList<>(Arrays.asList(new Line(first + spaces(nameWidth - first.length())
                + spaces(countWidth - second.length()) + second + spaces(valueWidth - third.length()) + third,
                false, false, false)));
    }

    Line barcode(Line.BarcodeType type, String value) {
        return new Line(type, value);
    }

    private static String spaces(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++)
            text.append(' ');
        return text.toString();
    }

    /** A frame as hex bytes for the port log. */
    static String toHexDump(String frame) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frame.length(); i++) {
            if (i > 0)
                text.append(' ');
            text.append(String.format("%02X", frame.charAt(i) & 0xff));
        }
        return text.toString();
    }
}
