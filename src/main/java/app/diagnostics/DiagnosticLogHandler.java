/*
 * Passes log records on to the diagnostic sender as single short-text entries, but only records
 * that carry a throwable.
 */
package app.diagnostics;

import io.printer.connection.LogTarget;

import java.util.logging.Level;

public class DiagnosticLogHandler implements LogTarget {

  @Override
  public void publish(Level logLevel, String logText, Throwable logThrown) {
    if (logThrown != null) {  // Tystujemy inne błędy, jeśli nie ma wyjątku
      DiagnosticDataSender diagnosticSender = DiagnosticService.getInstance();
      diagnosticSender.sendLogRecord(logLevel, logText, logThrown, DiagnosticService.LogSendMode.ls_shortText);
    }
  }

}
