package io.printer.connection;

import java.util.logging.Level;

/**
 * Receives every record a logger writes (for example, the diagnostic upload).
 */
public interface LogTarget {

    void publish(Level level, String text, Throwable thrown);
}
