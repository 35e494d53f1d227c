/*
 * Enumerates three scan modes tagged "0" to "2"; ScanConfig.setScanMode stores the chosen
 * constant's name in slot 3.
 */
package barcode.settings;

public enum ScanMode {
    NORMAL("0"),
    AUTO_CONTINOUS_SCAN("1"),
    MANUAL_CONTINOUS_SCAN("2");

    public static final Companion Companion = new Companion();
    private final String value;

    public static final class Companion {
        private Companion() {
        }

    }

    ScanMode(String value) {
        this.value = value;
    }


}
