/*
 * Sets out the diagnostics operations that callers use. DiagnosticService implements them by
 * queuing network work, and SpoofDiagnosticDataSender implements them by only logging a warning.
 */
package app.diagnostics;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import remotefiles.RemoteFileException;
import remotefiles.SecureClientException;

public interface DiagnosticDataSender {

  void checkRemoteRequest();

  void importFile(String id, File file, String sftpHost, String sftpLogin, String sftpPassword, int sftpPort, String keyFile) throws SecureClientException, IOException, RemoteFileException;

  void sendConfig();

  void sendDiagnosticData();

  void sendFiscalLogs(boolean ignoreTimeout);

  void sendLog(DiagnosticService.LogSendMode sendMode);

  void sendLogCritical();

  void sendLogRecord(Level logLevel, String logText, Throwable logThrown, DiagnosticService.LogSendMode sendMode);
}
