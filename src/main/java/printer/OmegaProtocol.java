package printer;

import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Codec of the Elzab Online protocol spoken by the Mera Online ESC driver (OmegaPrinterDriver):
 * a command is one frame "STX name fields ETX" (each field its name and value after a TAB; a
 * field may hold a list of fields), and the printer answers with one such frame whose fields are
 * read by name.
 */
public class OmegaProtocol {

    static final char STX = 2;
    static final char ETX = 3;
    static final char SEPARATOR = '\t';

    /** One frame: its name and fields. */
    public static class Frame {

        /** A named field: a text value or a list of fields. */
        public static class Field {
            final String name;
            final String value;
            final Field[] fields;

            public Field(String name, String value) {
                this.name = name;
                this.value = value == null ? "" : value;
                this.fields = null;
            }

            public Field(String name, Field... fields) {
                this.name = name;
                this.value = null;
                this.fields = fields;
            }

            @Override
            public String toString() {
                if (fields == null)
                    return name + value;
                StringBuilder text = new StringBuilder(name);
                for (Field field : fields)
                    text.append(SEPARATOR).append(field);
                return text.toString();
            }
        }

        final String name;
        final Field[] fields;

        public Frame(String name, Field... fields) {
            this.name = name;
            this.fields = fields == null ? new Field[0] : fields;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name);
            for (Field field : fields)
                text.append(SEPARATOR).append(field);
            return text.toString();
        }
    }

    /** A command sent to the printer, or the printer's answer to it. */
    public static class Command {
        private final String code;
        private final Frame frame;
        private final List<String> answer = new ArrayList<>();

        public Command(Frame frame) {
            this.code = frame.name;
            this.frame = frame;
        }

        /** The printer's answer to the command `code`: the frame text without STX and ETX. */
        public Command(String code, String answerText) {
            this.code = code;
            this.frame = null;
            if (answerText != null)
                for (String field : answerText.split(String.valueOf(SEPARATOR), -1))
                    answer.add(field);
        }

        public String getCode() {
            return code;
        }

        public byte[] getBytes() {
            return StringUtils.toBytes(STX + toString() + ETX);
        }

        /** Value of the answer field `name`; a missing field fails. */
        public String getField(String name) throws Exception {
            String value = findField(name);
            if (value == null)
                throw new Exception("Brak pola " + name + " w odpowiedzi drukarki na " + code);
            return value;
        }

        /** Value of the answer field `name`, or def when the answer has none. */
        public String getFieldOrDefault(String name, String def) {
            String value = findField(name);
            return value == null ? def : value;
        }

        private String findField(String name) {
            for (String field : answer)
                if (field.startsWith(name))
                    return field.substring(name.length());
            return null;
        }

        @Override
        public String toString() {
            return frame != null ? frame.toString() : String.join(String.valueOf(SEPARATOR), answer);
        }
    }

    /** A frame as hex bytes for the port log. */
    public static String toHexDump(String frame) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frame.length(); i++) {
            if (i > 0)
                text.append(' ');
            text.append(String.format("%02X", frame.charAt(i) & 0xff));
        }
        return text.toString();
    }
}
