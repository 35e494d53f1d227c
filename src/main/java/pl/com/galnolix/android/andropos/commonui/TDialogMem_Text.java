/*
 * Shows a single text field with an optional starting text, hint and info line, and hands the
 * entered text to a ResultCallback. The constructor only stores the values. a(Bundle) fills the
 * widgets and attaches the focus and text listeners. applyWindowFlags reads the field, passes the
 * text to the listener if there is one, and then calls a().
 */
package pl.com.galnolix.android.andropos.commonui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import app.util.ResultCallback;

public class TDialogMem_Text extends TDialogMem_Base {

	private String initialText;
	private String title;
    private String infoText;
    private String hint;
	private EditText textEdit;
    private ResultCallback listener;

	public TDialogMem_Text(String initialText, String title, String infoText, String hint,
                           DialogInterface.OnCancelListener onCancelListener,
                           ResultCallback listener) {
		super();
        this.initialText = initialText;
        this.title = title;
        this.infoText = infoText;
        this.hint = hint;
        cancelListener = onCancelListener;
        this.listener = listener;
    }

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_text;
	}
	
	@Override
	public Dialog a(Bundle savedInstanceState) {
		Dialog dialog = super.a(savedInstanceState);
		TextChangeListener textChangeWatcher = new TextChangeListener();
		textEdit = (EditText) contentView.findViewById(R.id.lt_dlg_rn_tvText);
		// A null initial text or hint leaves the field as the layout defines it.
		if(initialText!=null) {
		    textEdit.setText(initialText);
        }
		if (hint != null) {
            textEdit.setHint(hint);
        }
		addActionToEditText(textEdit);
		textEdit.setOnFocusChangeListener(this);
		textEdit.addTextChangedListener(textChangeWatcher);
		TextView infoView = (TextView) contentView.findViewById(R.id.lt_dlg_rn_tvTextInfo);
        // The info line is hidden entirely when no text is given, instead of being shown empty.
        if(infoText == null){
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(infoText);
        }
		modified = false;
		// The field gets focus so that typing can start at once.
		textEdit.requestFocus();
		return dialog;
	}

	@Override
	protected String registerKeyboardListener() {
		return title;
	}
	
	@Override
	protected void applyWindowFlags() {
        String result = textEdit.getText().toString();
        // With no listener, the text is read but dropped. a() is still called either way.
        if(listener != null){
	        listener.onResult(result);
        }
		a();
	}

}
