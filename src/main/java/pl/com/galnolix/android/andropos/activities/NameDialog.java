/*
 * Dialog with one text field prefilled with a given name. On OK it rejects names that contain any
 * of StringUtils.INVALID_CHARS, otherwise it calls the listener and then closes. The listener
 * reads the text through getName inside onAccepted, while the field still exists. Cancel calls the
 * base handling and then onCancelled.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.catalog.CodedException;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

/**
 * Dialog for entering a name; the listener reads the result through getName.
 */
public class NameDialog extends MemDialogBase {

	private final NameListener listener;
	private String name;
	private TextView nameInput;
	
	public NameDialog(NameListener listener,String name ) {
		super();
		this.listener = listener;
		this.name = name;
	}
	
	public interface NameListener {
		void onAccepted(NameDialog dialog);
		void onCancelled();
	}
	
	/**
	 * Throws with the localized wrong-characters message if the entered text contains any invalid
	 * character.
	 */
	private void validateName() throws CodedException {
		if ( StringUtils.containsAny(nameInput.getText().toString(), 
			           StringUtils.INVALID_CHARS))
			throw new CodedException(getString(R.string.lt_dialog_mem_frn_errWrongChars));
	}
	
	public String getName() {
		return nameInput.getText().toString();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// contentView is inherited, so this lookup depends on the base dialog having built the
		// layout in super.onCreateDialog.
		nameInput = (TextView)contentView.findViewById(R.id.lt_dlg_mem_frn_etName);
		nameInput.setText(name);
		nameInput.requestFocus();
		// After 200 ms, once the field can take input, the keyboard is requested again for it; the
		// forced toggle below covers the immediate case.
		nameInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameInput, 0);
                showSoftInputFlags(dialog.getWindow());
            }
        }, 200);		
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE))
			.toggleSoftInput(
				InputMethodManager.SHOW_FORCED,
				0);
		showSoftInputFlags(dialog.getWindow());
		return dialog;
	}
	
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_frozenreceiptname;
	}
		  
	@Override
	protected String getTitle() {
		return getString(R.string.lt_dialog_mem_frn_title);
	}	
	
	@Override
	protected void onOk() {
		try {
			// On a validation failure, neither the listener nor dismiss runs; the dialog stays
			// open with an error and the field is refocused.
			validateName();
			listener.onAccepted(this);
			dismiss();
		} catch (CodedException e) {
			AppContext.getDialogs().showCancellable(getActivity(),
					 getString(R.string.lt_dialog_mem_ci_errTitleNotValid),
					 e.getMessage(), 
					 new CancelHandler(this));
			nameInput.requestFocus();
		};
	}

	@Override
	protected void onCancelClick() {
		// Base cancel handling runs before the listener is told.
		super.onCancelClick();
		listener.onCancelled();
	}
	
}
