/*
 * Adapts an Android ProgressDialog to the Operation interface. Every dialog change is posted
 * through runOnUiThread, so background work can report its stage, progress and end. showProgress
 * creates and shows the dialog and returns a reporter that has already posted the first stage
 * text. release dismisses the dialog, and await does nothing.
 */
package ui.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import app.progress.Operation;
import app.progress.ProgressListener;

import app.ui.DelayedProgressDialog;

public class ProgressDialogReporter implements Operation {

    final private ProgressDialog dialog;
    final private Activity activity;

    public ProgressDialogReporter(ProgressDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * The spinner is indeterminate and cannot be cancelled by the user, so only release ends it.
     * showDelayed is called before the first stage message is posted to the UI thread.
     */
    static public ProgressDialogReporter showProgress(final Activity activity, final String title, final String stageDescription) {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.showDelayed(activity);
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, activity);
        reporter.setStageDescription(stageDescription);
        return reporter;
    }

    @Override
    public void setStageDescription(final String stageDescription) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.setMessage(stageDescription);
            }
        });
    }

    @Override
    public void setProgress(ProgressListener.ProgressUnit unit, final int size) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.setProgress(size);
            }
        });
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    @Override
    public void await() {
        ; //ignored
    }

    @Override
    public void release() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        });
    }


}
