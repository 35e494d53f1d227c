/*
 * Checked exception carrying only a message, declared by the store readers that take no default.
 */
package app.report;

public class ReportException extends Exception {

  public ReportException(String message) {
    super(message);
  }
}
