package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Progress dialog shown only when the work outlasts a short delay, so that quick operations do not
 * flash a dialog. dismiss() before the delay has passed cancels the pending show.
 */
public class DelayedProgressDialog
  extends ProgressDialog
{
  private static final int DEFAULT_DELAY_MS = 300;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private int delay = DEFAULT_DELAY_MS;
  private boolean dismissed = false;

  private final Runnable showTask = new Runnable() {
    @Override
    public void run() {
      synchronized (DelayedProgressDialog.this) {
        if (dismissed || (owner != null && owner.isFinishing())) {
          return;
        }
      }
      show();
    }
  };

  private Activity owner;

  public DelayedProgressDialog(Context context) {
    super(context);
  }

  /** Delay before the dialog appears, in milliseconds. */
  public void setDelay(int delayMs) {
    this.delay = delayMs;
  }

  /**
   * Shows the dialog on the activity's UI thread once the delay has passed. It is created at once,
   * so its callers can reach its buttons (getButton) before it shows.
   */
  public void showDelayed(Activity activity) {
    create();
    synchronized (this) {
      owner = activity;
      dismissed = false;
    }
    handler.removeCallbacks(showTask);
    handler.postDelayed(showTask, delay);
  }

  /**
   * A show still waiting for its delay counts as showing: the callers' printouts stop once the
   * progress dialog no longer shows (isShowing() false = closed by its stop key).
   */
  @Override
  public boolean isShowing() {
    synchronized (this) {
      if (owner != null && !dismissed) return true;
    }
    return super.isShowing();
  }

  /** Shows the dialog at once. */
  public void showOn(Activity activity) {
    synchronized (this) {
      owner = activity;
      dismissed = false;
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      show();
    } else {
      handler.post(showTask);
    }
  }

  @Override
  public void dismiss() {
    synchronized (this) {
      dismissed = true;
    }
    handler.removeCallbacks(showTask);
    if (isShowing()) {
      super.dismiss();
    }
  }
}
