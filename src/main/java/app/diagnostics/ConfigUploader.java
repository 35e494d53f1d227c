/*
 * Uploads the application's shared-preferences XML to the "zlecenia" remote folder and renames it
 * there to "<terminalId>_cfg.xml", so each terminal's configuration sits under its own name. It
 * first clears both the plain and the terminal-specific remote names, then uploads and renames in
 * one SFTP session. That session is closed afterwards if still connected, and any failure is
 * logged as a warning.
 */
package app.diagnostics;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;

import java.io.File;

import remote.SftpClient;

class ConfigUploader implements Runnable {
    private final AppLogger logger;
    
    ConfigUploader(AppLogger logger) {
        this.logger = logger;
    }
    
    /**
     * Builds only the remote target name. For example, terminal id "T01" gives "T01_cfg.xml".
     */
    private String configFileName() {
        final CalendarDate now = DateUtils.now();
        return String.format("%s_cfg.xml", DiagnosticPaths.terminalId);
    }
    
    @Override
    public void run() {
        try {
            File configFile = new File(
                    DiagnosticPaths.dataDir +
                    "/shared_prefs/pl.com.galnolix.android.andropos_preferences.xml");
            final String configFileName = configFileName();
            if (configFileName != null) {
                SftpClient client = null;
                try {
                    SftpConfig config = SftpConfig.create();
                    client = SftpClient.connect(
                            config.getHost(),
                            config.getLogin(),
                            config.getPassword(),
                            "zlecenia",
                            config.getPort(),
                            config.getKeyFile(),
                            config.getKeyPassword(),
                            null
                    );
                    // A copy left under the preferences file's own name would clash with the
                    // upload below. Failures here, such as the file not existing, are swallowed so
                    // they do not stop the upload.
                    try {
                        client.deleteFile(configFile.getName());
                    } catch (Throwable e) {}
                    // An existing terminal-specific file would also block the rename.
                    try {
                        client.deleteFile(configFileName);
                    } catch (Throwable e) {}
                    
                    // The upload keeps the local file name, so the rename step is what gives it
                    // the terminal-specific name.
                    client.upload(configFile);
                    client.rename(configFile.getName(), configFileName);
                    logger.log(INFO, "Wysłano pomyślnie konfigurację");
                } finally {
                    if (client != null && client.isConnected()) {
                        client.disconnect(true);
                    }
                }
            }
        } catch (Throwable e) {
            logger.logWithCause(WARNING, e.getMessage(), e);
        }
    }
}
