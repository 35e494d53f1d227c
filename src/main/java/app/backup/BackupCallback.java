package app.backup;

import app.progress.ProgressListener;

/**
 * Receives the outcome of a backup step as a ProgressListener.
 */
public interface BackupCallback {
	void onResult(ProgressListener result);			
}
