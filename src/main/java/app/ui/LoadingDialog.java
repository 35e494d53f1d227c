package app.ui;

import android.content.Context;

/**
 * Progress dialog driven by ui.progress.MessageDialogReporter (stage texts, dismissed at the
 * end): a DelayedProgressDialog.
 */
public class LoadingDialog
  extends DelayedProgressDialog
{
  public LoadingDialog(Context context) {
    super(context);
  }
}
