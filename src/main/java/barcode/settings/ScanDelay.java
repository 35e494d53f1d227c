/*
 * Enumerates three delay choices tagged "0" to "2"; ScanConfig stores the chosen constant's name
 * in slot 9.
 */
package barcode.settings;

public enum ScanDelay {
    HALF_SECOND("0"),
    SECOND("1"),
    CUSTOM("2");

    public static final Companion Companion = new Companion();
    private final String value;

    public static final class Companion {
        private Companion() {
        }

    }

    ScanDelay(String value) {
        this.value = value;
    }
}
