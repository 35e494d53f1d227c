/*
 * Shared waiting logic for progress operations. await calls the subclass's start and, when
 * waitForCompletion is set, polls every 10 ms until release has run stop and marked the operation
 * finished. The finished and abort flags are accessed through synchronized methods, so a flag set
 * on another thread is seen by the polling loop. After the wait, a non-null errorMessage turns
 * into an OperationException.
 */
package app.progress;

public abstract class ProgressOperationBase implements Operation {

	protected String errorMessage;

	private boolean finished;

	private boolean abortRequested;

	long waitStart = 0;

	protected ProgressOperationBase(boolean waitForCompletion, int timeout) {
		this.errorMessage = null;
		this.finished = false;
		this.abortRequested = false;
		this.waitForCompletion = waitForCompletion;
		this.timeout = timeout;
	}

	synchronized private boolean isAbortRequested() {
		return abortRequested;
	}

	synchronized private void markFinished() {
		finished = true;
	}

	synchronized protected boolean isFinished() {
		return finished;
	}

	private long timeout;

	protected boolean waitForCompletion;

	abstract public void start();

	abstract public void stop();

	public void await() throws OperationException {
		this.start();
		if (waitForCompletion) {
			while (!isFinished()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignore) {
					// An interrupt ends the wait early, and the error check below still runs.
					break;
				}
				// A zero timeout disables the abort deadline. Otherwise the clock starts when an
				// abort is first seen: with timeout 500 and the abort seen at 1000 ms, the first
				// poll after 1500 ms throws.
				if (timeout != 0) {
					if (isAbortRequested()) {
						if (waitStart == 0) {
							waitStart = System.currentTimeMillis();
						}
						if (waitStart + timeout < System.currentTimeMillis()) {
							throw new OperationException();
						}
					}
				}
			}
		}
		if (errorMessage != null) {
			throw new OperationException("", errorMessage);
		}
	}

	public void release() {
		// stop runs before the flag is set, so await returns only after stop has completed.
		stop();
		markFinished();
	}

}
