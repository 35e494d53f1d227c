/*
 * Backs up a fixed list of file entries either to a remote FTPS store, through the inherited
 * client and connect, or to a timestamped local folder, and restores them as local ".tmp" siblings
 * that setBackupEntries swaps over the real files on its next call. Each public backup or restore
 * method shows a non-cancelable spinner and runs the work on a new thread, which talks to the user
 * through AlertService and a choice dialog posted to the UI thread. Remote uploads keep the
 * previous remote files as ".tmp" copies until every upload has run, so an interrupted run can be
 * rolled back by the next one. setBackupEntries and configureCredentials must run first, since the
 * backups and restores read fileEntries, baseDir, accountName and the folder names they set.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import json.JsonNode;
import xml.LicenseXmlHandler;
import app.progress.ProgressListener;
import app.report.ReportException;
import app.resources.DrawableIds;
import pl.com.galnolix.android.andropos.R;
import app.serial.SerialRegistration;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsStore;
import app.util.AndroidUtils;
import app.util.ResultCallback;
import app.xml.XmlHandlerFactory;
import datetime.CalendarDate;
import datetime.DateUtils;
import device2.PrinterServiceBinder;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import k17.ipc.K17Service;
import ui.progress.ProgressDialogReporter;
import pl.com.galnolix.android.application.AlertService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Backup and restore of the entries set by setBackupEntries, to a remote store reached through the
 * inherited client, or to a local folder. All fields except activity, the times and reloaded are
 * static, so every instance shares the last configured files, account, license key and logger.
 */
public class BackupManager3 extends BackupManager implements BackupController{

    /**
     * Wrapped with a "BKP" prefix by initLogger; the constructor calls initLogger, so it is set
     * once any instance exists.
     */
    private static AppLogger logger;
    /**
     * Overwritten by the constructor and by setDialogs; worker threads show every instance-level
     * message through it.
     */
    private static AlertService dialogs;
    /**
     * Set by configureCredentials; it is the folder level under the license key (or the root when
     * unlicensed) and the prefix of every backup.log line.
     */
    private static String accountName;
    /**
     * Root for relative entry paths in resolveFile and for the local log zip, logcat file and
     * temporary backup.log.
     */
    private static String baseDir;
    /**
     * Rebuilt by setBackupEntries as baseDir + "/files/archiveLog.zip"; archiveLogs writes it and
     * both backup paths delete it after use.
     */
    private static String archivePath;
    /**
     * Device id read in configureCredentials; the remote backup folder name whenever
     * getBackupFolderName does not pick customName.
     */
    private static String defaultName;
    /**
     * isLicensed decides from this value whether the remote tree starts with a license-key folder.
     */
    private static String licenseKey;
    private static String customName;
    /**
     * Set only by setBackupEntries; each backup and restore loop walks it and filters by entry
     * type.
     */
    private static BackupEntry[] fileEntries;
    /**
     * The last Activity passed to configureCredentials or a public backup or restore method;
     * worker threads read strings and show dialogs through it, so overlapping operations share
     * whichever was set last.
     */
    private Activity activity;
    /**
     * Milliseconds held as double so (endTime - startTime) / 1000 logs fractional seconds, e.g.
     * 2500 ms gives 2.5.
     */
    private double startTime;
    private double endTime;
    /**
     * Becomes true in setBackupEntries once a ".tmp" copy has been moved over its file, and is
     * never set back to false.
     */
    private boolean reloaded = false;

    /**
     * Stores the dialog service in the static field, so instances created earlier use it too.
     */
    public BackupManager3(AppLogger applogger, AlertService odlialogs)
    {
        initLogger(applogger);
        dialogs = odlialogs;
    }

    @Override
    public void setDialogs(AlertService dialogs) {
        this.dialogs=dialogs;
    }

    /**
     * Zips each ftLog entry whose file exists into archivePath, each under its bare file name,
     * copying in 2048-byte chunks. num counts entries added; on any exception the error is logged
     * and shown only when num is nonzero, so a failure before the first entry, such as the zip not
     * being creatable, passes without a message. Two log entries with the same file name make
     * putNextEntry throw, which ends the archive through the catch.
     */
    private void archiveLogs(ProgressListener progress) {
        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpocz\u0119cie archiwizacji danych logu");
        int num = 0;
        try
        {
            FileOutputStream dest = new FileOutputStream(archivePath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[2048];
            for (BackupEntry be: fileEntries) {
                if(be.type == BackupEntry.EntryType.ftLog) {
                	File f =  resolveFile(be.path);
                    // Log files that do not exist are skipped without a message.
                    if (f.exists()) {
                    	progress.setStageDescription(activity.getString(R.string.archivingFile)+"\n[" +f.getName()+"]");
                        FileInputStream fi = new FileInputStream(f.getAbsolutePath());
                        BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                        ZipEntry entry = new ZipEntry(f.getName());
                        zos.putNextEntry(entry);
                        num++;
                        int count;
                        while ((count = origin.read(data, 0, 2048)) != -1) {
                            zos.write(data, 0, count);
                        }
                        origin.close();
                    }
                }
            }
            // Closing writes the zip's central directory; the archive cannot be read without it.
            zos.close();
            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania archiwizacji danych logu: " + ((endTime - startTime) / 1000) + " sekund");
        }
        catch (Exception ex)
        {   if(num!=0) {
        	    logger.log(Level.SEVERE, ex.getMessage());
                dialogs.showExceptionRes(activity, R.string.logArchiveError, ex); }
        }
    }

    /**
     * Uploads each entry that is neither ftLog nor ftFolder into the remote backup folder, plus
     * the log zip when showWaitDialog is set. Returns true once the uploads and tmp cleanup have
     * run, even if some uploads failed; returns false when there is no network or an exception is
     * thrown before that point. Failed uploads are listed in backup.log and, when displayResults
     * is set, in the result dialog; displayResults also gates every error dialog here.
     */
    private boolean performBackup(ProgressListener progress, boolean showWaitDialog, boolean displayResults)
    {
    	if(AndroidUtils.hasNetwork()==false) {
    		if(displayResults) {
    		 dialogs.showError(activity, R.string.backupNoConnection);
    		}
    		return false;
    	}
        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpocz\u0119cie archiwizacji danych");
        boolean lResult = false;
        try {
            // Port state is written to preferences before any local file is read for upload.
            saveComPortSettings(activity);
            // Any failure to connect goes to the catch blocks below and leaves the result false.
            connect(progress, activity);
            progress.setStageDescription(activity.getString(R.string.preparingBackup));
            // Licensed: licenseKey/accountName/folder; otherwise accountName/folder. Missing
            // folders are created on the way.
            if (isLicensed()) {
                changeToLicensedBackupDir(client);
            } else {
                changeToBackupDir(client);
            }

            String strings[];

            logBackupMessage("Pr\u00f3ba wykonania archiwizacji danych");

            // Listed once, before any rename, so it shows what the previous run left behind.
            final String[] list1 = toFileNames(client.listFiles());

            // tmp copies left by an unfinished backup are moved back first
            for (BackupEntry be: fileEntries)
            {
                if ((be.type != BackupEntry.EntryType.ftLog) && (be.type != BackupEntry.EntryType.ftFolder)) {
                    File f = resolveFile(be.path);
                    // A ".tmp" name survives only when an earlier run stopped between renaming and
                    // cleanup, so it is taken as the last complete copy: e.g. for entry "data.db",
                    // if "data.tmp" is listed, any "data.db" is deleted and "data.tmp" is renamed
                    // back to "data.db".
                    if (containsName(tmpFileName((f.getName())), list1)) {
                        if (containsName(f.getName(), list1)) {
                            client.deleteFile(f.getName());
                        }
                        client.rename(tmpFileName((f.getName())), f.getName());
                        logger.log(Level.INFO, "Przywr\u00f3cenie danych z pliku tmp: " + f.getName());
                    }
                }
            }

            // the current remote files are kept as tmp copies while uploading
            for (BackupEntry be: fileEntries)
            {
                if ((be.type != BackupEntry.EntryType.ftLog) && (be.type != BackupEntry.EntryType.ftFolder)) {
                    File f = resolveFile(be.path);
                    try
                    {
                        // The rename result is not checked and exceptions are ignored, so an entry
                        // with no remote copy yet, as on a first backup, does not stop the run.
                        client.rename(f.getName(), tmpFileName((f.getName())));
                        logger.log(Level.INFO, "Utworzenie pliku tmp: " + tmpFileName((f.getName())));
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            // Each element is {path, code from client.getReplyCode(), reason from client.getReplyString()}, read right
            // after the failed upload.
            final List<String[]> failedFiles = new LinkedList<>();

            for (BackupEntry be: fileEntries) {
                if ((be.type != BackupEntry.EntryType.ftLog) && (be.type != BackupEntry.EntryType.ftFolder)) {
                    File file = resolveFile(be.path);
                    // Entries whose local file does not exist are neither uploaded nor listed as
                    // failed.
                    if(file.exists()){
                    	progress.setStageDescription(this.activity.getString(R.string.archivingFile)+"\n[" +be.path+"]");
                        logger.log(Level.INFO, "Archwizacja pliku: " + be.path);
                        // try-with-resources closes the local stream even if storeFile throws; on
                        // a false return the reply code and text are read at once, before the next
                        // command replaces them.
                        try (FileInputStream fis = new FileInputStream(file)) {
                            if (!client.storeFile(be.getPath(), fis)) {
                                strings = new String[] {be.path, Integer.toString(client.getReplyCode()), client.getReplyString()};
                                failedFiles.add(strings);
                            } else {
                                strings = null;
                            }
                        }
                        // strings is reassigned for every attempted upload, so here it is null
                        // exactly when storeFile succeeded.
                        if (strings != null) {
                            logBackupMessage(String.format("Nie uda\u0142o si\u0119 archiwizowa\u0107 pliku: %s, Kod: %s, Przyczyna: %s", strings[0], strings[1], strings[2]));
                            logger.log(Level.INFO, String.format("Nie uda\u0142o si\u0119 archiwizowa\u0107 pliku: %s, Kod: %s, Przyczyna: %s", strings[0], strings[1], strings[2]));
                        } else {
                        	logBackupMessage("Zarchiwizowano plik: "+ be.path);
                            logger.log(Level.INFO, "Zarchiwizowano plik: "+ be.path);
                        }
                    }
                }
            }

            // When set, logcat is dumped first so archiveLogs includes it; the zip is stored under
            // its bare name in the backup folder and the local zip is deleted whether or not the
            // upload succeeded.
            if (showWaitDialog) {
                dumpLogcat();
                archiveLogs(progress);
                File zip = new File(archivePath);
                if(zip.exists()){
                	progress.setStageDescription(this.activity.getString(R.string.archivingFile)+"\n[" +zip.getName()+"]");
                    logger.log(Level.INFO, "Archwizacja pliku: " + zip.getName());
                    try (FileInputStream fis = new FileInputStream(zip)) {
                        if (!client.storeFile(zip.getName(), fis)) {
                            strings = new String[] {zip.getName(), Integer.toString(client.getReplyCode()), client.getReplyString()};
                            failedFiles.add(strings);
                        } else {
                            strings = null;
                        }
                    }
                    if (strings != null) {
                        logBackupMessage(String.format("Nie uda\u0142o si\u0119 archiwizowa\u0107 pliku: %s, Kod: %s, Przyczyna: %s", strings[0], strings[1], strings[2]));
                        logger.log(Level.INFO, String.format("Nie uda\u0142o si\u0119 archiwizowa\u0107 pliku: %s, Kod: %s, Przyczyna: %s", strings[0], strings[1], strings[2]));
                    } else {
                    	logBackupMessage("Zarchiwizowano plik: "+ zip.getName());
                        logger.log(Level.INFO, "Zarchiwizowano plik: "+ zip.getName());
                    }
                }
                zip.delete();
            }

            // the tmp copies are removed after the upload
            final List<String[]> removeTmpFiles = new LinkedList<String[]>();

            progress.setStageDescription(this.activity.getString(R.string.removingTempFiles));

            // Listed again after the uploads; only ".tmp" names still present are deleted, and
            // delete failures are kept apart from upload failures.
            final String[] list = client.listNames();

            for (BackupEntry be: fileEntries) {
                if ((be.type != BackupEntry.EntryType.ftLog) && (be.type != BackupEntry.EntryType.ftFolder)) {
                    File f = resolveFile(be.path);
                    if(containsName(tmpFileName((f.getName())), list))
                    {
                        if (!client.deleteFile(tmpFileName((f.getName())))) {
                            String[] array = { f.getName(), Integer.toString(client.getReplyCode()), client.getReplyString()};
                            removeTmpFiles.add(array);
                            logger.log(Level.WARNING, "Niepowodzenie usuni\u0119cia pliku tmp: " + tmpFileName((f.getName())));
                        } else
                        {
                            logger.log(Level.INFO, "Usuni\u0119cie pliku tmp: " + tmpFileName((f.getName())));
                        }
                    }
                }
            }

            // Each failure adds three lines: a 1-based number with the name, then the tab-indented
            // reply code and reply text, e.g. "1). files/a.db". The (Object[]) cast spreads the
            // one-element array as the format arguments.
            StringBuilder strBody1 = new StringBuilder("");
            if (!failedFiles.isEmpty())
            {
                strBody1.append("\n\n");
                for (int i = 0; i < failedFiles.size(); i++)
                {
                    String[] array = failedFiles.get(i);
                    strBody1.append(String.format("%d). %s\n", (i + 1), array[0]));
                    strBody1.append(String.format("\tKod: %s\n", (Object[]) new String[] {array[1]}));
                    strBody1.append(String.format("\tPrzyczyna: %s\n", (Object[]) new String[] {array[2]}));
                }
            }

            StringBuilder strBody2 = new StringBuilder("");
            if (!removeTmpFiles.isEmpty()) {
                strBody2.append("\nB\u0142\u0105d podczas usuwania plik\u00f3w tymczasowych:\n\n");
                for (int i = 0; i < removeTmpFiles.size(); i++) {
                    String[] array = removeTmpFiles.get(i);
                    strBody2.append(String.format("%d). %s\n", (i + 1), array[0]));
                    strBody2.append(String.format("\tKod: %s\n", (Object[]) new String[] { array[1]}));
                    strBody2.append(String.format("\tPrzyczyna: %s\n", (Object[]) new String[] { array[2]}));
                }
            }

            // Set before disconnect and the summary dialog, so anything that fails after this
            // point no longer changes the return value.
            lResult = true;
            if (failedFiles.isEmpty() && removeTmpFiles.isEmpty()) {
                logBackupMessage("Archiwizacja danych zako\u0144czona poprawnie");
            } else {
                logBackupMessage("Archiwizacja nast\u0119puj\u0105cych plik\u00f3w nie powiod\u0142a si\u0119: " + strBody1 + strBody2);
            }
            // disconnect is called here and again in finally. The second call does nothing once
            // client.isConnected() reports no connection.
            disconnect(displayResults);
            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania archiwizacji danych: " + ((endTime - startTime) / 1000) + " sekund");
            if (displayResults) {
                // Names the remote folder in the message, e.g. "KEY1/shop/DEV01" when licensed.
                String strSuccess = this.activity.getString(R.string.backupCompleted, getBackupPath());
                String strBody = !failedFiles.isEmpty() || !removeTmpFiles.isEmpty()
                        ? this.activity.getString(R.string.backupFailed) + strBody1 + strBody2 : strSuccess;
                dialogs.showInfoDialog(this.activity, this.activity.getString(R.string.archiveTitle), strBody);
            }
        } catch (Exception ex) {
            logger.logWithCause(Level.SEVERE,ex.getMessage(), ex);
            if(displayResults){
            dialogs.showExceptionRes(activity, R.string.backupException, ex);
            }
        } catch (Throwable th) {
            logger.logWithCause(Level.SEVERE, th.getMessage(), th);
            if(displayResults){
            dialogs.showExceptionRes(activity, R.string.backupError, th);
            }
        } finally {
            // Runs on every path, including errors, so rad log folders are cleared after each
            // remote backup attempt that got past the network check.
            disconnect(displayResults);
            clearRadLogDirs();
        }
        return lResult;
    }

    /**
     * Each changeWorkingDirectory tries to enter a folder. When it fails, makeDirectory creates the
     * folder and changeWorkingDirectory enters it. The return of the second changeWorkingDirectory
     * is not checked, so a failed create only shows up in later calls.
     */
    private void changeToLicensedBackupDir(final FTPSClient pathCandidate) throws IOException {
        if(!pathCandidate.changeWorkingDirectory(licenseKey)) {
            pathCandidate.makeDirectory(licenseKey);
            pathCandidate.changeWorkingDirectory(licenseKey);
        }

        if(!pathCandidate.changeWorkingDirectory(accountName)) {
            pathCandidate.makeDirectory(accountName);
            pathCandidate.changeWorkingDirectory(accountName);
        }

        // Read on each call, so a customName set later changes the folder on the next backup.
        final String folderName = getBackupFolderName();
        if (!pathCandidate.changeWorkingDirectory(folderName)) {
            pathCandidate.makeDirectory(folderName);
            pathCandidate.changeWorkingDirectory(folderName);
        }
    }

    /**
     * Same create-if-missing walk as the licensed variant without the license-key level; each step
     * is relative to the current working directory.
     */
    private void changeToBackupDir(final FTPSClient pathCandidate) throws IOException {
        if(!pathCandidate.changeWorkingDirectory(accountName)) {
            pathCandidate.makeDirectory(accountName);
            pathCandidate.changeWorkingDirectory(accountName);
        }

        final String folderName = getBackupFolderName();
        if (!pathCandidate.changeWorkingDirectory(folderName)) {
            pathCandidate.makeDirectory(folderName);
            pathCandidate.changeWorkingDirectory(folderName);
        }
    }

    /**
     * Absolute paths are used as given; others hang under baseDir, e.g. "files/db/a.db" with
     * baseDir "/data/x" gives "/data/x/files/db/a.db".
     */
    private File resolveFile(final String path) {
 		File e;
 		if (path.startsWith("/")) {
 			e = new File(path);
 		} else {
 			e = new File(baseDir, path);
 		}

 		return e;
 	}

    /**
     * Stores the entries and baseDir, derives archivePath, then finishes any restore: for each
     * entry whose ".tmp" sibling exists locally, the file is deleted, the ".tmp" renamed over it
     * and reloaded set. Restores write only ".tmp" files, so restored data takes effect here,
     * which is why this must run before the files are opened. Exceptions during the swap are
     * ignored and the loop continues.
     */
    @Override
    public void setBackupEntries(final String basedir, final BackupEntry[] fileentries) {
    	fileEntries = fileentries;
    	baseDir = basedir;
    	archivePath = baseDir + "/files/archiveLog.zip";

    	for (BackupEntry be: fileEntries) {
    		final File entryfile = resolveFile(be.path);
	        final File tmpFile = resolveFile(tmpFileName(be.path));

	        // a tmp copy left by a restore replaces the file
	        if(tmpFile.exists()){
	            try{
	                if(entryfile.exists()){
	                    entryfile.delete();
	                }
	                tmpFile.renameTo(entryfile);
	                logger.log(Level.WARNING, "Prze\u0142adowanie pliku: " + tmpFile.getPath() );
	            this.reloaded = true;
	            } catch (Exception ignored){

	            }
	        }
    	}
    }

    /**
     * Drops the last extension and appends ".tmp": "files/cfg/set.xml" gives "files/cfg/set.tmp",
     * and a name without a dot, e.g. "data", gives "data.tmp".
     */
    private String tmpFileName(final String fileName){
    	return fileName.replaceFirst("[.][^.]+$", "") + ".tmp";
    }

    @Override
    public boolean isReloaded() {
        return this.reloaded;
    }

    /**
     * Takes effect only on terminal devices and only when non-empty; see getBackupFolderName.
     */
    @Override
    public void setAlternateKey(String s)
    {
        customName = s;
    }

    /**
     * Must run before a remote backup or restore, since the account folder, the default device
     * folder and the license level all come from here.
     */
    @Override
    public void configureCredentials(Activity activity, String accoutName, String licenseKey) {
    	this.activity = activity;
        accountName = accoutName;
        defaultName = SerialRegistration.readDeviceId(activity);
        this.licenseKey = licenseKey;
    }

    /**
     * Changes isLicensed and thus the remote root used by later backups, restores and listings.
     */
    @Override
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    @Override
    public void initLogger(AppLogger applogger) {
        logger = Loggers.createPrefixed("BKP", applogger);
    }

    /**
     * Only when enableCloudBackup is true and the Basic/TestMode preference is true, the user is
     * asked and the answer stored as Auxiliary/SaveCloudConnection, then flushed; a failed write
     * is only logged. It runs on the worker threads.
     */
    private void applySaveCloudFlag(Activity backupActivity, boolean enableCloudBackup)
    {
        if (enableCloudBackup) {
            AppContext context = AppContext.getInstance();
            PrefsStore prefs = context.getPrefs();

            boolean testMode = prefs.readBooleanOr("Basic", "TestMode", false);
            if (testMode) {
                AlertService.DialogResult cloudres = AlertService.DialogResult.NO;
                cloudres = dialogs.askQuestion(backupActivity, R.string.saveCloudConnectionTitle, R.string.saveCloudConnectionQuestion, false);
                try {

                    // True only for a YES answer; NO or any other result stores false.
                    prefs.writeBoolean("Auxiliary", "SaveCloudConnection", cloudres == AlertService.DialogResult.YES ? true : false);
                    prefs.flush();
                } catch (Exception ex) {
                    logger.logWithCause(Level.SEVERE, "Nie powi\u00f3d\u0142 si\u0119 zapis parametru SaveCloudConnection", ex);
                }
            }

        }
    }

    /**
     * Shows a non-cancelable spinner and runs runBackupWithCallbacks on a new thread with its last
     * argument true, so the cloud-flag question, the log upload and all result dialogs are
     * enabled. The finally releases the progress reporter even when the backup throws.
     */
    @Override
    public void backupToServer(final Activity activity, final BackupCallback callback, final ResultCallback result, final boolean restore) {
        this.activity = activity;
        final DelayedProgressDialog pd = new DelayedProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progress = new ProgressDialogReporter(pd, activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runBackupWithCallbacks(activity, progress, callback, result, true);
                } finally
                {
                    progress.release();
                }
            }
        }).start();
    }

    /**
     * Terminals only: reads the status of ports 1, 2, 3 and 12 through a PrinterServiceBinder and
     * stores them under PortSettings as COM1, COM2, COM3 and PC2, plus PC2map from getItemInfo(12)
     * when a service is bound; restoreComPortSettings reads the same keys back. Errors are logged
     * and not rethrown, so the backup continues without them.
     */
    private void saveComPortSettings(Activity activity) {
        AppContext context = AppContext.getInstance();
        if (context.getDeviceInfo().isTerminal() == true ) {
            try {
                PrinterServiceBinder serviceBinder = new PrinterServiceBinder(activity);
                PrefsStore prefs =  context.getPrefs();
                prefs.writeString("PortSettings", "COM1", serviceBinder.readStatus(1));
                prefs.writeString("PortSettings", "COM2", serviceBinder.readStatus(2));
                prefs.writeString("PortSettings", "COM3", serviceBinder.readStatus(3));
                prefs.writeString("PortSettings", "PC2", serviceBinder.readStatus(12));
                K17Service service = serviceBinder.getService();
                if (service!=null)
                {
                	prefs.writeString("PortSettings","PC2map", String.valueOf(service.getItemInfo(12)) );
                }
                prefs.flush();
                serviceBinder.unbindService();

            } catch (Exception ex) {
                logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas archiwizacji parametr\u00f3w port\u00f3w COM", ex);
            }
        }

    }

    /**
     * Same spinner setup as backupToServer; BackupTask does the copying on a new thread and
     * releases nothing itself until its run ends.
     */
    @Override
    public void backupToFile(final File directory, final Activity backupActivity, final BackupCallback callback, final ResultCallback result) {

        this.activity = backupActivity;
    	DelayedProgressDialog pd = new DelayedProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progress = new ProgressDialogReporter(pd, activity);
        new Thread(new BackupTask(directory, backupActivity, progress, callback, result)).start();
    }

    /**
     * E.g. a terminal with customName "SHOP1" gives "SHOP1"; a non-terminal gives defaultName even
     * when customName is set, as does a terminal with customName null or empty.
     */
    private String getBackupFolderName()
    {
    	if(AppContext.getInstance().getDeviceInfo().isTerminal() && (customName != null) && !customName.isEmpty()) {
            return customName;
    	}else{
            return defaultName;
    	}
    }

    /**
     * Builds directory/Backup/bkp_ plus the current time as yyyy-MM-dd_HHmmss, so two backups
     * within the same second share a folder.
     */
    private File makeBackupDir(File directory){
        return new File(directory, "Backup/bkp_" + DateUtils.now().format("yyyy-MM-dd_HHmmss"));
    }

    /**
     * Downloads the first ftFileInfo entry by bare name from the current remote working directory
     * into memory and parses it with the license XML handler. Returns null when no such entry
     * exists or any step fails; failures are only logged, so restoreFromArchive then skips the
     * version check.
     */
    private JsonNode readVersionInfo(ProgressListener progress) {
    	JsonNode result = null;
    	try {
            for (BackupEntry be: fileEntries) {
                if(be.type == BackupEntry.EntryType.ftFileInfo) {
                    progress.setStageDescription(activity.getString(R.string.fetchingFile) + "\n[" + be.path + "]");
                    logger.log(Level.INFO, "\u015aci\u0105gni\u0119cie pliku z informacj\u0105 o wersji: " + be.path);
                    File f = resolveFile(be.path);
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    client.retrieveFile(f.getName(), os);
                    os.close();
                    ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());

                    final XmlHandlerFactory factory = new XmlHandlerFactory();
                    final LicenseXmlHandler licenseConfigHandler = factory.createHandler();
                    final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
                    // Set before parse so the downloaded XML is read without external entities.
                    disableExternalEntities(xmlReader);
                    xmlReader.setContentHandler(licenseConfigHandler);
                    xmlReader.setErrorHandler(licenseConfigHandler);
                    InputSource inputSource = new InputSource(is);
                    xmlReader.parse(inputSource);
                    result = licenseConfigHandler.getResult();
                    break;
                }
            }

    	} catch (Exception ex) {
            logger.log(Level.SEVERE, "B\u0142\u0105d importu pliku z informacj\u0105 o wersji");
    	}
    	return result;
    }

    /**
     * Local counterpart of readVersionInfo: reads the first ftFileInfo entry by bare name from
     * folder. Returns null on any failure, including a missing file, so the caller skips the
     * version check.
     */
    private JsonNode readVersionInfoFrom(File folder, BackupEntry[] files) {
    	JsonNode result = null;
    	try {
            for (BackupEntry be: fileEntries) {
                if(be.type == BackupEntry.EntryType.ftFileInfo) {
                    File f = new File(be.path);
                    f = new File(folder, f.getName());
                    if (!f.exists() )
                    {
                        throw new Exception("Brak pliku appinfo.xml");
                    }
                    FileInputStream is = new FileInputStream(f);
                    final XmlHandlerFactory factory = new XmlHandlerFactory();
                    final LicenseXmlHandler licenseConfigHandler = factory.createHandler();
                    final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
                    disableExternalEntities(xmlReader);
                    xmlReader.setContentHandler(licenseConfigHandler);
                    xmlReader.setErrorHandler(licenseConfigHandler);
                    InputSource inputSource = new InputSource(is);
                    xmlReader.parse(inputSource);
                    result = licenseConfigHandler.getResult();
                    is.close();
                    break;
                }
            }

    	} catch (Exception ex) {
            logger.log(Level.SEVERE, "B\u0142\u0105d odczytu pliku z informacj\u0105 o wersji");
    	}
    	return result;
    }

    /**
     * Turns off external general and parameter entities so parsed files cannot pull in other
     * resources; a parser that does not recognise the features keeps its defaults.
     */
    private void disableExternalEntities(XMLReader xmlReader) {
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // the parser does not support these features
        }
    }

    /**
     * Compares the installed versionCode with AppVersionCode in the backup info and throws only
     * when both are positive and the backup's is larger: backup 120 against app 115 throws, 115
     * against 120 passes. When either code is 0, as after a failed package lookup, no check is
     * made; the names only fill the exception.
     */
    private void checkVersionCompatibility(JsonNode versionInfo) throws VersionMismatchException {

    	String appNameName = "";
    	int appVersionCode = 0;

    	try{

    		PackageManager pm = AppContext.getContext().getPackageManager();
    		PackageInfo pInfo = pm.getPackageInfo(AppContext.getContext().getPackageName(), 0);
    		appNameName = pInfo.versionName;
    		appVersionCode = pInfo.versionCode;

    	} catch(android.content.pm.PackageManager.NameNotFoundException notFound){
    	}

    	String bkpAppVersionName = versionInfo.getValue("AppVersion");
    	int bkpAppVersionCode = StringUtils.parseIntOr(versionInfo.getValue("AppVersionCode"), 0);

    	// a backup made by a newer application version is rejected
    	if(bkpAppVersionCode > 0 && appVersionCode > 0){
            if(bkpAppVersionCode > appVersionCode){
            	throw new VersionMismatchException(bkpAppVersionCode, bkpAppVersionName, appVersionCode, appNameName);
            }
    	}
    }

    /**
     * Exact, case-sensitive match by linear scan.
     */
    private boolean containsName(String name, String[] list) {
    	for (String n : list) {
    	    if (n.equals(name)) {
    	        return true;
    	    }
    	}
    	return false;
    }

    /**
     * Built on a worker thread and run on the UI thread; the listeners write selected and
     * showChoiceDialog polls it. Tapping an item records its index and dismisses at once, with no
     * confirm button; Cancel records 9999.
     */
    private class ChoiceDialogTask implements Runnable{

    	// -1 until a choice is made, 9999 when cancelled
    	private volatile int selected = -1;
    	private final String[] items;
    	private final String title;
    	private final Activity activity;

    	@SuppressLint("DefaultLocale")
		public ChoiceDialogTask(Activity activity, String title, String[] items, boolean uppercase) {
    		this.activity = activity;
    		this.title = title;
    		// Uppercasing copies into a new array, so the caller's array keeps its text; indexes
    		// still match it, which RestoreTask relies on when it looks up all_created.
    		if(uppercase){
	    		this.items = new String[items.length];
	    		for(int i=0; i < items.length; i++){
	    			this.items[i] = items[i].toUpperCase();
	    		}
    		} else
    		{
    			this.items = items;
    		}
    	}

    	/**
    	 * Visibility comes from the volatile field; the listeners write it without taking this
    	 * lock.
    	 */
    	private synchronized int getSelectedIndex(){
    		return selected;
    	}

		@Override
		public void run() {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(getIconId());
				builder.setTitle(title);
				builder.setCancelable(false);
				// -1 as the checked item means nothing is preselected.
				builder.setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) {
				    		selected = which;
				    		dialog.dismiss();
				    	}
					}
				);
				builder.setNegativeButton(activity.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	selected = 9999;
		                dialog.dismiss();
		            }
		        });
				builder.show();
			} catch(Throwable ex){
				selected = -1;
			}
		}
	}

	/**
	 * Must be called off the UI thread: it posts the task and polls every 100 ms until selected
	 * leaves -1, so on the UI thread the loop would block the dialog from ever appearing. Returns
	 * the chosen index or 9999 on Cancel.
	 */
	private int showChoiceDialog(Activity activity, String title, String[] items, boolean uppercase) {
		ChoiceDialogTask task = new ChoiceDialogTask(activity, title, items, uppercase);
		activity.runOnUiThread(task);
		// waits for the choice made on the UI thread
		while(task.getSelectedIndex() == -1) StringUtils.sleep(100);
		return task.getSelectedIndex();
	}

    /**
     * Terminals only: deletes the whole parent folder of each ftRadLog entry, including any other
     * files in it. Entries whose getParent is null and parents that are not directories are
     * skipped.
     */
    private void clearRadLogDirs() {
        if (isTerminalDevice()) {
            String path;
            File f, dir;
            for (BackupEntry be: fileEntries) {
                if(be.type == BackupEntry.EntryType.ftRadLog){
                	f = resolveFile(be.path);
                	path = f.getParent();
                	if(path != null){
	                	dir = new File(path);
	                	if(dir.isDirectory()){
	                		StringUtils.deleteDirectory(dir);
	                	}
                	}
                }
            }
        }
    }

    /**
     * logout is called before disconnect; disconnect runs even if logout throws. Errors are shown only when showDialogs is
     * set, never rethrown.
     */
    private void disconnect(boolean showDialogs) {

        try {

        	// With no client or no connection nothing happens, which lets performBackup call this
        	// twice.
        	if(client != null && client.isConnected())
            {
            	logger.log(Level.INFO, "Roz\u0142\u0105czanie");
                 try {
                	 client.logout();
                 }  finally {
                	 client.disconnect();
                 }
            }
        }
        catch (Throwable th) {
            if(showDialogs) {
            	dialogs.showExceptionRes(activity, R.string.disconnectError, th);
            }
        }
    }

    /**
     * Deletes the previous logcat.log, then runs logcat -d, which dumps and exits, in threadtime
     * format into that file, and waits so archiveLogs reads a complete file. Errors are only
     * logged.
     */
    private void dumpLogcat()
    {
        try {
            File f = new File(baseDir, "files/log/logcat.log");
            f.delete();
            String str = "logcat -d -vthreadtime -f" + f.getAbsolutePath();
            Process process = Runtime.getRuntime().exec(str);
            process.waitFor();

        } catch (Exception ex) {
            logger.logWithCause(Level.SEVERE,"B\u0142\u0105d archiwizacji logu systemowego logcat.log",ex);
        }
    }

    /**
     * Same spinner setup as the backup methods; RestoreTask does the work and releases the
     * progress reporter.
     */
    @Override
    public void restoreFromServer(Activity activity, String deviceId, String clientId, boolean skipVersionCheck, ResultCallback result) {
        this.activity = activity;
    	DelayedProgressDialog pd = new DelayedProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progress = new ProgressDialogReporter(pd, activity);
		new Thread(new RestoreTask(activity, progress, deviceId, clientId, skipVersionCheck, result)).start();
    }

    /**
     * With a deviceId it restores that folder directly; without one it asks the user whether to
     * restore, then whether to take this device's latest backup or pick another folder. onSuccess
     * is called only when restoreFromArchive returned true.
     */
    private class RestoreTask implements Runnable{

    	private final Activity activity;
    	private final ProgressListener progress;
        private final String deviceId;
        private final String clientId;
        private final ResultCallback callback;
        private final boolean skipVersionCheck;
        private RestoreTask(Activity act, ProgressListener prog,
        					String device, String client,
        					boolean skipCheck, ResultCallback result ) {
            this.activity  = act;
            this.progress = prog;
            this.deviceId = device;
            this.clientId = client;
            this.callback = result;
            this.skipVersionCheck = skipCheck;
        }

        @Override
        public void run() {
            boolean restored = false;
            try {
                if (deviceId != null) {
                    // The root folder is licenseKey when licensed, otherwise the given clientId.
                    restored = restoreFromArchive(progress, isLicensed() ? licenseKey : clientId, deviceId, skipVersionCheck, true);
                } else {
                    AlertService.DialogResult res = dialogs.askYesNoCancel(activity, activity.getString(R.string.restoreTitle), activity.getString(R.string.restoreQuestion), false);
                    if (res == AlertService.DialogResult.YES) {
                        final String items3[] = {
                                activity.getString(R.string.restoreLatestBackup),
                                activity.getString(R.string.restoreOtherBackup)
                        };
                        // 0 restores this device's own folder; 1 lists the folders under the
                        // account to choose from; Cancel (9999) ends with restoreCancelled.
                        int selected = showChoiceDialog(activity, activity.getString(R.string.restoreSourceTitle), items3, false);
                        if (selected == 0) {
                            // When unlicensed the root is null, so restoreFromArchive starts
                            // directly at accountName.
                            restored = restoreFromArchive(progress, isLicensed() ? licenseKey : null, getBackupFolderName(), skipVersionCheck, true);
                        } else if (selected == 1) {
                            String[] all_created = listBackupNames(progress, licenseKey);
                            // null means listBackupNames already showed its own error, so nothing
                            // more is shown.
                            if (all_created != null) {
                                if (all_created.length > 0) {
                                    int selected1 = showChoiceDialog(activity, activity.getString(R.string.selectBackupTitle), all_created, true);
                                    // -1 and 9999 both cancel; any other value indexes
                                    // all_created, which still holds the names in their listed
                                    // case.
                                    switch (selected1) {
                                        case -1:
                                        case 9999:
                                            dialogs.showInfo(activity, R.string.restoreCancelled);
                                            break;
                                        default:
                                            restored = restoreFromArchive(progress, licenseKey, all_created[selected1], skipVersionCheck, false);
                                            break;
                                    }
                                } else {
                                    dialogs.showInfo(activity, R.string.noBackupsFound);
                                }
                            }
                        } else {
                            dialogs.showInfo(activity, R.string.restoreCancelled);
                        }
                    } else {
                        dialogs.showInfo(activity, R.string.restoreCancelled);
                    }
                    // Runs only after the interactive branch, whatever the outcome; the deviceId
                    // branch does not notify the activity.
                    if ((activity instanceof android.content.DialogInterface.OnCancelListener)) {
                        ((android.content.DialogInterface.OnCancelListener) activity).onCancel(null);
                    }
                }
            } catch (Throwable th) {
                // Shown through the application-wide dialogs rather than the instance's field.
                AppContext.getDialogs().showExceptionRes(activity, R.string.restoreFailed, th);
            }
            // Kept in its own try so that a failing release or callback is swallowed and the
            // thread ends quietly.
            try {
                progress.release();
                if(callback != null && restored)callback.onSuccess(null);
            }catch (Throwable th2) {
                ;
            }
        }
    }

    /**
     * Returns 0 when the name matches anything but exactly one file entry. An IOException from listFiles
     * reaches the caller, and logBackupMessage uses that as its sign that backup.log is missing.
     */
    private long getRemoteFileSize(String remoteName) throws IOException {
        FTPFile[] regs = client.listFiles(remoteName);
        if (regs.length != 1 || !regs[0].isFile()) {
            return 0L;
        } else {
            return regs[0].getSize();
        }
    }

    /**
     * E.g. licensed "KEY1", account "shop", folder "DEV01" gives "KEY1/shop/DEV01"; unlicensed
     * gives "shop/DEV01", matching the folders the changeTo methods enter.
     */
    private String getBackupPath() {
        return (isLicensed() ? licenseKey + "/" : "") + accountName + "/"
                + getBackupFolderName();
    }

    /**
     * The result of getRemoteFileSize is not used; the call only tests whether backup.log exists.
     * When it throws, an empty local file is uploaded to create it. The message is then appended
     * with appendFile in UTF-8.
     */
    private void logBackupMessage(String message) {
        final String backupLogPath = "backup.log";
        try {
            getRemoteFileSize(backupLogPath);
        } catch (Exception ex) {
            // the remote log is created from an empty local file
            try {
                // The empty file lives under baseDir only for the upload and is deleted right
                // after.
                File localBackupLog = new File(baseDir + "/" + backupLogPath);
                localBackupLog.createNewFile();
                FileInputStream fis = new FileInputStream(localBackupLog);
                client.storeFile("/" + backupLogPath, fis);
                fis.close();
                localBackupLog.delete();
            } catch (Exception ex1) {
                logger.logWithCause(Level.SEVERE, ex1.getMessage(), ex1);
                // If creating the remote log fails, the message is dropped instead of appended.
                return;
            }
        }
        try {
            String stringToAppend = formatLogLine(message);
            // Encoded as UTF-8 so non-ASCII message text is kept as written.
            ByteArrayInputStream is = new ByteArrayInputStream(stringToAppend.getBytes("UTF-8"));

            client.appendFile(backupLogPath, is);
        } catch (Exception ex1) {
        	logger.logWithCause(Level.SEVERE, ex1.getMessage(), ex1);
        }
    }

    /**
     * Builds one CRLF-terminated line: the time with milliseconds, a fixed "0000", "AND", "INFO"
     * padded to eight characters, then "account: message", e.g. "<time> 0000 AND INFO    shop:
     * text".
     */
    private String formatLogLine(String message) {
       String entry = "";
       entry += DateUtils.now().format("yyyy-MM-dd HH:mm:ss.SSS");
       entry += " ";
       entry += "0000";
       entry += " ";
       entry += "AND";
       entry += " ";
       entry += "INFO    ";
       entry += accountName+": "+message;
       entry += "\r\n";
       return entry;
    }

    /**
     * Connects, enters backupPath then accountName, and returns the names listed there except
     * those starting with "."; each name is a device folder that RestoreTask can restore. Returns
     * null when offline or on any error, after showing a dialog, and an empty array when nothing
     * is listed. The finally disconnects without a logout.
     */
    private String[] listBackupNames(ProgressListener progress, String backupPath) {

    	if(AndroidUtils.hasNetwork()==false) {
    	  dialogs.showError(activity, R.string.backupListNoConnection);
    	  return null;
    	}

        String[] result = null;
        try {
            connect(progress, activity);
            progress.setStageDescription(activity.getString(R.string.fetchingBackupList));
            if (!client.changeWorkingDirectory(backupPath)) {
                throw new Exception(activity.getString(R.string.remoteFolderUnavailable));
            }
            if (!client.changeWorkingDirectory(accountName)) {
                throw new Exception(activity.getString(R.string.remoteFolderUnavailable));
            }
            final String[] list = toFileNames(client.listFiles());
            final List<String> names = new ArrayList<String>();
            for (String name : list) {
                if (name.startsWith(".")) {
                    continue;
                }
                names.add(name);
            }
            result = names.toArray(new String[names.size()]);
        } catch (Exception ex) {
            logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
            dialogs.showExceptionRes(activity, R.string.backupListException, ex);
        } catch (Throwable t) {
            logger.logWithCause(Level.SEVERE, t.getMessage(), t);
            dialogs.showExceptionRes(activity, R.string.backupListError, t);
        } finally {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (Throwable ignored) {
                dialogs.showExceptionRes(activity, R.string.backupListDisconnectError, ignored);
            }
        }
        return result;
    }

    private boolean isTerminalDevice() {
        return AppContext.getInstance().getDeviceInfo().isTerminal();
    }

    /**
     * E.g. null, "AB" (under three characters) and "DEMO" give false; "ABC" gives true.
     */
    private boolean isLicensed() {
        return (licenseKey != null && licenseKey.length() >= 3 && !licenseKey.equals("DEMO"));
    }

    /**
     * str is an optional root folder and str2 the device folder under accountName; unlike backup,
     * no folder is created, and any missing level throws remoteFolderUnavailable. It checks the
     * required files, optionally the version, then downloads ftDatabase and ftConfig entries into
     * local ".tmp" siblings, which setBackupEntries swaps in later. Returns true only after the
     * completion dialog; allowDowngrade only picks that dialog's message.
     */
    private boolean restoreFromArchive(ProgressListener progress, String str, String str2, boolean skipVersionCheck, boolean allowDowngrade) {

        if(AndroidUtils.hasNetwork()==false) {
      	  dialogs.showError(activity, R.string.restoreNoConnection);
      	  return false;
      	}

        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpocz\u0119cie przywracania danych");
        boolean flag = false;
        try {
            connect(progress, activity);

            progress.setStageDescription(activity.getString(R.string.restoringData));
            if (str != null && !client.changeWorkingDirectory(str)) {
                throw new Exception(activity.getString(R.string.remoteFolderUnavailable));
            }

            if (!client.changeWorkingDirectory(accountName)) {
                throw new Exception(activity.getString(R.string.remoteFolderUnavailable));
            }

            if (!client.changeWorkingDirectory(str2)) {
                throw new Exception(activity.getString(R.string.remoteFolderUnavailable));
            }

            logBackupMessage("Pr\u00f3ba wykonania przywracania danych (" + (str == null ? "niezarejestrowany" : str + " - " + str2) + ")");

            // One listing serves both the presence check and the downloads.
            final String[] list = toFileNames(client.listFiles());

            // the database and version files must be in the backup
            for (BackupEntry be: fileEntries) {
                if ((be.type == BackupEntry.EntryType.ftDatabase) || (be.type == BackupEntry.EntryType.ftFileInfo)) {
                    File source = resolveFile(be.path);

                    // A missing required file aborts before anything is written locally.
                    if(containsName(source.getName(), list) == false){
                    	throw new Exception(activity.getString(R.string.missingBackupFile) + source.getName());
                    }
                }
            }

            // A null result, from a missing or unreadable version file, leaves the restore
            // unchecked.
            if(!skipVersionCheck){
            	JsonNode config = this.readVersionInfo(progress);
            	if(config != null){
            		checkVersionCompatibility(config);
            	}
            }

            // restore files as tmp copies
            for (BackupEntry be: fileEntries) {
                if ((be.type == BackupEntry.EntryType.ftDatabase) || (be.type == BackupEntry.EntryType.ftConfig) ) {
                    progress.setStageDescription(activity.getString(R.string.fetchingFile) + "\n[" + be.path +"]");
                    logger.log(Level.INFO, "\u015aci\u0105gni\u0119cie pliku: " + be.path);
                    File source = resolveFile(be.path);
                    File destination = resolveFile(tmpFileName(be.path));
                    // ftConfig entries absent from the backup are skipped; database entries were
                    // already checked above. mkdirs covers a local folder that does not exist yet,
                    // and an existing ".tmp" is overwritten.
                    if(containsName(source.getName(), list)){
                        destination.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(destination);
                        client.retrieveFile(source.getName(), fos);
                        fos.close();
                        logBackupMessage("Przywr\u00f3cono plik: "+ source.getName());
                    }
                }
            }

            progress.setStageDescription("");

            logBackupMessage("Przywracanie danych zako\u0144czone poprawnie");

            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania przywracania danych: " + ((endTime - startTime) / 1000) + " sekund");

            progress.setStageDescription(this.activity.getString(R.string.restoreFinished));
            dialogs.showWarningWithListeners(activity, activity.getString(R.string.archiveTitle),
					allowDowngrade ? activity.getString(R.string.restoreOwnCompleted) : activity.getString(R.string.restoreCompleted),
					activity.getString(R.string.okButton), "", 5000, "", getIconId());

            flag = true;
        } catch (VersionMismatchException ex) {
        	String strBody = activity.getString(R.string.versionMismatch, ex.backupVersionName, ex.appVersionName);
            logger.log(Level.WARNING, strBody);
            String capItemName = activity.getString(R.string.warningTitle);
            dialogs.showWarningDialog(activity, capItemName, strBody);
        } catch (Exception ex) {
            logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
            dialogs.showExceptionRes(activity, R.string.restoreException, ex);
        } catch (Throwable ex) {
            logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
            dialogs.showExceptionRes(activity, R.string.restoreError, ex);
        } finally {
            // Disconnect happens on every path. client.isConnected() is checked first so a connect that
            // failed is not closed twice.
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (Throwable ignored) {
                dialogs.showExceptionRes(activity, R.string.restoreDisconnectError, ignored);
            }
        }
        return flag;
    }

    /**
     * Terminals get their own icon; other devices the default one.
     */
    private int getIconId() {
        return AppContext.getInstance().getDeviceInfo().isTerminal() ? DrawableIds.iconNextFamily : DrawableIds.iconDefault;
    }

    /**
     * Pushes the stored values for ports 1, 2, 3 and 12 back through the port service; a missing
     * preference is sent as "". The PC2map position is applied only when the stored value is above
     * 0, so a missing or unparsable value is not applied. Only RemoteException is caught and
     * logged.
     */
    @Override
    public void restoreComPortSettings(Activity activity) {
        AppContext context = AppContext.getInstance();
        // Runs only after setBackupEntries has applied a tmp copy, so settings are pushed to the
        // port service only after a restore.
        if (context.getDeviceInfo().isTerminal() == true && isReloaded()) {
            PrinterServiceBinder serviceBInder = new PrinterServiceBinder(activity);
            PrefsStore prefs =  context.getPrefs();
            String com_port1 = prefs.readStringOr("PortSettings", "COM1", "");
            String com_port2 = prefs.readStringOr("PortSettings", "COM2", "");
            String com_port3 = prefs.readStringOr("PortSettings", "COM3", "");
            String pc2_id = prefs.readStringOr("PortSettings", "PC2", "");

            final int posPc2map = StringUtils.parseIntOr(prefs.readStringOr("PortSettings", "PC2map", ""),-1);
            try {
                serviceBInder.sendCommand(1, com_port1);
                serviceBInder.sendCommand(2, com_port2);
                serviceBInder.sendCommand(3, com_port3);
                serviceBInder.sendCommand(12, pc2_id);
                if(posPc2map>0)
                {
                	K17Service service = serviceBInder.getService();
                	if(service!=null)
                	{
                		service.setPosition(12, posPc2map);
                	}
                }

            } catch (RemoteException e) {
                logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas przywracania z archiwum parametr\u00f3w port\u00f3w COM", e);
            }
        }
    }

    /**
     * The order is cloud-flag question, onStart, performBackup, then onSuccess only when the
     * backup returned true; a false return calls neither onSuccess nor onFailure. The restore flag
     * gates both the cloud question and every dialog in performBackup. The activity is notified
     * through OnCancelListener on both the normal and the failure path.
     */
    public void runBackupWithCallbacks(Activity activity, ProgressListener progress, BackupCallback callback, ResultCallback result, boolean restore)
    {
        try {
            applySaveCloudFlag(activity, restore);
            AlertService.DialogResult res = AlertService.DialogResult.YES;
            final BackupCallback pc = callback;
            if (pc != null) pc.onStart(progress);
            progress.setStageDescription(activity.getString(R.string.archivingData));
            boolean result1 = performBackup(progress, true, restore);
            if (result != null && result1) {
                progress.setStageDescription(activity.getString(R.string.finishingBackup));
                result.onSuccess(null);
            }

            if ((activity instanceof android.content.DialogInterface.OnCancelListener)) {
                ((android.content.DialogInterface.OnCancelListener)activity).onCancel(null);
            }

        } catch (Throwable ex) {
            if ((activity instanceof android.content.DialogInterface.OnCancelListener)) {
                ((android.content.DialogInterface.OnCancelListener)activity).onCancel(null);
            }
            if(restore) {
                AppContext.getDialogs().showExceptionRes(activity, R.string.backupFailed, ex);
            }
            if (result != null) result.onFailure(null);
        }
    }

    /**
     * Same spinner setup as the other entry points; RestoreFromFolderTask works on local files
     * only and needs no network.
     */
    @Override
	public void restoreFromFile(File directory, Activity backupActivity, boolean skipVersionCheck, ResultCallback result, boolean silent_mode) {

    	this.activity = backupActivity;
    	DelayedProgressDialog pd = new DelayedProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        final ProgressListener progress = new ProgressDialogReporter(pd, activity);
        new Thread(new RestoreFromFolderTask(directory, backupActivity, progress, skipVersionCheck, result, silent_mode)).start();

	}

    /**
     * Finds the first ftDatabase entry by bare name in folder and shows its modification time in
     * the confirmation. Unless silent, only a YES answer proceeds and NO or Cancel end without a
     * callback. It then checks that every database file exists and copies database and config
     * files into local ".tmp" siblings for setBackupEntries to swap in.
     */
    private class RestoreFromFolderTask implements Runnable {

        private final Activity activity;
        private final ProgressListener progress;
    	private final File folder;
        private final boolean skipVersionCheck;
        private final ResultCallback callback;
        private final boolean silent;

        private RestoreFromFolderTask(File directory, Activity backupActivity,
        		ProgressListener progress,boolean skipVersionCheck,  ResultCallback result, boolean silent_mode) {
            this.activity  = backupActivity;
            this.progress = progress;
        	this.folder = directory;
            this.skipVersionCheck = skipVersionCheck;
            this.callback = result;
            this.silent = silent_mode;
        }

        @Override
        public void run() {
        	try {
            	File file = null;
                for (BackupEntry be: fileEntries) {
                    if(be.type == BackupEntry.EntryType.ftDatabase){
                        file = new File(folder, (new File(be.path)).getName() );
                        break;
                    }
                }

                // Either no database entry or a missing file ends the restore through the catch
                // below with an error dialog.
                if(file == null || file.exists() == false){
                    throw new Exception(this.activity.getString(R.string.missingBackupFile) + " " + file.getAbsolutePath() );
                }

                CalendarDate date = DateUtils.fromMillis(file.lastModified());

                if(skipVersionCheck == false) {
                	JsonNode config = BackupManager3.this.readVersionInfoFrom(folder, fileEntries);
                	if(config != null) BackupManager3.this.checkVersionCompatibility(config);
                }

                AlertService.DialogResult res = null;

                if(silent == false) {
                	String strBody = this.activity.getString(R.string.restoreConfirmation, date.format("yyyy-MM-dd HH:mm:ss") );
                	res = AppContext.getDialogs().askYesNoCancel(activity, this.activity.getString(R.string.restoreTitle), strBody, false);
                }

                // res is null only in silent mode, which proceeds without asking.
                if( ( res != null  && res == AlertService.DialogResult.YES ) || (silent == true) ) {
                    progress.setStageDescription(this.activity.getString(R.string.checkingBackupFiles));

                    // Check that the database files are present
                    for (BackupEntry be: fileEntries) {
                        if (be.type == BackupEntry.EntryType.ftDatabase) {
                            File f = new File(folder, (new File(be.path)).getName() );
                            if(f.exists() == false) {
                            	throw new Exception(this.activity.getString(R.string.missingBackupFile) + " " + f.getName() );
                            }
                        }
                    }

                    // Restore as tmp copies
                    for (BackupEntry be: fileEntries) {
                        if ((be.type == BackupEntry.EntryType.ftDatabase) || (be.type == BackupEntry.EntryType.ftConfig) ) {
                            progress.setStageDescription(this.activity.getString(R.string.fetchingFile) + "\n[" + (new File(be.path)).getName() +"]");

                            File f = new File(folder, (new File(be.path)).getName() );
                            File t = resolveFile(tmpFileName(be.path));

                            // Config files absent from the folder are skipped; database files were
                            // checked above.
                            if(f.exists()){
                                t.getParentFile().mkdirs();
                                StringUtils.copyFile(f, t);
                            }
                        }
                    }

                    progress.setStageDescription(this.activity.getString(R.string.restoreFinished));
                    dialogs.showWarningWithListeners(activity, activity.getString(R.string.archiveTitle), this.activity.getString(this.silent ? R.string.restoreSilentCompleted : R.string.restoreCompleted),
                            this.activity.getString(R.string.okButton), "", 5000, "", getIconId());

                    if(this.callback != null) this.callback.onSuccess(null);
                }
            } catch (VersionMismatchException ex) {
            	String strBody = activity.getString(R.string.versionMismatch, ex.backupVersionName, ex.appVersionName);
                logger.log(Level.WARNING, strBody);
                String capItemName = activity.getString(R.string.warningTitle);
                dialogs.showWarningDialog(activity, capItemName, strBody);
            } catch (Throwable ex) {
            	AppContext.getDialogs().showExceptionRes(activity, R.string.restoreFromFolderError, ex);
            } finally {
                // Releases the progress reporter on every path, including the version warning and
                // errors.
                progress.release();
            }
        }
    }

    /**
     * Copies the log zip and every entry that is neither ftLog nor ftFolder flat into a new
     * timestamped folder under the chosen directory. Both prepareCallback and callback are
     * dereferenced without a check, so both must be non-null.
     */
    private class BackupTask implements Runnable {

        private final Activity activity;
    	private final File backupDir;
        private final ProgressListener progress;
        private final BackupCallback prepareCallback;
        private final ResultCallback callback;

        private BackupTask(File directory, Activity backupActivity, ProgressListener progress, BackupCallback prepare, ResultCallback result) {
            this.activity = backupActivity;
            this.progress = progress;
            this.backupDir = directory;
            this.prepareCallback = prepare;
            this.callback = result;
        }

        @Override
        public void run() {

           try {

                // Always passes true, so in test mode the cloud question is asked on each local
                // backup.
                applySaveCloudFlag(activity, true);
                prepareCallback.onStart(progress);

                progress.setStageDescription(this.activity.getString(R.string.preparingBackup));

                StringUtils.sleep(200);

                saveComPortSettings(this.activity);

                // A new folder per run, e.g. directory/Backup/bkp_ plus the time; see
                // makeBackupDir.
                File backupFolder = makeBackupDir(backupDir);
                backupFolder.mkdirs();

                // create archive of all logs.
                progress.setStageDescription(this.activity.getString(R.string.archivingLogs));

                dumpLogcat();

                AlertService.DialogResult res = AlertService.DialogResult.YES;

                // archiveLogs writes the zip at archivePath, which is copied into the backup
                // folder as archiveLog.zip and then deleted.
                archiveLogs(progress);
                File zip = new File(archivePath);
                File zip_bkp = new File(backupFolder, "archiveLog.zip");

                progress.setStageDescription(this.activity.getString(R.string.archivingFile)+"\n[" +zip_bkp.getName()+"]");
                StringUtils.sleep(200);
                StringUtils.copyFile(zip, zip_bkp);
                zip.delete();

                // Files are stored by bare name, the same naming RestoreFromFolderTask reads back;
                // missing local files are skipped.
                for (BackupEntry be : fileEntries) {
                    if ((be.type != BackupEntry.EntryType.ftLog) && (be.type != BackupEntry.EntryType.ftFolder)) {
                        File f = resolveFile(be.path);
                        if(f.exists()){
                            File file_bkp = new File(backupFolder, f.getName());
                            progress.setStageDescription(this.activity.getString(R.string.archivingFile)+"\n[" + file_bkp.getName() + "]");
                            StringUtils.sleep(200);
                            StringUtils.copyFile(f, file_bkp);
                        }
                    }
                }

                // The dump_oom.hprof file in the log folder is deleted after each successful local
                // backup.
                File dump_oom = new File(baseDir + "/files/log/dump_oom.hprof");
                if (dump_oom.exists()) {
                    try {
                        dump_oom.delete();

                    } catch (Exception ignored) {
                        logger.log(Level.WARNING, "B\u0142\u0105d podczas kasowania pliku dump_oom.hprof. Przy kolejnej archiwizacji nast\u0105pi ponowienie pr\u00f3by kasowania.");
                    }
                }

                progress.setStageDescription("");
                dialogs.showInfoDialog(this.activity, this.activity.getString(R.string.backupSavedTitle), this.activity.getString(R.string.backupSavedTo) + " " + backupFolder.getPath());
                this.callback.onSuccess(null);

            } catch (Throwable th) {
                try {
                    this.callback.onFailure(null);
                    AppContext.getDialogs().showExceptionRes(activity, R.string.backupToFolderError, th);
                } catch (Throwable th2) {
                    clearRadLogDirs();
                    throw th2;
                }
            }
            // Reached on success and on a handled failure, so rad log folders are cleared either
            // way before the progress reporter is released.
            clearRadLogDirs();
            try {
                progress.release();
            } catch (Throwable th) {
                ;
            }
        }
    }
}
