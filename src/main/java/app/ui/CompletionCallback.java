package app.ui;

/**
 * Told when a background task run for an activity has finished (ActivityTaskRunner calls it on
 * the UI thread).
 */
public interface CompletionCallback {
  void onComplete();
}
