/*
 * Checked exception holding a message and, through the second constructor, an underlying cause.
 */
package payment.terminal2;

/**
 * TerminalIOException.
 */
class TerminalIOException extends Exception {
    TerminalIOException(String message) {
        super(message);
    }

    TerminalIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
