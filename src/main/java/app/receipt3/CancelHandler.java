package app.receipt3;

import android.content.DialogInterface;

import app.dialogs3.ActivityKeyHandler;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Handles dialog cancellation by handing the event journal's keys back to the owner (the dialog
 * that opened the cancelled one, which may have left the keys before opening it).
 * Optionally delegates to a secondary cancel listener.
 */
public class CancelHandler implements DialogInterface.OnCancelListener {

    private ActivityKeyHandler owner;
    private DialogInterface.OnCancelListener cancelListener;

    public CancelHandler(ActivityKeyHandler owner) {
        this.owner = owner;
    }

    public CancelHandler(ActivityKeyHandler owner, DialogInterface.OnCancelListener listener) {
        this.owner = owner;
        this.cancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The owner gets the journal's keys back first. The optional listener then gets null, not
        // the dialog that was cancelled.
        TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(owner);
        if (cancelListener != null)
            cancelListener.onCancel(null);
    }

}
