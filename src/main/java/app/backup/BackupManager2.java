/*
 * Backs up and restores the app's files, either into a local folder or to a remote server reached
 * over FTPS or SFTP depending on the device type. All configuration is kept in static fields, so
 * setBackupEntries and configureCredentials must run before any backup or restore, and every
 * instance sees the last values set. Each public backup or restore entry point shows a spinner
 * dialog on the calling thread and hands the work to a new thread running one of the inner
 * Runnable tasks. Those tasks may block on dialogs and call the private server helpers, which open
 * the shared archive client, use it and disconnect it in a finally block. Both restore paths write
 * '.tmp' siblings under storageDir instead of overwriting live data, and setBackupEntries swaps
 * them into place on its next call.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.progress.ProgressListener;
import app.resources.DrawableIds;
import app.serial.SerialRegistration;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResultCallback;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.application.AlertService;
import remote.RemoteException2;
import remote.RemoteFileClient;
import ui.progress.ProgressDialogReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static app.resources.ResourceIds2.*;
import static pl.com.galnolix.android.application.AlertService.DialogResult.YES;

/**
 * Klasa obsługująca kopie bezpieczeństwa na serwerze i w plikach
 */
public class BackupManager2 implements BackupController {

    /**
     * Static, so it is shared by every instance; set only by setBackupEntries, and every backup
     * and restore loop iterates it, so it must be non-null before any of them runs.
     */
    private static BackupEntry[] entries;
    /**
     * Local root for all entry paths; each BackupEntry.path is resolved relative to it, as in
     * storageDir + "/" + entry.path.
     */
    private static String storageDir;
    private static AppLogger logger;
    /**
     * userName, deviceId and licenseKey name the remote directory levels: userName is always one
     * level, deviceId is the fallback last level returned by getAlternatePath, and licenseKey
     * becomes the top level when hasCustomLicense is true.
     */
    private static String userName;
    private static String deviceId;
    private static String licenseKey;
    /**
     * Optional override for the last remote directory level; getAlternatePath uses it only on
     * devices where isNextFamily is true and only when it is non-empty.
     */
    private static String alternateKey;
    private static AlertService alertService;
    private static Activity activity;
    /**
     * Derived in setBackupEntries; writeLogArchive writes the zip here and both backup paths
     * delete it once it has been uploaded or copied.
     */
    private static String archiveLogPath;
    /**
     * Shared connection slot: runBackup, restoreArchive and listRemoteFiles each assign it from
     * openArchive and clear it in their finally blocks, so two of them running at once on
     * different threads would overwrite each other's client.
     */
    private static RemoteFileClient archive;
    /**
     * Milliseconds from System.currentTimeMillis held as double so that (endTime - startTime) /
     * 1000 gives fractional seconds in the log, e.g. 2500 ms gives 2.5.
     */
    private double startTime;
    private double endTime;

    // Zaszyfrowane parametry połączenia z serwerem kopii zapasowych
    final String keyPartA = decodeString("153046099000030022154083191135150084095080160145035148210251080230056098128143094040251118177003232008078226028245197079242184161252172004027018");
    /**
     * Each of these key parts, like keyPartA, is decoded by decodeString when the instance is
     * constructed; a CryptException becomes an empty string, so construction itself does not fail
     * here and the values are consumed only by openArchive's FTPS branch.
     */
    final String keyPartB = decodeString("167006242163032183005102094103130003247073230246143176064100217155183023192096229023074181181051038012085015120187228082011077187178154071057104");
    final String keyPartC = decodeString("014020145075085049216141193237237241087050073004011184243155110231141096125210251186041137211188182193020228075102221115179173056254086088039151");
    final String keyPartD = decodeString("049099074151196018022194212085234032145023048222016201055110157082187158217233191049214128236119097156023160226214095030191142120019232155238228");

    // Dane serwera kopii zapasowych
    final int flagA = 1;
    /**
     * Decoded connection values for the FTPS branch of openArchive; the numeric fields alongside
     * them hold the same numbers that openArchive passes to connectFtps as literals.
     */
    final String tokenPrefix = decodeString("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");
    final int primaryPort = 989;
    final int flags = 0;
    final String hashKey = decodeString("225160172214128094035109255085220078111232045084206233227243123150083042084172026045034252239209022006038032029192018218035027212181222183060071");
    final int secondaryPort = 991;
    /**
     * serverName and serverAlias are decoded from identical text and, together with serverHost,
     * keyId and keyId2, are passed to connectSftp in openArchive.
     */
    final String serverName = decodeString("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
    final String serverAlias = decodeString("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
    final String serverHost = decodeString("125227156006015029079214170131043120215180108166123008200097089039058016085231019240133015135000215122235125189212053037248104065060188158006149");
    final String keyId = decodeString("147152140164201002101172173247008033125176247202069126239146189178178215083199197021078093026038078201067085123066131232099174197233240104210136");
    final String keyId2 = decodeString("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");

    /**
     * Per-instance flag set by setBackupEntries when at least one '.tmp' file was found and moved
     * into place; read through isReloaded.
     */
    private boolean reloaded = false;

    /**
     * Konstruktor
     *
     * @param logger      klasa gromadząca logi
     * @param alertService     klasa wyświetlająca okna dialogowe i komunikaty
     */
    public BackupManager2(AppLogger logger, AlertService alertService) {
        // The logger is wrapped with the "BKP" prefix before it is stored; the wrapped logger is
        // static and therefore replaces the one used by any other instance.
        initLogger(logger);
        BackupManager2.alertService = alertService;
    }

    /**
     * Metoda definiująca dane dostępu do kopii zapasowych
     *
     * @param userName nazwa użytkownika
     * @param licenseKey  klucz licencji
     */
    @Override
    public void configureCredentials(Activity activity, String userName, String licenseKey) {
        // The activity is stored for later getString and dialog calls; deviceId is read from it
        // once here, so getAlternatePath keeps returning that value until this method runs again.
        BackupManager2.activity = activity;
        BackupManager2.userName = userName;
        BackupManager2.deviceId = SerialRegistration.readDeviceId(activity);
        BackupManager2.licenseKey = licenseKey;
    }

    /**
     * Metoda ustawiająca parametry kopii zapasowych
     *
     * @param storageDir    ścieżka katalogu, w którym przechowywane są dane kopii zapasowych
     * @param backupEntries parametry dla archiwizowanych plików
     * @see BackupEntry
     */
    @Override
    public void setBackupEntries(String storageDir, BackupEntry[] backupEntries) {
        // Must be called before any backup or restore, because it sets entries, storageDir and
        // archiveLogPath, which every later operation reads; e.g. storageDir "/data/app" gives
        // archiveLogPath "/data/app/files/archiveLog.zip".
        entries = backupEntries;
        BackupManager2.storageDir = storageDir;
        archiveLogPath = BackupManager2.storageDir + "/files/archiveLog.zip";

        // Przeładowanie plików tymczasowych pochodzących z kopii bezpieczeństwa
        for (BackupEntry entry : entries) {
            File dst = new File(BackupManager2.storageDir + "/" + entry.path);
            File tmp = new File(BackupManager2.storageDir + "/" + toTmpName(entry.path));
            if (tmp.exists()) {
                try {
                    // The live copy is removed first, a directory recursively, so the tmp copy
                    // takes its place whole instead of being merged into or blocked by what was
                    // there.
                    if (dst.exists()) {
                        if (dst.isDirectory()) {
                            StringUtils.deleteDirectory(dst);
                        } else {
                            dst.delete();
                        }
                    }
                    // Any exception from the delete or rename is logged per entry and the loop
                    // continues, so one failed entry does not stop the others from being reloaded.
                    tmp.renameTo(dst);
                    logger.log(Level.WARNING, "Przeładowanie pliku: " + tmp.getPath());
                    reloaded = true;
                } catch (Exception e) {
                    logger.logWithCause(Level.SEVERE, "Błąd podczas próby przeładowania pliku", e);
                }
            }
        }

        // The demoArchive folder in the app cache is deleted on every configuration, so nothing
        // there outlives the next call.
        File tmpArchiveFolder = new File(AppContext.getInstance().getCacheDir().getAbsolutePath() + "/demoArchive/");
        if (tmpArchiveFolder.exists())
            StringUtils.deleteDirectory(tmpArchiveFolder);
    }

    /**
     * Metoda definiująca klucz kopii zapasowych
     *
     * @param licenseKey klucz licencji
     */
    @Override
    public void setLicenseKey(String licenseKey) {
        // Changing the key switches hasCustomLicense and therefore which remote directory layout
        // runBackup and restoreFromServer use.
        BackupManager2.licenseKey = licenseKey;
    }

    /**
     * Metoda definiująca alternatywną nazwę podkatalogu kopii zapasowych
     *
     * @param alternateKey alternatywna nazwa podkatalogu
     */
    @Override
    public void setAlternateKey(String alternateKey) {
        BackupManager2.alternateKey = alternateKey;
    }

    @Override
    public void restoreComPortSettings(Activity activity) {
    }

    /**
     * Metoda inicjująca dostęp do obsługi komunikatów
     *
     * @param alertService klasa obsługująca komunikaty i okna dialogowe
     */
    @Override
    public void setDialogs(AlertService alertService) {
        BackupManager2.alertService = alertService;
    }

    /**
     * Metoda inicjująca klasę gromadzącą logę
     *
     * @param logger klasa gromadząca zdarzenia
     */
    @Override
    public void initLogger(AppLogger logger) {
        // Also called from the constructor; every log line written through this class carries the
        // "BKP" prefix.
        BackupManager2.logger = Loggers.createPrefixed("BKP", logger);
    }

    /**
     * Metoda informująca, czy przeładowano pliki z kopii bezpieczeństwa
     */
    @Override
    public boolean isReloaded() {
        return reloaded;
    }

    /**
     * Metoda do tworzenia archiwum plików logów
     */
    private void writeLogArchive(ProgressListener progress) {
        // Zips every ftLog entry that exists on disk into archiveLogPath; failures are logged and
        // shown in a dialog but not rethrown, so callers continue and find either a partial zip or
        // none.
        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpoczęcie archiwizacji danych logu");

        try {
            FileOutputStream f = new FileOutputStream(archiveLogPath);
            ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(f));

            // Copy buffer of 2048 bytes, matching the BufferedInputStream size and the read length
            // below.
            byte[] data = new byte[2048];

            for (BackupEntry entry : entries) {
                // Only log entries go into this zip; other entry types are uploaded or copied
                // individually by the callers.
                if (entry.type != BackupEntry.EntryType.ftLog)
                    continue;
                File file = new File(storageDir + "/" + entry.path);
                if (file.exists()) {
                    progress.setStageDescription(activity.getString(BACKUP_ARCHIVING) + "\n[" + file.getName() + "]");
                    FileInputStream fi = new FileInputStream(file.getAbsolutePath());
                    BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                    // Zip entries are named by the file's base name only, so the directory part of
                    // entry.path is not kept inside the archive.
                    zip.putNextEntry(new ZipEntry(file.getName()));

                    int count;
                    // read returns -1 at end of stream; only the count actually read is written,
                    // so a short final read such as 700 bytes writes 700, not 2048.
                    while ((count = origin.read(data, 0, 2048)) != -1)
                        zip.write(data, 0, count);

                    origin.close();
                }
            }

            // Closing the zip writes its central directory and closes the underlying file stream;
            // without it the archive would not be readable.
            zip.close();

            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania archiwizacji danych logu: " + (endTime - startTime) / 1000 + " sekund");
        } catch (Exception e) {
            // Only the message is logged here, without the stack trace that the other handlers in
            // this class attach.
            logger.log(Level.SEVERE, e.getMessage());
            alertService.showExceptionRes(activity, BACKUP_ERROR, e);
        }
    }

    /**
     * Metoda do wykonywania kopii zapasowych
     *
     * @param progress okno dialogowe wyświetlające postęp kopiowania
     * @param isArchivingAll czy dołączyć archiwum logów
     * @param isDatabaseEnabled czy archiwizować pliki baz danych
     */
    private void runBackup(ProgressListener progress, boolean isArchivingAll, boolean isDatabaseEnabled) {
        // Without network the user sees an error and nothing is attempted, so the caller cannot
        // tell this case from a completed run.
        if (!AndroidUtils.hasNetwork()) {
            alertService.showError(activity, BACKUP_INTERNET_REQUIRED);
            return;
        }

        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpoczęcie archiwizacji danych");
        // Remote path shown in the success message; it stays empty if the run fails before the
        // directory is prepared.
        String destination = "";

        try {
            archive = openArchive(progress);
            progress.setStageDescription(activity.getString(BACKUP_CONNECTING));

            BackupEntry[] selected;
            // With databases disabled, the entries of type ftDatabase are dropped from the working
            // list, but the later data-protection step still walks the full entries array to
            // remove them from the server.
            if (!isDatabaseEnabled)
                selected = filterOutDatabases(entries);
            else
                selected = entries;

            // Przygotuj katalog docelowy na serwerze
            String[] files;
            // Two layouts: with a custom license the data goes under
            // licenseKey/userName/alternatePath, otherwise under userName/alternatePath; each
            // missing level is created on the way down.
            if (hasCustomLicense())
                destination = buildDatabasePath(archive);
            else
                destination = buildFilePath(archive);

            // Przywróć pliki z pozostałych na serwerze plików tmp
            files = archive.listNames();
            // Recovery of an interrupted earlier run: if a '.tmp' copy of an entry is still on the
            // server, it is the last complete upload, so it replaces whatever partial file carries
            // the live name.
            for (BackupEntry entry : selected) {
                if (entry.type == BackupEntry.EntryType.ftLog)
                    continue;

                File src = new File(storageDir + "/" + entry.path);
                // Server names are compared by base name only, so each entry is looked up as
                // src.getName() in the single remote directory, e.g. "data/app.db" is checked as
                // "app.tmp" and "app.db".
                if (!containsName(toTmpName(src.getName()), files))
                    continue;

                if (containsName(src.getName(), files))
                    archive.deleteFile(src.getName());

                archive.rename(toTmpName(src.getName()), src.getName());
                logger.log(Level.INFO, "Przywrócenie danych z pliku tmp: " + src.getName());
            }

            // Zmień nazwy archiwizowanych plików na serwerze na pliki tmp
            for (BackupEntry entry : selected) {
                if (entry.type == BackupEntry.EntryType.ftLog)
                    continue;
                else if (entry.type == BackupEntry.EntryType.ftFolder)
                    continue;

                // Before uploading, each existing remote file is renamed to its '.tmp' name to
                // keep the previous copy until the new uploads finish; failures, such as the file
                // not yet existing on the server, are ignored.
                File src = new File(storageDir + "/" + entry.path);
                try {
                    archive.rename(src.getName(), toTmpName(src.getName()));
                    logger.log(Level.INFO, "Utworzenie pliku tmp: " + toTmpName(src.getName()));
                } catch (Exception e) { }
            }

            // Folder and log entries are skipped, and files missing locally are not uploaded, so
            // their old remote copy survives only as the '.tmp' file until the cleanup step
            // deletes it.
            for (BackupEntry entry : selected) {
                if (entry.type == BackupEntry.EntryType.ftLog)
                    continue;
                else if (entry.type == BackupEntry.EntryType.ftFolder)
                    continue;

                File src = new File(storageDir + "/" + entry.path);

                if (!src.exists())
                    continue;

                progress.setStageDescription(activity.getString(BACKUP_ARCHIVING) + "\n[" + entry.path + "]");
                logger.log(Level.INFO, "Archwizacja pliku: " + entry.path);
                // The later cleanup steps look the uploaded file up by src.getName().
                archive.upload(src);
            }

            // Archwizuj log systemowy
            if (isArchivingAll) {
                // The system log is dumped to a file first, so the log zip built next can include
                // it if that file is one of the ftLog entries.
                dumpSystemLog();
                writeLogArchive(progress);
                File archiveLog = new File(archiveLogPath);
                if (archiveLog.exists()) {
                    progress.setStageDescription(activity.getString(BACKUP_ARCHIVING) + "\n[" + archiveLog.getName() + "]");
                    logger.log(Level.INFO, "Archwizacja pliku: " + archiveLog.getName());
                    archive.upload(archiveLog);
                }
                // The local zip is deleted whether or not it existed or was uploaded; it exists
                // only as a temporary transfer file.
                archiveLog.delete();
            }

            progress.setStageDescription(activity.getString(BACKUP_COMMITING));
            // Listed again because the renames and uploads above changed the directory since the
            // first listing.
            files = archive.listNames();
            for (BackupEntry entry : selected) {
                if (entry.type == BackupEntry.EntryType.ftLog)
                    continue;
                else if (entry.type == BackupEntry.EntryType.ftFolder)
                    continue;

                File src = new File(storageDir + "/" + entry.path);
                // The '.tmp' backups are removed only after every upload has finished; an
                // exception earlier leaves them on the server, where the recovery step at the
                // start of the next run restores them.
                if (containsName(toTmpName(src.getName()), files)) {
                    archive.deleteFile(toTmpName(src.getName()));
                    logger.log(Level.INFO, "Usunięcie pliku tmp: " + toTmpName(src.getName()));
                }
            }

            // RODO: usuń pliki bazy z serwera, gdy bazy nie są archiwizowane
            if (!isDatabaseEnabled) {
                // When databases are excluded, both the live and the '.tmp' remote copies of every
                // ftDatabase entry are deleted, using the listing taken just before the '.tmp'
                // cleanup.
                for (BackupEntry entry : entries) {
                    if (entry.type != BackupEntry.EntryType.ftDatabase)
                        continue;

                    File src = new File(storageDir + "/" + entry.path);
                    if (containsName(src.getName(), files)) {
                        archive.deleteFile(src.getName());
                        logger.log(Level.INFO, "RODO: usunięcie pliku bazy z serwera: " + src.getName());
                    }
                    if (containsName(toTmpName(src.getName()), files)) {
                        archive.deleteFile(toTmpName(src.getName()));
                        logger.log(Level.INFO, "RODO: usunięcie pliku tmp bazy z serwera: " + toTmpName(src.getName()));
                    }
                }
            }

            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania archiwizacji danych: " + (endTime - startTime) / 1000 + " sekund");
            // The destination path built by buildDatabasePath or buildFilePath is inserted into
            // the success text.
            String msg = activity.getString(BACKUP_SUCCESS, destination);
            alertService.showInfoDialog(activity, activity.getString(BACKUP_MESSAGE_INFO), msg);
        } catch (RemoteException2 e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showError(activity, BACKUP_CONNECTION_ERROR);
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(activity, BACKUP_ARCHIVING_ERROR, e);
        } catch (Throwable e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(activity, BACKUP_ARCHIVING_UNEXPECTED_ERROR, e);
        } finally {
            // Runs on success and failure alike; archive is cleared only after a disconnect from a
            // connected client, and an error while disconnecting is shown in its own dialog.
            try {
                if (archive != null && archive.isConnected()) {
                    archive.disconnect(true);
                    archive = null;
                }
            } catch (Throwable e) {
                alertService.showExceptionRes(activity, BACKUP_ARCHIVING_ERROR_IN_DIALOGS, e);
            }
        }
    }

    /**
     * Metoda do przywracania kopii bezpieczeństwa
     * @param progress okno dialogowe wyświetlające postęp kopiowania
     * @param rootDir opcjonalny katalog nadrzędny na serwerze
     * @param clientDir katalog serwera przechowujący kopię bezpieczeństwa
     */
    private boolean restoreArchive(ProgressListener progress, String rootDir, String clientDir) {
        // Returns true only when every step succeeded; the downloaded files land as '.tmp'
        // siblings under storageDir and replace the live data only on the next setBackupEntries
        // call, hence the restart message shown at the end.
        boolean result = false;

        if (!AndroidUtils.hasNetwork()) {
            alertService.showError(activity, BACKUP_RESTORE_INTERNET_REQUIRED);
            return false;
        }

        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpoczęcie przywracania danych");

        try {
            archive = openArchive(progress);
            progress.setStageDescription(activity.getString(BACKUP_RESTORE_CONNECTING));

            // rootDir may be null, in which case the walk starts from the server's initial
            // directory; each level that cannot be entered becomes an Exception with a localized
            // message, which the generic handler below reports.
            if (rootDir != null) {
                try {
                    archive.changeDirectory(rootDir);
                } catch (RemoteException2 e) {
                    throw new Exception(activity.getString(BACKUP_CHANGE_DIR_ERROR));
                }
            }

            try {
                archive.changeDirectory(userName);
            } catch (RemoteException2 e) {
                throw new Exception(activity.getString(BACKUP_CHANGE_DIR_ERROR));
            }

            try {
                archive.changeDirectory(clientDir);
            } catch (RemoteException2 e) {
                throw new Exception(activity.getString(BACKUP_CHANGE_DIR_ERROR));
            }

            // Sprawdź, czy w katalogu backup znajdują się co najmniej pliki bazy
            String[] files = archive.listNames();
            // Every ftDatabase entry must exist on the server before anything is downloaded, so a
            // backup that lacks a database file aborts without writing any '.tmp' file locally.
            for (BackupEntry entry : entries) {
                if (entry.type != BackupEntry.EntryType.ftDatabase)
                    continue;

                File src = new File(storageDir + "/" + entry.path);
                if (!containsName(src.getName(), files))
                    throw new Exception(activity.getString(BACKUP_MISSING_FILES) + src.getName());
            }

            // Pobierz pliki do plików tymczasowych i przygotuj do nadpisania.
            for (BackupEntry entry : entries) {
                // Only database and config entries are restored from the server; folders and logs
                // are not downloaded.
                if (entry.type != BackupEntry.EntryType.ftDatabase &&
                    entry.type != BackupEntry.EntryType.ftConfig)
                    continue;

                progress.setStageDescription(activity.getString(BACKUP_REPLACING) + "\n[" + entry.path + "]");
                logger.log(Level.INFO, "Ściągnięcie pliku: " + entry.path);
                File dst = new File(storageDir + "/" + entry.path);
                // The local tmp name keeps the entry's relative path, e.g. "conf/settings.xml"
                // becomes "conf/settings.tmp", while the remote name is just the base name
                // "settings.xml".
                File tmp = new File(storageDir + "/" + toTmpName(entry.path));
                // A config file missing on the server is skipped silently, so its current local
                // version stays in effect.
                if (containsName(dst.getName(), files)) {
                    // The parent directory may not exist yet for a nested entry path, and download
                    // would fail without it.
                    tmp.getParentFile().mkdirs();
                    archive.download(dst.getName(), tmp);
                }
            }

            progress.setStageDescription("");
            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania przywracania danych: " + (endTime - startTime) / 1000 + " sekund");

            alertService.showInfoDialog(activity, activity.getString(BACKUP_MESSAGE_INFO), activity.getString(BACKUP_RESTORE_AFTER_RESTART));
            // Set only after the info dialog call returns, so the result is false whenever any
            // earlier step threw.
            result = true;
        } catch (RemoteException2 e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showError(activity, BACKUP_CONNECTION_ERROR);
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(activity, BACKUP_RESTORE_ERR, e);
        } catch (Throwable e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(activity, BACKUP_RESTORE_UNEXPECTED_ERROR, e);
        } finally {
            try {
                if (archive != null && archive.isConnected()) {
                    archive.disconnect(true);
                    archive = null;
                }
            } catch (Throwable e) {
                alertService.showExceptionRes(activity, BACKUP_RESTORE_ERROR_IN_DIALOGS, e);
            }
        }

        return result;
    }

    /**
     * Metoda do generowania listy plików znajdujących się w archiwum
     *
     * @param progress okno dialogowe wyświetlające postęp w znajdowaniu informaji o plikach w archiwum
     */
    private String[] listRemoteFiles(ProgressListener progress, String rootDir) {
        // Returns null on no network or on any error and an empty array when the directory has no
        // visible entries; RestoreChoiceTask treats these two cases differently.
        if (!AndroidUtils.hasNetwork()) {
            alertService.showError(activity, BACKUP_ARCHIVE_INTERNET_REQUIRED);
            return null;
        }

        String[] result = null;

        try {
            archive = openArchive(progress);
            progress.setStageDescription(activity.getString(BACKUP_LIST_RETREIVING));

            try {
                // Unlike restoreArchive, rootDir is always entered here; its only caller passes
                // licenseKey, matching the licenseKey/userName layout created by
                // buildDatabasePath.
                archive.changeDirectory(rootDir);
            } catch (RemoteException2 e) {
                throw new Exception(activity.getString(BACKUP_CHANGE_DIR_ERROR));
            }

            try {
                archive.changeDirectory(userName);
            } catch (RemoteException2 e) {
                throw new Exception(activity.getString(BACKUP_CHANGE_DIR_ERROR));
            }

            String[] files = archive.listNames();
            List<String> names = new ArrayList<>();
            for (String item : files) {
                // Names starting with a dot, such as "." and "..", are not offered as choices.
                if (!item.startsWith(".")) {
                    names.add(item);
                }
            }

            // Each remaining name is one backup folder under licenseKey/userName, offered to the
            // user as a restore source.
            result = names.toArray(new String[names.size()]);
        } catch (RemoteException2 e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showError(activity, BACKUP_CONNECTION_ERROR);
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(activity, BACKUP_LIST_REFRESH_ERROR, e);
        } catch (Throwable e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            alertService.showExceptionRes(activity, BACKUP_FIND_FILE_ERROR, e);
        } finally {
            try {
                if (archive != null && archive.isConnected()) {
                    archive.disconnect(true);
                    archive = null;
                }
            } catch (Throwable e) {
                alertService.showExceptionRes(activity, BACKUP_ARCHIVE_ERROR_IN_DIALOGS, e);
            }
        }

        return result;
    }

    /**
     * Metoda do uruchomienia procesu kopiowania danych do archiwum i uruchomienia okna dialogowego dla postępu kopiowania
     *
     * @param destFolder ścieżka katalogu docelowego
     * @param activity   klasa bieżącego kontekstu
     * @param backupListener listener powiadamiający o starcie procesu kopiowania danych
     * @param resultCallback                    listener powiadamiający o ukończeniu procesu kopiowania danych
     */
    @Override
    public void backupToFile(final File destFolder, Activity activity, final BackupCallback backupListener, final ResultCallback resultCallback) {
        // Runs on the calling thread, which must be able to show dialogs; the dialog cannot be
        // cancelled, and the copy work runs on a new thread that releases the dialog when done.
        BackupManager2.activity = activity;
        DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        ProgressListener progress = new ProgressDialogReporter(dialog, activity);
        Thread thread = new Thread(new BackupTask(destFolder, activity, progress, backupListener, resultCallback));
        thread.start();
    }

    /**
     * Copies the log zip and every non-log entry into a new timestamped folder under the chosen
     * destination; backupListener and resultCallback are called without null checks, so both must
     * be non-null.
     */
    private class BackupTask implements Runnable {
        private final Activity activity;
        private final ProgressListener progress;
        private final File folder;
        private final BackupCallback listener;
        private final ResultCallback callback;

        private BackupTask(File folder, Activity activity, ProgressListener progress, BackupCallback backupListener, ResultCallback resultCallback) {
            this.activity = activity;
            this.progress = progress;
            this.folder = folder;
            this.listener = backupListener;
            this.callback = resultCallback;
        }

        @Override
        public void run() {
            try {
                listener.onStart(progress);

                progress.setStageDescription(activity.getString(BACKUP_CONNECTING));
                // The short pauses give the progress dialog time to show each stage text before
                // the next one replaces it.
                StringUtils.sleep(200);

                // createBackupDir adds "Backup/bkp_" plus a timestamp, so each run writes to a
                // fresh folder; mkdirs creates the intermediate "Backup" level too.
                File backupFolder = createBackupDir(folder);
                backupFolder.mkdirs();

                progress.setStageDescription(activity.getString(BACKUP_PREPARING));

                AlertService.DialogResult result;
                // The system log is dumped first so writeLogArchive can include it, then the zip
                // is copied into the backup folder and the local zip removed.
                dumpSystemLog();
                result = YES;
                writeLogArchive(progress);
                File archiveLog = new File(archiveLogPath);
                File archiveLogDst = new File(backupFolder, "archiveLog.zip");
                progress.setStageDescription(activity.getString(BACKUP_ARCHIVING) + "\n[" + archiveLogDst.getName() + "]");
                StringUtils.sleep(200);
                StringUtils.copyFile(archiveLog, archiveLogDst);
                archiveLog.delete();

                // Log entries are skipped because they are already inside archiveLog.zip.
                for (BackupEntry entry : entries) {
                    if (entry.type == BackupEntry.EntryType.ftLog)
                        continue;

                    File src = new File(storageDir, entry.path);
                    if (src.exists()) {
                        // Files are flattened to their base name while directories keep their
                        // relative path, e.g. "data/app.db" becomes backupFolder/app.db but folder
                        // "images" becomes backupFolder/images; RestoreTask looks them up the same
                        // way.
                        File dst = new File(backupFolder, src.isDirectory() ? entry.path : src.getName());
                        progress.setStageDescription(activity.getString(BACKUP_ARCHIVING) + "\n[" + dst.getName() + "]");
                        StringUtils.sleep(200);
                        if (src.isDirectory()) StringUtils.copyDirectory(src, dst);
                        else StringUtils.copyFile(src, dst);
                    }
                }

                // The heap dump is deleted from storage after the copy so it is not kept locally
                // between backups.
                File dumpFile = new File(storageDir + "/files/log/dump_oom.hprof");
                if (dumpFile.exists()) {
                    try {
                        dumpFile.delete();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Błąd podczas kasowania pliku dump_oom.hprof. Przy kolejnej archiwizacji nastąpi ponowienie próby kasowania.");
                    }
                }

                progress.setStageDescription("");

                // Success shows the backup folder's path so the user knows where the copy was
                // written.
                alertService.showInfoDialog(activity, activity.getString(BACKUP_TO_FILE_TITLE), activity.getString(BACKUP_MESSAGE_WARNING_PATH) + " " + backupFolder.getPath());
                callback.onSuccess(null);

            } catch (Throwable e) {
                // Any failure goes to the global logger and alert service and reports onFailure;
                // the progress dialog is released below in both cases.
                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas archiwizacji danych", e);
                callback.onFailure(null);
                AppContext.getAlertService().showExceptionRes(activity, BACKUP_OPERATION_ERROR, e);
            }
            try {
                progress.release();
            } catch (Throwable e) { }
        }
    }

    /**
     * Metoda do uruchomienia procesu przywracania danych z pliku i uruchomienia okna dialogowego dla postępu przywracania danych
     *
     * @param file   ścieżka katalogu z kopią bezpieczeństwa
     * @param activity klasa bieżącego kontekstu
     * @param resultCallback listener powiadamiający o ukończeniu procesu przywracania danych
     * @param silent przywracanie bez pytania o potwierdzenie
     */
    @Override
    public void restoreFromFile(File file, Activity activity, boolean saveDatabase, ResultCallback resultCallback, boolean silent) {
        // Same threading as backupToFile; the saveDatabase flag is accepted but this method does
        // not read it.
        BackupManager2.activity = activity;

        DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        ProgressListener progress = new ProgressDialogReporter(dialog, activity);

        Thread thread = new Thread(new RestoreTask(file, activity, progress, resultCallback, silent));
        thread.start();
    }

    /**
     * Restores from a folder written by BackupTask into '.tmp' siblings under storageDir, after an
     * optional confirmation that shows the backup's date.
     */
    private class RestoreTask implements Runnable {
        private final Activity activity;
        private final ProgressListener progress;
        private final File folder;
        private final ResultCallback callback;
        private final boolean silent;

        private RestoreTask(File folder, Activity activity, ProgressListener progress, ResultCallback resultCallback, boolean silent) {
            this.activity = activity;
            this.progress = progress;
            this.folder = folder;
            this.callback = resultCallback;
            this.silent = silent;
        }

        @Override
        public void run() {
            try {
                File database = null;
                // The first ftDatabase entry decides which file must exist and whose modification
                // time is shown as the backup date.
                for (BackupEntry entry : entries) {
                    if (entry.type == BackupEntry.EntryType.ftDatabase) {
                        File src = new File(entry.path);
                        database = new File(folder, src.getName());
                        break;
                    }
                }

                // No database entry at all, or its file missing from the folder, aborts before any
                // question is asked.
                if (database == null || !database.exists())
                    throw new Exception(activity.getString(BACKUP_MISSING_FILES) + " " + (database != null ? database.getAbsolutePath() : ""));

                // The backup date comes from the database file's last-modified time in the backup
                // folder, formatted below as "yyyy-MM-dd HH:mm:ss".
                CalendarDate backupDate = DateUtils.fromMillis(database.lastModified());

                AlertService.DialogResult dr = null;

                // askYesNoCancel blocks this worker thread until the user answers; in silent mode
                // no question is asked and the restore always proceeds.
                if (!silent) {
                    final String message = activity.getString(BACKUP_RESTORE_LOCAL_QUESTION, backupDate.format("yyyy-MM-dd HH:mm:ss"));
                    dr = AppContext.getAlertService().askYesNoCancel(activity, activity.getString(BACKUP_MESSAGE_WARNING),
                                                                               message, false);
                }

                // Any answer other than YES ends the task without copying and without calling the
                // callback.
                if ((dr != null && dr == YES) || silent) {
                    progress.setStageDescription(activity.getString(BACKUP_MISSING_PATH));

                    // Sprawdź, czy w katalogu backup znajdują się co najmniej pliki bazy
                    for (BackupEntry entry : entries) {
                        // Every ftDatabase entry is checked again, not just the first, so a
                        // partial backup aborts before any '.tmp' file is written.
                        if (entry.type != BackupEntry.EntryType.ftDatabase)
                            continue;

                        File src = new File(entry.path);
                        File dst = new File(folder, src.getName());
                        if (!dst.exists()) {
                            throw new Exception(activity.getString(BACKUP_MISSING_FILES) + " " + dst.getName());
                        }
                    }

                    // Skopiuj pliki i katalogi do plików tymczasowych i przygotuj do nadpisania.
                    for (BackupEntry entry : entries) {
                        if (entry.type == BackupEntry.EntryType.ftDatabase ||
                            entry.type == BackupEntry.EntryType.ftConfig) {
                            File src = new File(entry.path);
                            final String message = String.format("%s \n[%s]", activity.getString(BACKUP_REPLACING), src.getName());
                            progress.setStageDescription(message);
                            AppContext.getLogger().log(Level.INFO, message);
                            File srcFile = new File(folder, src.getName());
                            // The tmp file keeps the entry's full relative path, e.g.
                            // "data/app.db" becomes storageDir/data/app.tmp, matching the name
                            // setBackupEntries looks for.
                            File dstFile = new File(storageDir, toTmpName(entry.path));
                            dstFile.getParentFile().mkdirs();

                            StringUtils.copyFile(srcFile, dstFile);
                        }

                        // Folders are looked up in the backup under their full relative path, as
                        // BackupTask wrote them, and copied whole to their '.tmp' folder name.
                        if (entry.type == BackupEntry.EntryType.ftFolder) {
                            final String message = String.format("%s \n[%s]", activity.getString(BACKUP_REPLACING), entry.path);
                            progress.setStageDescription(message);
                            AppContext.getLogger().log(Level.INFO, message);
                            File srcFolder = new File(folder, entry.path);
                            File dstFolder = new File(storageDir, toTmpName(entry.path));
                            StringUtils.copyDirectory(srcFolder, dstFolder);
                        }
                    }

                    progress.setStageDescription(activity.getString(BACKUP_RESTORED));

                    // Silent restores and confirmed restores show different messages.
                    alertService.showInfo(activity, silent ? BACKUP_MESSAGE_DATABASE : BACKUP_MESSAGE_SETTINGS);

                    // The callback is optional here, unlike in BackupTask; on failure it is not
                    // called at all.
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            } catch (Throwable e) {
                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas odtwarzania danych", e);
                AppContext.getAlertService().showExceptionRes(activity, BACKUP_RESTORE_FROM_FILE_ERR, e);
            } finally {
                // Released in finally, so the dialog closes whether the restore completed, was
                // declined or failed.
                progress.release();
            }
        }
    }

    /**
     * Metoda do uruchomienia procesu kopiowania danych na serwer i uruchomienia odpowiednich okien dialogowych
     */
    @Override
    public void backupToServer(Activity activity, BackupCallback backupListener, ResultCallback callback, boolean isDatabaseEnabled) {
        // Starts the server backup on a new thread; the user is asked to confirm there before
        // anything is sent.
        BackupManager2.activity = activity;

        DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        ProgressListener progress = new ProgressDialogReporter(dialog, activity);
        Thread thread = new Thread(new ConfirmBackupTask(activity, progress, backupListener, callback, isDatabaseEnabled));
        thread.start();
    }

    /**
     * Asks for confirmation, then runs runBackup with the log archive always included; the
     * activity is notified through OnCancelListener after either answer and after an error.
     */
    private class ConfirmBackupTask implements Runnable {
        private final Activity activity;
        private final ProgressListener progress;
        private final BackupCallback listener;
        private final ResultCallback callback;
        private final boolean isDatabaseEnabled;

        private ConfirmBackupTask(Activity activity, ProgressListener progress, BackupCallback backupListener, ResultCallback resultCallback, boolean isDatabaseEnabled) {
            this.activity = activity;
            this.progress = progress;
            this.listener = backupListener;
            this.callback = resultCallback;
            this.isDatabaseEnabled = isDatabaseEnabled;
        }

        @Override
        public void run() {

            try {
                // askQuestion blocks this worker thread until the user answers; only YES starts
                // the backup.
                if (alertService.askQuestion(activity, BACKUP_MESSAGE_QUESTION, BACKUP_SERVER_CONFIRM, false) == YES) {
                    if (listener != null) {
                        listener.onStart(progress);
                    }

                    progress.setStageDescription(activity.getString(BACKUP_ARCHIVE));

                    // runBackup shows its own error dialogs and returns normally, so execution
                    // continues to the success callback after it returns.
                    runBackup(progress, true, isDatabaseEnabled);

                    if (callback != null) {
                        progress.setStageDescription(activity.getString(BACKUP_APPLICATION_END));
                        callback.onSuccess(null);
                    }
                } else {
                    alertService.showInfo(activity, BACKUP_TO_SERVER_CANCELLED);
                    if (callback != null) {
                        callback.onFailure(null);
                    }

                }

                // Activities that implement OnCancelListener get onCancel(null) once the flow
                // ends, as a completion signal whichever branch was taken.
                if (activity instanceof DialogInterface.OnCancelListener) {
                    ((DialogInterface.OnCancelListener) activity).onCancel(null);
                }
            } catch (Throwable e) {
                if (activity instanceof DialogInterface.OnCancelListener) {
                    ((DialogInterface.OnCancelListener) activity).onCancel(null);
                }
                AppContext.getAlertService().showExceptionRes(activity, BACKUP_TO_SERVER_ERR, e);
                if (callback != null) {
                    callback.onFailure(null);
                }
            }
            // Release errors are swallowed so they cannot mask what the user has already been
            // shown.
            try {
                progress.release();
            } catch (Throwable e) { }
        }
    }

    /**
     * Metoda do uruchomienia procesu przywractania danych z serwera i uruchomienia odpowiednich okien dialogowych
     */
    @Override
    public void restoreFromServer(Activity activity, String rootDir, String clientDir,
                                  boolean dialogsVisible, ResultCallback resultCallback) {
        // Starts the server restore on a new thread; the dialogsVisible flag is not read here.
        BackupManager2.activity = activity;

        DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        ProgressListener progress = new ProgressDialogReporter(dialog, activity);

        Thread thread = new Thread(new RestoreChoiceTask(activity, progress, rootDir, clientDir, resultCallback));
        thread.start();
    }

    /**
     * Chooses which remote folder to restore from and calls restoreArchive; the callback receives
     * onSuccess only when restoreArchive returned true and is never told of failure or
     * cancellation.
     */
    private class RestoreChoiceTask implements Runnable {
        private final Activity activity;
        private final ProgressListener progress;
        private final String rootDir;
        private final String clientDir;
        private final ResultCallback callback;

        private RestoreChoiceTask(Activity activity, ProgressListener progress, String rootDir, String clientDir, ResultCallback resultCallback) {
            this.activity = activity;
            this.progress = progress;
            this.rootDir = rootDir;
            this.clientDir = clientDir;
            this.callback = resultCallback;
        }

        @Override
        public void run() {
            boolean result = false;

            try {
                String[] files;

                if (rootDir != null) {
                    // With rootDir given, no questions are asked: the first level is licenseKey
                    // for a custom license or clientDir otherwise, and the caller's rootDir is
                    // entered as the innermost folder below userName.
                    result = restoreArchive(progress, hasCustomLicense() ? licenseKey : clientDir, rootDir);
                } else {
                    // Two confirmations in a row; declining either one shows the cancel message
                    // and skips the restore.
                    if (alertService.askYesNoCancel(activity, activity.getString(BACKUP_MESSAGE_WARNING), activity.getString(RESTORE_DIR_QUESTION_SERVER), false) == YES) {
                        if (alertService.askYesNoCancel(activity, activity.getString(BACKUP_MESSAGE_WARNING), activity.getString(BACKUP_RESTORE_IN_PROCESS_SERVER), false) == YES) {
                            // Index 0 is the device's own folder, index 1 lets the user pick
                            // another folder listed from the server, and any other index,
                            // including the cancel value 9999, falls to the default branch.
                            int selected = showChoiceDialog(activity, activity.getString(DIR_QUESTION), new String[]{activity.getString(MAIN_LOWER), activity.getString(FOREIGN)}, false);
                            switch (selected) {
                                case 0:
                                    // Mirrors the layout runBackup writes:
                                    // licenseKey/userName/alternatePath for a custom license,
                                    // otherwise userName/alternatePath with no root level.
                                    result = restoreArchive(progress, hasCustomLicense() ? licenseKey : null, getAlternatePath());
                                    break;
                                case 1:
                                    // Lists folders under licenseKey/userName; null means
                                    // listRemoteFiles has already shown an error, so nothing more
                                    // is shown.
                                    files = listRemoteFiles(progress, licenseKey);
                                    if (files != null) {
                                        if (files.length > 0) {
                                            // Items are shown upper-cased, but the returned index
                                            // points into the unchanged files array, so the
                                            // original case is used when entering the folder.
                                            selected = showChoiceDialog(activity, activity.getString(CUSTOM_LIST_SERVER), files, true);
                                            // -1 means no selection was reported and 9999 means
                                            // Cancel was pressed; any other value is a valid index
                                            // into files.
                                            if (selected != -1 && selected != 9999)  // nie anulowano wyboru
                                                result = restoreArchive(progress, licenseKey, files[selected]);
                                            else {
                                                alertService.showInfo(activity, BACKUP_CANCEL);
                                            }
                                        } else {
                                            alertService.showInfo(activity, BACKUP_LIST_EMPTY);
                                        }
                                    }
                                    break;
                                default:
                                    alertService.showInfo(activity, BACKUP_CANCEL);
                                    break;
                            }
                        } else {
                            alertService.showInfo(activity, BACKUP_CANCEL);
                        }
                    } else {
                        alertService.showInfo(activity, BACKUP_CANCEL);
                    }
                    // Only the interactive branch notifies the activity; the rootDir branch
                    // returns without calling onCancel.
                    if (activity instanceof DialogInterface.OnCancelListener) {
                        ((DialogInterface.OnCancelListener) activity).onCancel(null);
                    }
                }
            } catch (Throwable e) {
                AppContext.getAlertService().showExceptionRes(activity, BACKUP_RESTORE_SERVER_ERR, e);
            }
            try {
                progress.release();
                // The callback is called after the dialog is released and only on success.
                if (callback != null && result) {
                    callback.onSuccess(null);
                }
            } catch (Throwable e) { }
        }
    }

    /**
     * Metoda do tworzenia katalogu docelowego dla kopii plików archiwalnych
     *
     * @param destinationDir katalog, w którym tworzony jest katalog kopii bezpieczeństwa
     */
    private File createBackupDir(File destinationDir) {
        // The timestamp has one-second resolution, so two backups started within the same second
        // write into the same folder.
        return new File(destinationDir, "Backup/bkp_" + DateUtils.now().format("yyyy-MM-dd_HHmmss"));
    }

    /**
     * Metoda do sprawdzenia, czy <code>name</code> istnieje w zbiorze <code>names</code>
     *
     * @param name  nazwa poszukiwanego elementu
     * @param names zbiór przeszukiwanych elementów
     */
    private boolean containsName(String name, String[] names) {
        // Exact, case-sensitive comparison; names must not be null, and an empty array returns
        // false.
        for (String item : names) {
            if (item.equals(name))
                return true;
        }
        return false;
    }

    private String toTmpName(String path) {
        // Strips only the last extension, e.g. "app.db" becomes "app.tmp", "archive.tar.gz"
        // becomes "archive.tar.tmp", and a name with no dot such as "images" becomes "images.tmp".
        String prefix = path.replaceFirst("[.][^.]+$", "");
        return prefix + ".tmp";
    }

    private boolean hasCustomLicense() {
        // A custom license needs at least three characters and must not be "DEMO"; e.g. null or
        // "AB" give false, "ABC" gives true.
        return licenseKey != null && licenseKey.length() >= 3 && !licenseKey.equals("DEMO");
    }

    private String decodeString(String text) {
        try {
            // Decryption failure is turned into an empty string instead of an exception, so field
            // initialisers cannot throw.
            return DesFacade.decryptString(text, "<DECRYPTION_KEY>");
        } catch (CryptException e) {
            return "";
        }
    }

    /**
     * Returns a new array of the entries that are not ftDatabase, in their original order; the
     * input array is not changed.
     */
    private BackupEntry[] filterOutDatabases(BackupEntry[] selected) {
        List<BackupEntry> items = new ArrayList<>();
        for (BackupEntry entry : selected) {
            if (entry.type != BackupEntry.EntryType.ftDatabase)
                items.add(entry);
        }
        return items.toArray(new BackupEntry[0]);
    }

    private void dumpSystemLog() {
        try {
            // The previous dump is deleted first so the file holds only the current log buffer.
            File systemLog = new File(storageDir, "files/log/logcat.log");
            systemLog.delete();

            // logcat -d dumps the current buffer and exits instead of streaming, -v threadtime
            // adds timestamps and thread ids, and -f writes to the given file.
            String command = "logcat -d -vthreadtime -f" + systemLog.getAbsolutePath();
            // waitFor blocks until logcat exits, so the file is complete before the log zip is
            // built; failures are only logged.
            Runtime.getRuntime().exec(command).waitFor();
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, "Błąd archiwizacji logu systemowego logcat.log", e);
        }
    }

    private RemoteFileClient openArchive(ProgressListener progress) throws Exception {
        RemoteFileClient archive;
        // The device type reported by the license decides the transport: some types are rejected
        // with an exception, a group of three uses SFTP on port 22, and all others use FTPS with
        // the decoded fields.
        switch (AppContext.getInstance().getLicense().getDeviceType()) {
            case K17_Next:
            case K17_NextOnline:
            case K19_One:
            case K31_OnePro:
            case K30_NextPro:
                throw new Exception("Błąd programisty: kasy Novitusa powinny korzystać z klasy TAppBackupQualaTra");
            case Sunmi:
            case SunmiPortrait:
            case K2Pay:
                // SFTP receives the decoded host, name, alias and key values plus the fixed "arch"
                // argument and port 22.
                archive = RemoteFileClient.connectSftp(serverHost, serverName, serverAlias, "arch", 22, keyId, keyId2, progress);
                break;
            default:
                // FTPS receives the decoded key parts and server values with the same numbers as
                // the flagA, primaryPort, flags and secondaryPort fields.
                archive = RemoteFileClient.connectFtps(keyPartA, keyPartB, 1, tokenPrefix, 989, 0, hashKey, 991, keyPartC, keyPartD, progress);
                break;
        }
        return archive;
    }

    private String getAlternatePath() {
        // On devices where isNextFamily is true a non-empty alternateKey wins; otherwise,
        // including when alternateKey is null or empty, the deviceId read in configureCredentials
        // is used.
        if (AppContext.getInstance().getLicense().isNextFamily()) {
            if (alternateKey != null && !alternateKey.isEmpty())
                return BackupManager2.alternateKey;
        }
        return deviceId;
    }

    /**
     * Walks into licenseKey, then userName, then the alternate path, creating each missing level,
     * and leaves the client inside the deepest folder so later listNames, rename and upload calls
     * act there.
     */
    private String buildDatabasePath(RemoteFileClient archive) throws RemoteException2 {
        try {
            archive.changeDirectory(licenseKey);
        } catch (RemoteException2 e) {
            // A failed change of directory is taken to mean the folder is missing; if creating it
            // also fails, the RemoteException2 reaches the caller.
            archive.createDirectory(licenseKey);
            archive.changeDirectory(licenseKey);
        }

        // The same enter-or-create pattern repeats for each level, so the order licenseKey,
        // userName, path is also the nesting order on the server.
        try {
            archive.changeDirectory(userName);
        } catch (RemoteException2 e) {
            archive.createDirectory(userName);
            archive.changeDirectory(userName);
        }

        final String path = getAlternatePath();
        try {
            archive.changeDirectory(path);
        } catch (RemoteException2 e) {
            archive.createDirectory(path);
            archive.changeDirectory(path);
        }

        // The three levels joined by "/" are only shown to the user in the success message; the
        // client is already inside that folder.
        return StringUtils.join("/", licenseKey, userName, path);
    }

    /**
     * Same enter-or-create walk as buildDatabasePath without the licenseKey level, used when
     * hasCustomLicense is false.
     */
    private String buildFilePath(RemoteFileClient archive) throws RemoteException2 {
        try {
            archive.changeDirectory(userName);
        } catch (RemoteException2 e) {
            archive.createDirectory(userName);
            archive.changeDirectory(userName);
        }

        final String path = getAlternatePath();
        try {
            archive.changeDirectory(path);
        } catch (RemoteException2 e) {
            archive.createDirectory(path);
            archive.changeDirectory(path);
        }

        return StringUtils.join("/", userName, path);
    }

    /**
     * Builds and shows a single-choice dialog on the UI thread and exposes the choice through
     * selection, which showChoiceDialog polls from the worker thread.
     */
    private class ChoiceDialog implements Runnable {

        private final Activity activity;
        private final String title;
        private final String items[];
        /**
         * -1 means no answer yet, an item tap stores its index from 0 upward, and Cancel stores
         * 9999; volatile makes the UI thread's write visible to the polling thread.
         */
        private volatile int selection = -1;

        @SuppressLint("DefaultLocale")
        public ChoiceDialog(Activity activity, String title, String[] resourceItems, boolean upper) {
            this.activity = activity;
            this.title = title;
            // When upper is true a new upper-cased copy is displayed, so the caller's array keeps
            // the original names for later use.
            if (upper) {
                this.items = new String[resourceItems.length];
                for (int i = 0; i < resourceItems.length; i++)
                    items[i] = resourceItems[i].toUpperCase();
            } else {
                this.items = resourceItems;
            }
        }

        private synchronized int getSelection() {
            return selection;
        }

        @Override
        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(AppContext.getInstance().getLicense().isNextFamily() ? DrawableIds.iconNextFamily : DrawableIds.iconDefault);
                builder.setTitle(title);
                builder.setCancelable(false);
                // No item is preselected and the dialog cannot be dismissed by back or outside
                // touch, so the selection changes only through an item tap or the Cancel button.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selection = which;
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(activity.getString(BUTTON_CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selection = 9999;
                        dialog.dismiss();
                    }
                });
                builder.show();
            } catch (Throwable ignored) {
                selection = -1;
            }
        }
    }

    /**
     * Blocks the calling thread until the user chooses, so it must be called from a worker thread;
     * on the UI thread the dialog's clicks could never be delivered while this loop runs.
     */
    private int showChoiceDialog(final Activity activity, final String title, String[] items, boolean upper) {
        ChoiceDialog dialog = new ChoiceDialog(activity, title, items, upper);
        activity.runOnUiThread(dialog);
        // Oczekiwanie na wybór użytkownika w wątku UI
        while (dialog.getSelection() == -1) {
            // Polls every 100 ms; the loop ends once the dialog has stored an item index or 9999.
            StringUtils.sleep(100);
        }
        return dialog.getSelection();
    }
}
