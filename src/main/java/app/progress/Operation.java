/*
 * Progress listener that can also be awaited; await blocks or fails according to the
 * implementation.
 */
package app.progress;

public interface Operation extends ProgressListener {
	public void await() throws OperationException;
}
