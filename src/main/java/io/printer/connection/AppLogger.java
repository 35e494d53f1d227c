package io.printer.connection;

import java.util.logging.Level;

/**
 * The app's logger: drivers, services and screens write through it.
 */
public interface AppLogger {

    void log(Level level, String message);

    void logWithCause(Level level, String message, Throwable cause);

    /**
     * A flagged message holds data that must not be written in plain text.
     */
    void logWithFlag(Level level, String message, boolean flag);

    void attachTarget(LogTarget target);

    // Names some callers use for log / logWithCause.

    default void info(Level level, String message) {
        log(level, message);
    }

    default void logMessage(Level level, String message) {
        log(level, message);
    }

    default void log(Level level, String message, Throwable cause) {
        logWithCause(level, message, cause);
    }

    default void logException(Level level, String message, Throwable cause) {
        logWithCause(level, message, cause);
    }

    default void logError(Level level, String message, Throwable cause) {
        logWithCause(level, message, cause);
    }

    default void logThrown(Level level, String message, Throwable cause) {
        logWithCause(level, message, cause);
    }
}
