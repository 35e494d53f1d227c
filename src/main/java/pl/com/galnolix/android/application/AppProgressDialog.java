package pl.com.galnolix.android.application;

import android.app.Activity;
import android.content.Context;

import app.ui.DelayedProgressDialog;

/**
 * Progress dialog of the older screens: a DelayedProgressDialog shown on the activity given to
 * showIn/attach (the names those screens use).
 */
public class AppProgressDialog
  extends DelayedProgressDialog
{
  public AppProgressDialog(Context context) {
    super(context);
  }

  public void setShowDelay(int delayMs) {
    setDelay(delayMs);
  }

  public void showIn(Activity activity) {
    showDelayed(activity);
  }

  public void attach(Activity activity) {
    showDelayed(activity);
  }

  public void bindActivity(Activity activity) {
    showDelayed(activity);
  }

  public void setOwner(Activity activity) {
    showDelayed(activity);
  }

  public void setCancelListener(Activity activity) {
    showDelayed(activity);
  }
}
