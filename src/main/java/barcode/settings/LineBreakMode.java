/*
 * Enumerates three line-break choices, each tagged with a digit string;
 * ScanConfig.setLineBreakMode stores the constant's name in slot 8.
 */
package barcode.settings;

public enum LineBreakMode {
    NO_LINE_BREAK("0"),
    LINE_BREAK("1"),
    ENTER_KEY_TO_LINE_BREAK("2");

    public static final Companion Companion = new Companion();
    private final String value;

    public static final class Companion {
        private Companion() {
        }
    }

    LineBreakMode(String value) {
        this.value = value;
    }
}
