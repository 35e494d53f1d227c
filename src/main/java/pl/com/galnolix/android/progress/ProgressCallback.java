package pl.com.galnolix.android.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import ui.progress.ProgressDialogReporter;

/**
 * The older screens' name for a progress reporter bound to a progress dialog: stage texts go to
 * the dialog, and close/finish/dismiss take it down on the UI thread.
 */
public class ProgressCallback
  extends ProgressDialogReporter
{
  public ProgressCallback(ProgressDialog dialog, Activity activity) {
    super(dialog, activity);
  }

  public void setMessage(String message) {
    setStageDescription(message);
  }

  public void close() {
    release();
  }

  public void finish() {
    release();
  }

  public void dismiss() {
    release();
  }
}
