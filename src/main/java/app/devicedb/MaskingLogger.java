/*
 * Decorates another logger: every call is forwarded to the delegate, and logWithFlag is the only
 * method that changes the message text.
 */
package app.devicedb;

import io.printer.connection.AppLogger;
import io.printer.connection.LogTarget;

import java.util.logging.Level;

/**
 * Logger that wraps flagged messages in CRYPTED markers before passing them on to the delegate.
 */
public class MaskingLogger implements AppLogger {
    private final AppLogger delegate;

    public MaskingLogger(AppLogger delegate) {
        this.delegate = delegate;
    }

    private String maskMessage(String message) {
        // For example, message abc becomes "CRYPTED -> abc <- CRYPTED", and a null message gives
        // "CRYPTED -> null <- CRYPTED".
        return String.format("CRYPTED -> %s <- CRYPTED", message);
    }

    @Override
    public void logWithCause(Level level, String message, Throwable cause) {
        delegate.logWithCause(level, message, cause);
    }

    @Override
    public void logWithFlag(Level level, String message, boolean flag) {
        if (flag) {
            // Both branches call the delegate's plain log, so the flag itself never reaches the
            // delegate.
            delegate.log(level, maskMessage(message));
        } else {
            delegate.log(level, message);
        }
    }

    @Override
    public void log(Level level, String message) {
        delegate.log(level, message);
    }

    @Override
    public void attachTarget(LogTarget newTarget) {
        delegate.attachTarget(newTarget);
    }
}
