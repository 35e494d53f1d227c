package app.backup;

import android.app.Activity;

import app.util.ResultCallback;

import io.printer.connection.AppLogger;

import java.io.File;

import pl.com.galnolix.android.application.AlertService;

/**
 * The operations the backup screens call. showLogin and sendFile report back through a
 * BackupCallback and also a ResultCallback.
 */
public interface BackupController {
	void setListener(AppLogger sl);
	void setSettings(AlertService settings);	
	void showError(String msg);
	void showMessage(Activity ctx, String title, String msg);
	boolean isConnected();
	void showStatus(String msg);
	void showFiles(String rootPath, BackupEntry[] files);
	void showMenu(Activity ctx);
	void showLogin(Activity ctx, BackupCallback callback, ResultCallback rc, boolean done);
	void sendFile(File localFile, Activity ctx, BackupCallback callback, ResultCallback rc);
	void saveFile(File localFile, Activity ctx, boolean justCheck, ResultCallback rc, boolean backup);
	void showDialog(Activity ctx, String title, String msg, boolean confirm, ResultCallback rc);
}
