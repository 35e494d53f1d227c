/*
 * A single shared, lazily created sender that hands diagnostic work to a bounded thread pool.
 * getInstance returns a no-op SpoofDiagnosticDataSender when the device type is unsupported, when
 * no terminal id can be obtained, or when setup throws. The instance is never replaced, so that
 * first choice lasts for the whole process. Public methods return without waiting: each builds a
 * task (an uploader, exporter or command runner) and submits it. Most check the device type and
 * network first. sendFiscalLogs, sendLogCritical and sendLogRecord submit a wrapper task, so their
 * checks run on a pool thread. importFile is the one blocking call.
 */
package app.diagnostics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import remotefiles.RemoteFileException;
import remotefiles.SecureClientException;
import remotefiles.SecureFileClient;

import app.ui.AppContext;
import app.util.AndroidUtils;
import device2.DeviceTypeDetector;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class DiagnosticService implements DiagnosticDataSender {

  private static DiagnosticDataSender instance;
  private final ThreadPoolExecutor executor;
  private final AppLogger logger;


  private DiagnosticService() {
    logger = Loggers.createPrefixed("DIA", AppContext.getLogger());
    executor = StringUtils.createExecutor(20, 1);
  }


  /**
   * When the executor rejects a task, it is logged and dropped, and the caller gets no error.
   */
  private void submitTask(Runnable runnable) {
    try {
      executor.execute(runnable);
    } catch (RejectedExecutionException ex) {
      logger.log(Level.INFO, "Brak miejsca w buforze na nowe zadanie");
    }
  }


  /**
   * Every failure during setup, including Errors, is caught here, so callers always get a usable
   * sender.
   */
  public static DiagnosticDataSender getInstance() {
    try {
      if (instance == null) {
        if (isSupportedDevice()) {
          if (DiagnosticPaths.terminalId == null) DiagnosticPaths.terminalId = TAppAndroPos.getInstance().getDataFolder();
          if (DiagnosticPaths.terminalId != null) {
            instance = new DiagnosticService();
          } else {
            AppLogger logger = Loggers.createPrefixed("DIA", AppContext.getLogger());
            logger.log(Level.WARNING, "Błąd inicjalizacji narzędzia diagnostycznego");
            instance = new SpoofDiagnosticDataSender(logger);
          }
        } else {
          AppLogger logger = Loggers.createPrefixed("DIA", AppContext.getLogger());
          instance = new SpoofDiagnosticDataSender(logger);
        }
      }
    } catch (Throwable e) {
      AppLogger logger = Loggers.createPrefixed("DIA", AppContext.getLogger());
      logger.logWithCause(Level.WARNING, "Błąd inicjalizacji narzędzia diagnostycznego", e);
      instance = new SpoofDiagnosticDataSender(logger);
    }
    return instance;
  }


  private static boolean isSupportedDevice() {
    DeviceTypeDetector detector = AppContext.getSession().getDeviceDetector();
    // Supported devices are the "Next" family plus the Sunmi, SunmiPortrait and K2Pay types.
    return detector.isNextFamily() || detector.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay);
  }


  private void doSendFiscalLogs(boolean overrideLastSendDay) {
    if (isSupportedDevice()) {
      if ((AndroidUtils.hasNetwork())) {
        submitTask(new FiscalLogUploader(logger, overrideLastSendDay));
      }
    }
  }


  private void sendLogRecord2(Level level, String text, Throwable thrown, LogSendMode sendMode) {
    if (isSupportedDevice()) {
      if (AndroidUtils.hasNetwork()) {
        LogEntry entry = new LogEntry(level, text, thrown);
        // The submit is made while holding the lock on the shared instance.
        synchronized (instance) {
          submitTask(new LogExporter(false, entry, sendMode, logger));
        }
      }
    }
  }


  private void sendCriticalLogs() {
    if (isSupportedDevice()) {
      if (AndroidUtils.hasNetwork()) {
        synchronized (instance) {
          submitTask(new LogExporter(true, null, LogSendMode.ls_oneFile, logger));
        }
      }
    }
  }


  @Override
  public void sendFiscalLogs(boolean overrideLastSendDay) {
    // The Thread is never started. The executor calls its run() on a pool thread, which then
    // performs the device and network checks.
    submitTask(new Thread(() -> doSendFiscalLogs(overrideLastSendDay)));
  }


  @Override
  public void importFile(String id, File file, String sftpHost, String sftpLogin, String sftpPass, int sftpPort, String keyFile) throws IOException, SecureClientException, RemoteFileException {
    SecureFileClient fileClient = null;
    try {
      fileClient = SupportUtils.openConnection(sftpHost, sftpLogin, sftpPass, keyFile, false, sftpPort);
      fileClient.download(id, file);
    } catch (Throwable e) {
      // the file is removed only when the upload failed
      if (file != null) {
        if (file.exists()) file.delete();
      }
      throw e;
    } finally {
      if (fileClient != null) {
        if (fileClient.isConnected()) {
          try {
            fileClient.disconnect(true);
          } catch (Exception e) {
          }
        }
      }
    }
  }


  @Override
  public void sendLog(LogSendMode sendMode) {
    if (isSupportedDevice()) {
      if (AndroidUtils.hasNetwork()) {
        // Short-text mode does nothing here; single records go through sendLogRecord instead.
        if (sendMode != LogSendMode.ls_shortText) {
          synchronized (instance) {
            submitTask(new LogExporter(false, null, sendMode, logger));
          }
        }
      }
    }
  }


  @Override
  public void sendConfig() {
    if (isSupportedDevice()) {
      if (AndroidUtils.hasNetwork()) submitTask(new ConfigUploader(logger));
    }
  }


  @Override
  public void checkRemoteRequest() {
    if (isSupportedDevice()) {
      if (AndroidUtils.hasNetwork()) submitTask(new RemoteCommandRunner(logger));
    }
  }


  @Override
  public void sendLogCritical() {
    submitTask(new Thread(this::sendCriticalLogs));
  }


  @Override
  public void sendLogRecord(Level level, String text, Throwable thrown, LogSendMode sendMode) {
    submitTask(new Thread(() -> sendLogRecord2(level, text, thrown, sendMode)));
  }


  @Override
  public void sendDiagnosticData() {
    if (isSupportedDevice()) {
      if ((AndroidUtils.hasNetwork())) {
        logger.log(Level.INFO, "Eksport danych diagnostycznych...");
        submitTask(new AppInfoUploader(logger));
      } else {
        // When there is no network, only this warning is logged and nothing is queued.
        logger.log(Level.WARNING, "Eksport danych diagnostycznych -  brak sieci! (kolejna próba za 10 min.)");
      }
    }
  }


  /**
   * ls_shortText is used for single records from DiagnosticLogHandler, and ls_oneFile for the
   * critical export.
   */
  public enum LogSendMode {
    ls_shortText, ls_oneFile, ls_allFiles
  }
}
