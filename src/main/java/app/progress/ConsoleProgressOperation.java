/*
 * Progress operation that reports each callback it overrides by printing a "BLL:" line to standard
 * output instead of showing anything. Waiting, timeout and error handling come from
 * ProgressOperationBase. Because start only prints, a waiting await returns only after release is
 * called from elsewhere, or when the thread is interrupted.
 */
package app.progress;

public final class ConsoleProgressOperation extends ProgressOperationBase {

	public ConsoleProgressOperation(boolean waitForCompletion, int timeout) {
		super(waitForCompletion, timeout);
	}

	@Override
	public void setStageDescription(String description) {
		String line = String.format("BLL: setOperationStageDescription(%s)", description);
		System.out.println(line);
	}

	@Override
	public void setProgress(ProgressUnit unit, int value) {
		String line = String.format("BLL: setOperationProgress(%s, %d)", unit.toString(), value);
		System.out.println(line);
	}

	@Override
	public void start() {
		System.out.println("BLL: startOperation()");
	}

	@Override
	public void stop() {
		System.out.println("BLL: stopOperation()");
	}

}
