/*
 * Declares the backup and restore operations the screens use: setup calls for the logger, dialogs,
 * keys, backup entries and credentials, then transfers to a server or a local file in both
 * directions. All four transfer and restore methods take the calling Activity; the two restore
 * methods report only through a ResultCallback, and restoreFromServer also takes a title and
 * message.
 */
package app.backup;

import android.app.Activity;

import app.util.ResultCallback;

import io.printer.connection.AppLogger;

import java.io.File;

import pl.com.galnolix.android.application.AlertService;

/**
 * The operations the backup screens call. backupToServer and backupToFile report back through a
 * BackupCallback and also a ResultCallback.
 */
public interface BackupController {
	void initLogger(AppLogger sl);
	void setDialogs(AlertService settings);	
	void setLicenseKey(String msg);
	void configureCredentials(Activity ctx, String title, String msg);
	boolean isReloaded();
	void setAlternateKey(String msg);
	void setBackupEntries(String rootPath, BackupEntry[] files);
	void restoreComPortSettings(Activity ctx);
	void backupToServer(Activity ctx, BackupCallback callback, ResultCallback rc, boolean done);
	void backupToFile(File localFile, Activity ctx, BackupCallback callback, ResultCallback rc);
	void restoreFromFile(File localFile, Activity ctx, boolean justCheck, ResultCallback rc, boolean backup);
	void restoreFromServer(Activity ctx, String title, String msg, boolean confirm, ResultCallback rc);
}
