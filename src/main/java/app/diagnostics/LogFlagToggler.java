/*
 * Turns fiscal logging on or off through a marker file in /storage/emulated/0/. Enabling first
 * makes sure the directory exists and treats an already present file as success; disabling deletes
 * the file. Each failure, including a missing permission or an I/O error, becomes a
 * DiagnosticException that run catches and logs, so callers running it inline carry on regardless.
 */
package app.diagnostics;

import static java.lang.String.format;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

import io.printer.connection.AppLogger;

import java.io.File;
import java.io.IOException;

/**
 * Włącza/wyłącza logi fiskalne przez utworzenie lub usunięcie pliku 'log.on'.
 */
class LogFlagToggler implements Runnable {
    private final AppLogger logger;
    private final boolean enable;

    LogFlagToggler(AppLogger logger, boolean enable) {
        this.logger = logger;
        this.enable = enable;
    }
    
    /**
     * Returns true when the directory already exists or when mkdirs creates it and its parents,
     * and false otherwise.
     */
    private boolean ensureDirectory() {
        final File appDir = new File("/storage/emulated/0/");
        boolean exists = appDir.exists();
        if (!appDir.exists()) {
            exists = appDir.mkdirs();
        }
        
        return exists;
    }
    
    /**
     * createNewFile creates the file only if it is absent. An existing file counts as success and
     * is only logged.
     */
    private boolean createLogFlagFile() throws IOException {
        boolean success = false;
        final File logFlagFile = new File("/storage/emulated/0/log.on");
        if (!logFlagFile.exists()) {
            success = logFlagFile.createNewFile();
            if (success) logger.log(INFO, "Utworzono plik log.on");
        } else {
            success = true;
            logger.log(INFO, "Plik log.on już istnieje");
        }
        
        return success;
    }
    
    /**
     * File.delete returns false when the file is absent, so disabling while the flag is already
     * gone ends in the exception below and a logged warning.
     */
    private boolean deleteLogFlagFile() {
        return new File("/storage/emulated/0/log.on").delete();
    }
    
    private void toggleLogFlag() throws DiagnosticException {
        try {
            if (this.enable) {
                logger.log(INFO, "Tworzę plik log.on");
                final boolean exists = ensureDirectory();
                if (!exists) {
                    final String message = format(
                            "Katalog %s nie istnieje i nie udało " +
                                    "się go utworzyć", "/storage/emulated/0/");
                    throw new DiagnosticException(message);
                }
                final boolean created = createLogFlagFile();
                if (!created) {
                    final String message = format(
                            "Niepowodzenie podczas tworzenia pliku %s",
                            "/storage/emulated/0/log.on");
                    throw new DiagnosticException(message);
                }
            } else {
                logger.log(INFO, "Kasuję plik log.on");
                final boolean deleted = deleteLogFlagFile();
                if (!deleted) {
                    final String message = format(
                            "Niepowodzenie podczas usuwania pliku %s",
                            "/storage/emulated/0/log.on");
                    throw new DiagnosticException(message);
                }
            }
        } catch (SecurityException e) {
            final String message = format(
                    "Brak uprawnień dostępu do katalogu %s",
                    "/storage/emulated/0/");
            throw new DiagnosticException(message, e);
        } catch (IOException e) {
            final String message = format(
                    "Niepowodzenie podczas tworzenia pliku %s",
                    "/storage/emulated/0/log.on");
            throw new DiagnosticException(message, e);
        }
    }
    
    @Override
    public void run() {
        // Catching Throwable keeps failures away from the caller. FiscalLogUploader calls run
        // directly and proceeds with its upload.
        try {
            toggleLogFlag();
        } catch (Throwable e) {
            logger.logWithCause(WARNING,
                    "Błąd podczas włączania/wyłączania" +
                    " logów fiskalnych", e);
        }
    }
}
