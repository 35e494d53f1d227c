package pl.com.galnolix.android.application;

/**
 * Told when a background task of a dialog has ended (the dialog then closes or refreshes).
 */
public interface ThreadEndListener
{
	void notifyThreadEnded();
}
