package app.diagnostics;

/**
 * Checked exception carrying a diagnostics failure message and an optional cause.
 */
class DiagnosticException extends Exception {
  DiagnosticException(String message) {
    super(message);
  }

  DiagnosticException(String message, Exception cause) {
    super(message, cause);
  }
}
