/*
 * Builds the application's system report, moves the resulting appinfo.xml into the cache under a
 * terminal- and time-stamped name, zips it, and sends the archive over SFTP to the "informacje"
 * remote folder. After a successful upload it records the send time under DiagnosticTimestamp, the
 * key DiagnosticTimer reads to decide whether a full day has passed. Local copies are removed
 * whatever the outcome. Every error ends as a logged warning and does not escape run.
 */
package app.diagnostics;

import static java.lang.String.format;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;

import java.io.File;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import remote.SftpClient;

class AppInfoUploader implements Runnable {
    private final AppLogger logger;
    
    AppInfoUploader(AppLogger logger) {
        this.logger = logger;
    }
    
    /**
     * Produces "<dataDir>/cache/<terminalId>_<yyyyMMddHHmmss>.<suffix>". The stamp changes every
     * second.
     */
    private File timestampedFile(String suffix) {
        final CalendarDate now = DateUtils.now();
        return new File(format("%s/cache/%s_%s.%s",
                DiagnosticPaths.dataDir, DiagnosticPaths.terminalId,
                now.format2("yyyyMMddHHmmss"), suffix));
    }
    
    @Override
    public void run() {
        SftpClient client = null;
        File xmlFile = null;
        File zipFile = null;
        
        try {
            TAppAndroPos.getInstance().buildSystemReport();
            File sourceFile = new File(DiagnosticPaths.dataDir +
                    "/files/appinfo.xml");
            xmlFile = timestampedFile("xml");
            if (xmlFile == null) return;
            // The zip name is the XML name with ".xml" swapped, so both files sit side by side in
            // cache with the same stamp.
            zipFile = new File(xmlFile.getPath()
                    .replace(".xml", ".zip"));
            // Renaming moves the report out of files/. If the file is missing or the rename fails,
            // nothing is sent and no timestamp is written.
            if (sourceFile.exists() && sourceFile.renameTo(xmlFile)) {
                SupportUtils.zipFiles(zipFile, xmlFile);
                try {
                    SftpConfig config = SftpConfig.create();
                    final String host = config.getHost();
                    logger.log(INFO, "Nawiązywanie połączenia z serwerem " + host);
                    client = SftpClient.connect(
                        host,
                        config.getLogin(),
                        config.getPassword(),
                        "informacje",
                        config.getPort(),
                        config.getKeyFile(),
                        config.getKeyPassword(),
                        null
                    );
                    client.upload(zipFile);
                    logger.log(INFO, "Wysłano dane diagnostyczne (appinfo.xml)");
                    // formatCompact pairs with parseCompact in DiagnosticTimer.readTimestamp. The
                    // stamp is written only after upload returns, so a failed send leaves the
                    // previous value in place.
                    final String timestamp = DateUtils.now().formatCompact();
                    TAppAndroPos
                        .getInstance().getDatabase2()
                        .writeTriple("-", "DiagnosticTimestamp", timestamp);
                } finally {
                    // Disconnect sits in its own finally, so the session closes even when the
                    // upload or the database write throws. The exception still reaches the outer
                    // catch.
                    if (client != null && client.isConnected()) {
                        client.disconnect(true);
                    }
                }
            }
        } catch (Throwable e) {
            logger.logWithCause(WARNING, e.getMessage(), e);
        } finally {
            // Cleanup runs on success and failure alike, so neither the renamed XML nor the zip
            // stays in cache.
            if (xmlFile != null && xmlFile.exists()) {
                xmlFile.delete();
            }
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
    }
}
