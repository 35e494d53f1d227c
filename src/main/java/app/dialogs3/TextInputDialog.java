/*
 * Single-field text entry dialog that can show an initial text, a hint and an info line. On OK it
 * passes the field's current text to a ResultCallback and then dismisses. The cancel listener is
 * stored in the base dialog's cancelListener3 field.
 */
package app.dialogs3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ResultCallback;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

/**
 * Klasa obsługuje prosty dialog wprowadzenia tekstu
 */

public class TextInputDialog extends MemDialogBase {

    private String titleText;
    private String infoText;
    private String initialText;
    private String hintText;
    private EditText textField;
    private ResultCallback resultListener;

    public TextInputDialog(String initialText, String titleText, String infoText, String hintText,
                           DialogInterface.OnCancelListener cancelListener,
                           ResultCallback resultListener) {
        super();
        this.initialText = initialText;
        this.titleText = titleText;
        this.infoText = infoText;
        this.hintText = hintText;
        this.cancelListener3 = cancelListener;
        this.resultListener = resultListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog res = super.onCreateDialog(savedInstanceState);
        TextChangeWatcher watcher = new TextChangeWatcher();

        textField = (EditText)contentView.findViewById(R.id.lt_dlg_rn_tvText);
        // A null initial text or hint leaves the field's defaults in place.
        if(initialText != null)
            textField.setText(initialText);
        if(hintText != null)
            textField.setHint(hintText);
        attachFocusTouch(textField);
        textField.setOnFocusChangeListener(this);
        textField.addTextChangedListener(watcher);
        TextView infoView = (TextView)contentView.findViewById(R.id.lt_dlg_rn_tvTextInfo);
        // A null info text hides the info view entirely instead of showing it empty.
        if(infoText == null) {
            infoView.setVisibility(View.GONE);
        }
        else
            infoView.setText(infoText);

        // The dialog starts out not dirty, so the prefilled text does not count as a user change.
        dirty = false;
        textField.requestFocus();
        return res;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_text;
    }

    @Override
    protected String getTitle() {
        return titleText;
    }

    @Override
    protected void onOk() {
        // The text is passed as entered, an empty string included. A null listener only skips the
        // callback, and the dialog closes either way.
        String result = textField.getText().toString();
        if(resultListener != null)
            resultListener.onSuccess(result);
        dismiss();
    }
}
