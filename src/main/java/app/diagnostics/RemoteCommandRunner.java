/*
 * Fetches and executes a remote request for this terminal. run connects to the "zlecenia" SFTP
 * folder and, if "<terminalId>_req.xml" is listed, downloads it into the cache and parses it with
 * DiagnosticConfig. It then deletes the remote copy and carries out each requested action in a
 * fixed order: log, fiscal-log and configuration sends through DiagnosticService, string, int and
 * boolean preference changes, one preference removal, and the RadLogs flag files. Each preference
 * change is applied on its own, and a bad one is only logged. The connection and the local copy
 * are cleaned up in finally.
 */
package app.diagnostics;

import static java.lang.String.format;

import android.os.Environment;

import io.printer.connection.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.PrefsStore;
import datetime.CalendarDate;
import fiscal.text.StringUtils;
import remote.SftpClient;

class RemoteCommandRunner implements Runnable {

    private final AppLogger logger;

    RemoteCommandRunner(AppLogger logger) {
        this.logger = logger;
    }

    /**
     * Zwraca plik zdalnych zleceń.
     */
    private File logFile() {
        // The local download target is "<dataDir>/cache/<terminalId>_req.xml", the same name as on
        // the server.
        return new File(format("%s/cache/%s",
                DiagnosticPaths.dataDir, logFileName()));
    }

    private String logFileName() {
        return format("%s_req.xml", DiagnosticPaths.terminalId);
    }

    /**
     * Recreates logs_enabled on external storage. With an end date, the file holds the end time in
     * whole epoch seconds (for example, 90000 ms gives "90"); otherwise it is left empty. An empty
     * second marker file is then created beside it. Any error is logged and the method returns.
     */
    private void enableRadLogs(CalendarDate endDate) {
        try {
            final File sdCardFolder = Environment.getExternalStorageDirectory();
            File logFlagFile = new File(sdCardFolder, "logs_enabled");
            if (logFlagFile.exists() && logFlagFile.isFile())
                logFlagFile.delete();

            final OutputStream stream =
                    new java.io.FileOutputStream(logFlagFile);

            if (endDate != null) {
                final long epoch = endDate.toDate().getTime() / 1000;
                stream.write(StringUtils.toBytes(String.valueOf(epoch)));
            }

            stream.close();
            final File restartFlagFile = new File(
                    Environment.getExternalStorageDirectory(),
                    "restart_rad_33300118"
            );
            new FileOutputStream(restartFlagFile).close();
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
    }


    private void removeConfigParam(String param) {
        try {
            // Expects "target/name", so "a/b" removes key b from target a. Any other token count
            // throws and is logged.
            String[] tokens = StringUtils.split(param, "[/]");
            if (tokens.length != 2)
                throw new Exception("Nieprawidłowy parametr");
            PrefsStore prefs = TAppAndroPos
                    .getInstance()
                    .getPrefsStore();
            prefs.remove(tokens[0], tokens[1]);
            prefs.apply();
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void setBooleanParam(String param) {
        try {
            ParamCommand command = new ParamCommand(param);
            // Only "true" or "false" in any letter case pass. Boolean.valueOf then maps them, for
            // example "TRUE" to true.
            if (!command.value.equalsIgnoreCase("true") &&
                !command.value.equalsIgnoreCase("false"))
                throw new Exception("Nieprawidłowy parametr - wartość nie jest true/false");
            boolean value = Boolean.valueOf(command.value);
            PrefsStore prefs = TAppAndroPos
                    .getInstance()
                    .getPrefsStore();
            prefs.putBoolean(command.target, command.name, value);
            prefs.apply();
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void setIntParam(String param) {
        try {
            // sprawdź czy parametr poprawny i podziel na części
            ParamCommand command = new ParamCommand(param);
            // sprawdź czy wartość ustawiana jest liczbą całkowitą
            final int value = StringUtils.parseIntOr(command.value, -999999);
            if (value == -999999) {
                throw new Exception("Nieprawidłowy parametr - wartość nie jest liczbą");
            }
            PrefsStore prefs = TAppAndroPos
                    .getInstance()
                    .getPrefsStore();
            prefs.putInt(command.target, command.name, value);
            // Each setter applies right after its single put, so earlier parameters stay saved
            // even if a later one fails.
            prefs.apply();
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void setStringParam(String param) {
        try {
            ParamCommand command = new ParamCommand(param);
            PrefsStore prefs = TAppAndroPos
                    .getInstance()
                    .getPrefsStore();
            prefs.putString(command.target, command.name, command.value);
            prefs.apply();
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        SftpClient client = null;
        File logFile = null;
        try {
            // isFileListed matches on this bare name only, and the same name is used for download
            // and delete.
            final String remoteName = logFileName();
            logFile = logFile();

            boolean found = false;
            SftpConfig config = SftpConfig.create();
            final String host = config.getHost();
            logger.log(Level.INFO, "Nawiązywanie połączenia z serwerem " + host);
            client = SftpClient.connect(
                    host,
                    config.getLogin(),
                    config.getPassword(),
                    "zlecenia",
                    config.getPort(),
                    config.getKeyFile(),
                    config.getKeyPassword(),
                    null
            );

            try {
                logger.log(Level.INFO, "Sprawdzam czy istnieją zlecone zadania");
                // A download error is logged here and leaves found false. No action runs, but
                // finally still disconnects.
                if (SupportUtils.isFileListed(client, new File(remoteName))) {
                    logger.log(Level.INFO, "Zadania istnieją. Pobieram...");
                    client.download(remoteName, logFile);
                    found = true;
                } else {
                    logger.log(Level.INFO, "Brak zadań do wykonania");
                }
            } catch (Exception e) {
                logger.logWithCause(Level.WARNING, "Nie udało się pobrać zadań", e);
            }

            if (found) {
                logger.log(Level.INFO, "Otrzymano zdalne zlecenie");
                DiagnosticConfig cfg = new DiagnosticConfig(logFile);
                // The remote request is deleted only after DiagnosticConfig has parsed the
                // download, so a parse failure jumps to the outer catch and leaves the request on
                // the server. Deletion happens before any action runs.
                client.deleteFile(remoteName);

                if (cfg.sendLastLog) {
                    logger.log(Level.INFO, " - zlecono: SendLastLog");
                    DiagnosticService.getInstance()
                            .sendLog(DiagnosticService.LogSendMode.ls_oneFile);
                }

                if (cfg.sendAllLogs) {
                    logger.log(Level.INFO, " - zlecono: SendAllLogs");
                    DiagnosticService.getInstance()
                            .sendLog(DiagnosticService.LogSendMode.ls_allFiles);
                }

                // Null means the request did not mention fiscal logs. Otherwise its value is
                // passed on as given.
                if (cfg.sendFiscalLogs != null) {
                    logger.log(Level.INFO, " - zlecono: SendFiscalLogs");
                    DiagnosticService.getInstance().sendFiscalLogs(cfg.sendFiscalLogs);
                }

                if (cfg.cfgParamsGet) {
                    logger.log(Level.INFO, " - zlecono: CfgParamsGet");
                    DiagnosticService.getInstance().sendConfig();
                }

                if (cfg.stringParams.size() > 0) {
                    for (String param : cfg.stringParams) {
                        logger.log(Level.INFO, " - zlecono: CfgParamSetString - " + param);
                        setStringParam(param);
                    }
                }

                if (cfg.intParams.size() > 0) {
                    for (String param : cfg.intParams) {
                        logger.log(Level.INFO, " - zlecono: CfgParamSetInt - " + param);
                        setIntParam(param);
                    }
                }

                if (cfg.booleanParams.size() > 0) {
                    for (String param : cfg.booleanParams) {
                        logger.log(Level.INFO, " - zlecono: CfgParamSetBoolean - " + param);
                        setBooleanParam(param);
                    }
                }

                // A request carries a single removal parameter, unlike the setter lists.
                if (!cfg.cfgParamRemove.isEmpty()) {
                    logger.log(Level.INFO, " - zlecono: CfgParamRemove - " + cfg.cfgParamRemove);
                    removeConfigParam(cfg.cfgParamRemove);
                }

                if (cfg.radLogs) {
                    // Used only for the log line: an end time is shown as "do yyyy-MM-dd HH:mm".
                    final String duration = cfg.radLogsEndTime != null
                            ? format("do %s",
                                     cfg.radLogsEndTime
                                     .format2("yyyy-MM-dd HH:mm"))
                            : "bez czasu końca";
                    logger.log(Level.INFO, " - zlecono: RadLogs ON - " + duration);
                    enableRadLogs(cfg.radLogsEndTime);
                }
            }
        } catch (Throwable e) {
            logger.logWithCause(Level.WARNING, e.getMessage(), e);
        } finally {
            // Disconnect errors are swallowed so the local file is still deleted afterwards.
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect(true);
                } catch (Exception e) {}
            }
            if (logFile != null && logFile.exists())
                logFile.delete();
        }
    }


    /**
     * Parsed form of "target/name:value". For example, "a/b:5" gives target "a", name "b" and
     * value "5". Any other token count from either split throws "Nieprawidłowy parametr".
     */
    private class ParamCommand {
        String target;
        String name;
        String value;
        private ParamCommand(String param) throws Exception {
            String[] tokens = StringUtils.split(param, "[:]");
            if (tokens.length != 2)
                throw new Exception("Nieprawidłowy parametr");
            final String[] tokens2 = StringUtils.split(tokens[0], "[/]");
            if (tokens2.length != 2)
                throw new Exception("Nieprawidłowy parametr");
            this.target = tokens2[0];
            this.name = tokens2[1];
            this.value = tokens[1];
        }
    }
}
