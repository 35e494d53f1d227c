package app.ui;

import android.content.Context;

/**
 * Makes the progress dialogs of the lists and reports: a DelayedProgressDialog with its title,
 * which the caller then sets up and shows with showDelayed.
 */
public final class DialogFactory {

  private DialogFactory() {
  }

  public static DelayedProgressDialog create(Context context, String title) {
    DelayedProgressDialog dialog = new DelayedProgressDialog(context);
    dialog.setTitle(title);
    dialog.setCancelable(false);
    return dialog;
  }
}
