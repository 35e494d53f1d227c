/*
 * Callbacks through which a running task reports its current stage, its progress in counts or
 * percent, and its end via release.
 */
package app.progress;

public interface ProgressListener {
	enum ProgressUnit {
		COUNT, PERCENT
	}

	public void setStageDescription(String description);

	public void setProgress(ProgressUnit unit, int value);

	public void release();
}
