/*
 * Lists the terminal's closed and open modes, each with a numeric code and a name resource, and
 * fromCode maps a stored code back to a mode.
 */
package app.catalog;

import app.resources.ResourceIds2;

public enum TerminalMode {

    pml0_Closed(0, ResourceIds2.terminalModeClosed),
    pml1_Open(1, ResourceIds2.terminalModeOpen),
    pml2_OpenWithCard(2, ResourceIds2.terminalModeOpenWithCard);

    private final int code;
    private final int resId; // resource id of the name

    TerminalMode(int code, int resId) {
        this.code = code;
        this.resId = resId;
    }

    /**
     * An unknown code, e.g. 5, falls back to pml0_Closed.
     */
    public static TerminalMode fromCode(int code) {
        for (TerminalMode i : TerminalMode.values()) {
            if (i.code == code) {
                return i;
            }
        }
        return pml0_Closed;
    }

    public int getResId() {
        return resId;
    }

    public int getCode() {
        return code;
    }
}
