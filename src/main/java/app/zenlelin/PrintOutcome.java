/*
 * Immutable result of one print attempt, holding a result code, the printer type and a Throwable
 * passed in by the creator.
 */
package app.zenlelin;

public class PrintOutcome {
    private final int code;
    private final PrinterType type;

    private final Throwable error;

    PrintOutcome(int code, PrinterType type, Throwable error) {
        this.code = code;
        this.type = type;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public PrinterType getType() {
        return type;
    }
}
