/*
 * Handles a request to switch fiscal logging on or off and, when switching on, uploads the log
 * files. run first toggles the log.on flag through LogFlagToggler on the same thread. It then
 * waits up to 15 s for any file in DiagnosticPaths.logFiles to appear. Each existing file is
 * copied into the cache under a terminal- and time-stamped name, zipped, and sent to the
 * "logifiskalne" SFTP folder unless a file of that name is already listed there. Local copies are
 * deleted after each attempt.
 */
package app.diagnostics;

import static java.lang.String.format;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

import app.backup.BackupEntry;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

import java.io.File;
import java.io.IOException;

import remote.RemoteException2;
import remote.SftpClient;

class FiscalLogUploader implements Runnable {
    private final AppLogger logger;
    private final boolean enable;
    
    FiscalLogUploader(AppLogger logger, boolean enable) {
        this.logger = logger;
        this.enable = enable;
    }
    
    /**
     * A null array and missing files are skipped. The result of delete is not checked.
     */
    private void deleteFiles(File... files) {
        if (files != null) {
            for (File f : files) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }
    
    private void toggleLogs(boolean enable) {
        // Runs inline, not on a new thread, so the flag change finishes before the wait for files.
        // LogFlagToggler catches and logs its own failures.
        new LogFlagToggler(this.logger, enable).run();
    }
    
    private File buildCacheFile(String entryName, String ext) {
        final CalendarDate now = DateUtils.now();
        return new File(String.format("%s/cache/%s_%s_%s.%s", DiagnosticPaths.dataDir,
                DiagnosticPaths.terminalId, now.format2("yyyyMMddHHmmss"), entryName, ext));
    }
    
    private void uploadLogSource(BackupEntry entry)
            throws IOException, RemoteException2 {
        File inputFile = new File(entry.path);
        // A missing source returns without throwing, so uploadAllLogs counts it as done and does
        // not retry it.
        if (inputFile.exists()) {
            logger.log(INFO, format("Plik %s istnieje. Ropoczynam przetwarzanie",
                    inputFile.getAbsolutePath()));

            // nazwa pliku docelowego
            final String dstFileName = inputFile.getName()
                    .replace("ns_", "")
                    .replace(".log", "");
            File outFile = buildCacheFile(dstFileName, "log");
            File zipFile = buildCacheFile(dstFileName, "zip");
            // Clears leftovers with the same names so the copy and the zip start fresh.
            deleteFiles(outFile, zipFile);
            
            // kopiuj plik
            StringUtils.copyFile(inputFile, outFile);
            logger.log(INFO, format("Skopiowano plik do %s", outFile.getAbsolutePath()));
            
            // spakuj skopiowany plik do zipa
            if (outFile.exists()) {
                SupportUtils.zipFiles(zipFile, outFile);
                logger.log(INFO, format("Skompresowano plik do %s", zipFile.getAbsolutePath()));
            }
            
            try {
                if (zipFile.exists()) {
                    uploadFile(zipFile);
                }
            } finally {
                // Local files are removed even when the upload throws. The inner try stops a
                // delete error from replacing the upload's exception.
                try { deleteFiles(outFile, zipFile); } catch (Throwable e) {}
            }
        }
    }
    
    /**
     * Retries a failed entry once after 5 s, then goes on to the next one, so a lasting failure
     * does not hold the diagnostic thread.
     */
    private void uploadAllLogs() {
        for (BackupEntry entry : DiagnosticPaths.logFiles) {
            boolean uploaded = false;
            int attempts = 0;
            
            // Trace: attempts starts at 0. A first failure sleeps 5 s, and ++attempts gives 1 < 2,
            // so the entry runs again. A second failure sleeps again, gives 2, and moves on to the
            // next entry.
            do {
                try {
                    uploadLogSource(entry);
                    uploaded = true;
                } catch (Exception e) {
                    final String message = format("Niepowodzenie powdczas " +
                            "wysyłania pliku %s. Ponowna próba za 5s.", entry.path);
                    logger.logWithCause(WARNING, message, e);
                    StringUtils.sleep(5000);
                }
            } while (!uploaded && ++attempts < 2);
        }
    }
    
    private void uploadFile(File file) throws RemoteException2 {
        logger.log(INFO, format("Wysyłanie pliku %s", file.getName()));
        SftpClient client = null;
        try {
            SftpConfig config = SftpConfig.create();
            final String host = config.getHost();
            logger.log(INFO, "Nawiązywanie połączenia z serwerem " + host);
            client = SftpClient.connect(
                    host,
                    config.getLogin(),
                    config.getPassword(),
                    "logifiskalne",
                    config.getPort(),
                    config.getKeyFile(),
                    config.getKeyPassword(),
                    null
            );
            
            // The check compares names only, so a remote file with the same name is skipped
            // whatever its content.
            if (!SupportUtils.isFileListed(client, file)) {
                logger.log(INFO, "Rozpoczynam upload...");
                client.upload(file);
                logger.log(INFO, format("Wysłano plik %s na serwer", file.getName()));
            } else {
                logger.log(INFO, format("Plik %s już istieje na serwerze. Pomijam wysyłanie", file.getName()));
            }
        } finally {
            if (client != null && client.isConnected()) {
                client.disconnect(true);
            }
        }
    }
    
    private boolean waitForLogFiles() {
        // Polls every 100 ms for up to 15000 ms until any of the entry paths exists.
        return SupportUtils.waitForAnyFile(DiagnosticPaths.logFiles, 15000);
    }
    
    @Override
    public void run() {
        try {
            logger.log(INFO, "Żądanie wysłania logów fiskalnych" +
                    " (" + Boolean.valueOf(this.enable).toString() + ")");
            toggleLogs(this.enable);
            // Disabling only removes the flag; nothing is uploaded.
            if (this.enable) {
                if (waitForLogFiles()) {
                    uploadAllLogs();
                    logger.log(INFO, "Wysyłanie logów fiskalnych zakończone");
                } else {
                    logger.log(INFO, "Pliki ns_current.log i " +
                            "ns_previous.log nie istnieją.");
                }
            }
        } catch (Throwable e) {
            logger.logWithCause(WARNING, "Błąd podczas wysyłania logów fiskalnych", e);
        }
    }
}
