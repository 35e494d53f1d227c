/*
 * No-op DiagnosticDataSender returned by DiagnosticService.getInstance when diagnostics cannot
 * run. Every method only writes a WARNING through the logger it was given. Nothing is queued, sent
 * or downloaded, and importFile neither throws nor creates a file. The logged texts are fixed
 * strings and include no arguments.
 */
package app.diagnostics;

import io.printer.connection.AppLogger;

import java.io.File;
import java.util.logging.Level;

class SpoofDiagnosticDataSender implements DiagnosticDataSender {

  /**
   * Set once in the constructor. getInstance passes a logger created with the "DIA" prefix.
   */
  private AppLogger logger;


  SpoofDiagnosticDataSender(AppLogger logger) {
    this.logger = logger;
  }

  @Override
  public void sendFiscalLogs(boolean overrideLastSendDay) {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.sendFiscalLogs()");
  }


  @Override
  public void importFile(String id, File file, String sftpHost, String sftpLogin, String sftpPass, int sftpPort, String keyFile) {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.importRandomFile(2)");
  }


  @Override
  public void sendLog(DiagnosticService.LogSendMode sendMode) {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.sendLog()");
  }


  @Override
  public void sendConfig() {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.sendConfig()");
  }


  @Override
  public void checkRemoteRequest() {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.checkRemoteRequest()");
  }


  @Override
  public void sendLogCritical() {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.sendLogCritical()");
  }


  @Override
  public void sendLogRecord(Level level, String text, Throwable t, DiagnosticService.LogSendMode sendMode) {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.sendLog()");
  }


  @Override
  public void sendDiagnosticData() {
    logger.log(Level.WARNING, "TDiagnosticDataSenderSpoof.sendDiagnosticData()");
  }

}
