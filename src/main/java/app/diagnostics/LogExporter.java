/*
 * Packs diagnostic logs or a single error report into a file in the data directory's cache folder,
 * uploads it over SFTP, and deletes the local file afterwards. run picks one of three paths by the
 * type field. sendErrorReport writes the report to a .err file, sendLog zips the current log
 * together with backup copies, and sendAllLogs zips up to twenty indexed log files. Each path
 * first asks createLogFile for a timestamped name and returns quietly if it gets null. Connection
 * settings come from SftpConfig.create on every upload, and any Throwable is logged at WARNING
 * instead of leaving run.
 */
package app.diagnostics;

import io.printer.connection.AppLogger;

import app.backup.BackupEntry;

import datetime.CalendarDate;
import datetime.DateUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import remote.SftpClient;

/**
 * Worker wysyłający skompresowane pliki logów na serwer w wątku tła.
 * <p>
 * Pracuje w trzech wariantach (sterowanych polem <code>type</code>):
 * <ul>
 *   <li><b>ls_shortText</b> - wysłanie pojedynczego raportu błędu (.err),</li>
 *   <li><b>ls_oneFile</b> - wysłanie spakowanego pliku mpos_0.log (wraz z kopiami logów),</li>
 *   <li><b>ls_allFiles</b> - wysłanie wszystkich mpos_*.log (mpos_0..mpos_19).</li>
 * </ul>
 * Wszystkie pliki tymczasowe sprzątane są w bloku finally.
 */
class LogExporter implements Runnable {

    /**
     * Sets the number written into cache file names: 1 when true, 0 when false.
     */
    private final boolean manual;
    /**
     * Read only by sendErrorReport; when null, that mode writes and sends nothing.
     */
    private final LogEntry report;
    /**
     * Picks the export path in run; a null value makes the switch throw NullPointerException.
     */
    private final DiagnosticService.LogSendMode type;
    private final AppLogger logger;

    LogExporter(boolean manual, LogEntry report, DiagnosticService.LogSendMode type, AppLogger logger) {
        this.manual = manual;
        this.report = report;
        this.type = type;
        this.logger = logger;
    }

    /**
     * Buduje ścieżkę pliku tymczasowego w katalogu cache ze znacznikiem czasu.
     *
     * @param extension rozszerzenie pliku (<code>log</code>, <code>zip</code>, <code>err</code>)
     * @param logtype   1 dla trybu manualnego, 0 w przeciwnym razie
     * @return plik lub <code>null</code>, gdy brak operatora lub identyfikatora stanowiska
     */
    private File createLogFile(String extension, int logtype) {

        // No name is built without a fiscal receipt printer or a non-empty terminal id, and every
        // caller treats null as a reason to skip the upload.
        if ((TAppAndroPos.getInstance().getFiscalReceiptPrinter() == null)
                || (DiagnosticPaths.terminalId == null)
                || (DiagnosticPaths.terminalId.isEmpty())) {
            return null;
        }

        CalendarDate currentDate = DateUtils.now();
        // Example: terminal id K01 in manual mode with extension zip gives
        // <dataDir>/cache/K01_1_<yyyyMMddHHmmss>.zip; only a File object is made here, and nothing
        // is created on disk.
        String cacheName = String.format("%s/cache/%s_%d_%s.%s", DiagnosticPaths.dataDir, DiagnosticPaths.terminalId, logtype, currentDate.format2("yyyyMMddHHmmss"), extension);
        return new File(cacheName);
    }

    /**
     * Zbiera istniejące pliki kopii logów (gdy spełniony jest warunek {@link #isWithin(long)})
     * oraz bieżący plik mpos_0.log.
     *
     * @param days próg sprawdzany dla plików kopii
     * @return tablica istniejących plików logów
     */
    private File[] collectLogFiles(long days) {
        List<File> logs = new ArrayList<>();

        // Backup copies listed in DiagnosticPaths.logFiles are included only when isWithin returns
        // true for the given threshold; listed paths that do not exist are left out.
        if (isWithin(days)) {
            for (BackupEntry logfile : DiagnosticPaths.logFiles) {
                File backupFile = new File(logfile.path);
                if (backupFile.exists()) {
                    logs.add(backupFile);
                }
            }
        }

        // zawsze dokładamy plik aktualnie rejestrowany
        File actualFile = new File(DiagnosticPaths.dataDir + "/files/log/mpos_0.log");
        if (actualFile.exists()) {
            logs.add(actualFile);
        }

        // Backups come first in list order and the current file comes last; the array is empty
        // when none of them exist.
        return logs.toArray(new File[logs.size()]);
    }

    /**
     * Buduje obiekt <code>File</code> wskazujący na plik <code>mpos_x.log</code> o danym indeksie.
     *
     * @param index indeks pliku 0..19
     * @return obiekt pliku (nie musi istnieć)
     */
    private File logFile(int index) {
        // Index 3 gives <dataDir>/files/log/mpos_3.log.
        String fileName = String.format("%s/files/log/mpos_%d.log", DiagnosticPaths.dataDir, index);
        return new File(fileName);
    }

    /**
     * Tryb ls_allFiles - zbiera mpos_0.log..mpos_19.log, pakuje do zipa i wysyła.
     */
    private void sendAllLogs() {

        File zipFile = null;
        File cacheFile = null;
        SftpClient sftp = null;

        try {

            // Asks for the zip extension directly, so cacheFile and zipFile name the same path,
            // and the second delete in finally finds nothing left.
            cacheFile = createLogFile("zip", manual ? 1 : 0);
            if (cacheFile == null) {
                return;
            }

            zipFile = new File(cacheFile.getPath());

            List<File> logs = new ArrayList<>();

            // Checks indices 0 through 19 and skips gaps, so only files that exist are packed.
            for (int counter = 0; counter < 20; counter++) {
                File logFile = logFile(counter);
                if (logFile.exists()) {
                    logs.add(logFile);
                }
            }

            if (logs.size() > 0) {
                SupportUtils.zipFiles(zipFile, logs.toArray(new File[logs.size()]));
            }

            // When no indexed log exists, no zip is written and no connection is opened.
            if (logs.size() > 0) {

                try {

                    SftpConfig sftpSettings;
                    sftpSettings = SftpConfig.create();
                    // The remote directory argument here is logipelne, while the other two modes
                    // pass logi.
                    sftp = SftpClient.connect(
                            sftpSettings.getHost(),
                            sftpSettings.getLogin(),
                            sftpSettings.getPassword(),
                            "logipelne",
                            sftpSettings.getPort(),
                            sftpSettings.getKeyFile(),
                            sftpSettings.getKeyPassword(),
                            null
                    );

                    sftp.upload(zipFile);

                    logger.log(Level.INFO, "Wysłano pomyślnie wszystkie logi");

                } finally {
                    // Disconnects even when upload throws; the exception then reaches the outer
                    // catch and is logged.
                    if (sftp != null && sftp.isConnected()) {
                        sftp.disconnect(true);
                    }
                }
            }


        } catch (Throwable e) {

            logger.logWithCause(Level.WARNING, e.getMessage(), e);

        } finally {

            // Runs on success, failure and early return alike, so no zip is left in the cache.
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }

            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Tryb ls_oneFile - pakuje bieżący plik mpos_0.log (wraz z kopiami logów) do zipa i wysyła.
     */
    private void sendLog() {

        File zipFile = null;
        File cacheFile = null;
        SftpClient sftp = null;

        try {

            File logFile = new File(DiagnosticPaths.dataDir + "/files/log/mpos_0.log");

            // If the current log is missing, nothing is created or uploaded, even when backup
            // copies exist.
            if (logFile.exists()) {

                cacheFile = createLogFile("log", manual ? 1 : 0);
                if (cacheFile == null) {
                    return;
                }

                // The cache name is built with .log and then rewritten, e.g. K01_0_<timestamp>.log
                // becomes K01_0_<timestamp>.zip; the .log path itself is never written.
                zipFile = new File(cacheFile.getPath().replace(".log", ".zip"));

                // 100 is the threshold passed to waitForAnyFile, which decides whether backup
                // copies are included.
                File[] logFiles = collectLogFiles(100);

                SupportUtils.zipFiles(zipFile, logFiles);

                try {

                    SftpConfig sftpSettings;
                    sftpSettings = SftpConfig.create();;

                    sftp = SftpClient.connect(
                            sftpSettings.getHost(),
                            sftpSettings.getLogin(),
                            sftpSettings.getPassword(),
                            "logi",
                            sftpSettings.getPort(),
                            sftpSettings.getKeyFile(),
                            sftpSettings.getKeyPassword(),
                            null
                    );

                    sftp.upload(zipFile);

                    logger.log(Level.INFO, "Wysłano pomyślnie mpos_0.log");

                } finally {
                    if (sftp != null && sftp.isConnected()) {
                        sftp.disconnect(true);
                    }
                }
            }

        } catch (Throwable e) {

            logger.logWithCause(Level.WARNING, e.getMessage(), e);

        } finally {

            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }

            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Tryb ls_shortText - zapisuje wskazany raport błędu do pliku .err i wysyła go.
     */
    private void sendErrorReport() {

        File reportFile = null;
        SftpClient sftp = null;

        if (report != null) {

            try {

                reportFile = createLogFile("err", manual ? 1 : 0);
                if (reportFile == null) {
                    return;
                }

                // The stream is closed before the upload so the report content is on disk first.
                PrintStream fo = new PrintStream(reportFile);
                report.printTo(fo);
                fo.close();

                try {

                    SftpConfig sftpSettings;
                    sftpSettings = SftpConfig.create();;
                    sftp = SftpClient.connect(
                            sftpSettings.getHost(),
                            sftpSettings.getLogin(),
                            sftpSettings.getPassword(),
                            "logi",
                            sftpSettings.getPort(),
                            sftpSettings.getKeyFile(),
                            sftpSettings.getKeyPassword(),
                            null
                    );

                    sftp.upload(reportFile);

                    logger.log(Level.INFO, "Wysłano pomyślnie raport błędu");

                } finally {
                    if (sftp != null && sftp.isConnected()) {
                        sftp.disconnect(true);
                    }
                }

            } catch (Throwable e) {
                logger.logWithCause(Level.WARNING, e.getMessage(), e);
            } finally {
                // The .err file is removed whether the upload succeeded or failed.
                if (reportFile != null && reportFile.exists()) {
                    reportFile.delete();
                }
            }
        }
    }

    /**
     * Delegates entirely to SupportUtils.waitForAnyFile with the backup list and the threshold;
     * this class adds no logic of its own.
     */
    private boolean isWithin(long days) {
        return SupportUtils.waitForAnyFile(DiagnosticPaths.logFiles, days);
    }

    @Override
    public void run() {
        // Logs which mode is starting, then runs it on the current thread; enum values outside
        // these three cases do nothing.
        switch (type) {
            case ls_shortText:
                logger.log(Level.INFO, "Eksport raportu pojedynczego błędu");
                sendErrorReport();
                break;
            case ls_oneFile:
                logger.log(Level.INFO, "Eksport spakowanego mpos_0.log");
                sendLog();
                break;
            case ls_allFiles:
                logger.log(Level.INFO, "Eksport spakowanych wszystkich mpos_x.log");
                sendAllLogs();
                break;
        }
    }
}
