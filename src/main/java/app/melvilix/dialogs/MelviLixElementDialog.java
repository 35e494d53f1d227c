/*
 * Edits one MelviLixComponent of a set in a small form: its name, its price and three flags. setup
 * must run before the dialog is created, since fillFields reads the element. onCreateDialog copies
 * the element into the views, then attaches the listeners, then resets dirty. onOk writes the form
 * back into the same component object, asks completionListener to refresh and notifies the
 * callback. Cancel writes nothing but still refreshes and notifies.
 */
package app.melvilix.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.catalog.CodedException;
import app.catalog.MelviLixComponent;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.ResourceProvider;
import app.util.ResultCallback;
import decimal.Amounts;
import decimal.Decimal;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

public class MelviLixElementDialog extends MemDialogBase {
	/**
	 * Set by setup and edited in place by readInput, so any holder of this component sees the new
	 * values without a copy step.
	 */
	private MelviLixComponent element = null;
	private ResultCallback callback = null;
	
	private EditText nameEdit;
	private EditText priceEdit;
	private CheckBox obligatoryCheck;
	private CheckBox multiSelectCheck;
	private CheckBox differentPriceCheck;
	
	/**
	 * Any checkbox change refreshes the title. The different-price box also toggles the price
	 * field. When checked, the field shows "-" and is disabled. When unchecked, the field is
	 * refilled from the element's stored price (for example 12.5 becomes "12.50"), not from any
	 * text typed earlier.
	 */
	private class ElementCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			refreshTitle();
			if (buttonView == differentPriceCheck) {
				priceEdit.setEnabled(!isChecked);
				priceEdit.setText(isChecked ? "-" : element.getPrice().format("0.00"));
			}
		}
		
	}
	
	/**
	 * An empty name or a price that cannot be parsed stops the save with a CodedException before
	 * anything is written to the element.
	 */
	private void readInput() throws CodedException {
		String name = nameEdit.getText().toString();
		if (name.isEmpty()) throw new CodedException("");
		// Stays null while different price is checked, so the element's stored price is kept as it
		// was.
		Decimal value = null;
		if (!differentPriceCheck.isChecked()) {
			String price = priceEdit.getText().toString();
			try {
				value = Amounts.parse(price);
			} catch (NumberFormatException e) {
				throw new CodedException("", e);
			}
		}		
		element.setName(name);
		element.setObligatory(obligatoryCheck.isChecked());
		element.setMultiSelected(multiSelectCheck.isChecked());
		element.setDifferentPrice(differentPriceCheck.isChecked());
		if (value != null) element.setPrice(value);
	}
	
	/**
	 * Uses the same "-" and disabled convention as ElementCheckListener, so the form looks the
	 * same whether the state came from the model or from a click.
	 */
	private void fillFields() {
		nameEdit.setText(element.getName());
		if (element.isDifferentPrice()) {
			priceEdit.setText("-");
			priceEdit.setEnabled(false);
		} else {
			priceEdit.setText(element.getPrice().format("0.00"));
			priceEdit.setEnabled(true);
		}
		obligatoryCheck.setChecked(element.isObligatory());
		multiSelectCheck.setChecked(element.isMultiSelected());
		differentPriceCheck.setChecked(element.isDifferentPrice());
	}
	
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_gastrosetelement;	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		TextChangeWatcher tw = new TextChangeWatcher();
		ElementCheckListener cl = new ElementCheckListener();
		nameEdit = (EditText)contentView.findViewById(R.id.lt_dlg_mem_gse1_etName);
		priceEdit = (EditText)contentView.findViewById(R.id.lt_dlg_mem_gse1_etPrice);
		obligatoryCheck = (CheckBox)contentView.findViewById(R.id.lt_dlg_mem_gse1_cbO);
		multiSelectCheck = (CheckBox)contentView.findViewById(R.id.lt_dlg_mem_gse1_cbW);
		differentPriceCheck = (CheckBox)contentView.findViewById(R.id.lt_dlg_mem_gse1_cbR);	
		attachFocusTouch(nameEdit);
		attachFocusTouch(priceEdit);
		// Filling runs before the listeners are attached, so these setChecked and setText calls do
		// not reach ElementCheckListener or the text watcher.
		fillFields();
		nameEdit.addTextChangedListener(tw);
		priceEdit.addTextChangedListener(tw);
		obligatoryCheck.setOnCheckedChangeListener(cl);
		multiSelectCheck.setOnCheckedChangeListener(cl);
		differentPriceCheck.setOnCheckedChangeListener(cl);
		priceEdit.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.ZERO));
		// Reset after filling, so the values loaded from the element do not count as a user edit.
		dirty = false;
		nameEdit.requestFocus();
		return dialog;
	}
	
	/**
	 * refreshListener becomes completionListener, which both onOk and onCancelClick call; passing
	 * null would make either button throw.
	 */
	public void setup(MelviLixComponent element, ResourceProvider refreshListener, ResultCallback callback) {
		this.element = element;
		this.completionListener = refreshListener;
		this.callback = callback;
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.lt_dialog_mem_gse1_title);
	}
	
	@Override
	protected void onOk() {
		keyboardManager.removeListener(MelviLixElementDialog.this);
		try {
			readInput();
			completionListener.refresh();
			if (callback != null) callback.onSuccess(null); 
			dismiss();
		} catch (CodedException e) {
			// The dialog stays open, and the element is untouched because readInput validates
			// before any setter runs.
			AppContext.getDialogs().showCancellable(
				getActivity(), 
				getString(R.string.lt_dialog_mem_gse1_notvalid), 
				e.getMessage(), 
				new CancelHandler(this)
			);
		}
	}
	
	@Override
	protected void onCancelClick() {
		super.onCancelClick();
		// Cancel also reports onSuccess, so the caller reacts the same way to both ways of
		// closing.
		if (callback != null) callback.onSuccess(null); 
		completionListener.refresh();		
	}
}
