package app.backup;

import app.progress.ProgressListener;

/**
 * Told when a backup step starts, with the ProgressListener that reports its progress.
 */
public interface BackupCallback {
	void onStart(ProgressListener progress);			
}
