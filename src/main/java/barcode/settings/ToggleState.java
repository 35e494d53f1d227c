/*
 * On/off choice whose constant name ScanConfig stores in slots 1, 2 and 4 to 6.
 */
package barcode.settings;

public enum ToggleState {
    ENABLED,
    DISABLED;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

    }


}
