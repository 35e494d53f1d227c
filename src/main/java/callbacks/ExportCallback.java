package callbacks;

/**
 * Told when RemoteDbInitializer's background export of the local lists to the store server ends
 * (after success, failure or abort).
 */
public interface ExportCallback {
	void onFinished();
}
