/*
 * Adapts a LoadingDialog to the Operation interface. Stage text and dismissal are posted to the
 * activity's UI thread, so callers may report from any thread. Progress values and await are
 * ignored.
 */
package ui.progress;

import android.app.Activity;

import app.progress.Operation;
import app.progress.ProgressListener;

import app.ui.LoadingDialog;

public class MessageDialogReporter implements Operation {

    final private LoadingDialog dialog;
    final private Activity activity;

    public MessageDialogReporter(LoadingDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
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
    public void setProgress(ProgressListener.ProgressUnit unit, int size) {
        // Progress is not forwarded, so only the message text changes in this dialog.
        ; //ignored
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
