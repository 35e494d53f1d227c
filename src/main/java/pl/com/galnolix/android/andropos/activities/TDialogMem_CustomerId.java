/*
 * Collects a customer's tax or personal identifier in a dialog and stores it on the Customer
 * passed to configure. createDialog loads the current id type and code into the check boxes and
 * text field, where CheckBoxGroup keeps at most one box checked and tapping the field opens a
 * TDialogNum keypad. applyWindowFlags runs validateInput, which checks the code and writes it back
 * with setId, then shows it on the customer display and fires the refresh, cancel and result
 * callbacks. configure must run before createDialog, because refreshCheckBoxes reads customer.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.core.Customer;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import app.util.ResultCallback;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.db.query.QueryFilter;
import pl.com.galnolix.android.db.query.QueryFilters;
import app.catalog.CustomerField;
import pl.com.galnolix.android.db.types.CustomerIdType;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;
import pl.com.galnolix.display.CustomerDisplay;
import pl.com.galnolix.display.DisplayException;
import pl.com.galnolix.display.DisplayLine;
import pl.com.galnolix.display.DisplayLine.DisplayAlignment;
import pl.com.galnolix.display.DisplayLines;
import pl.com.galnolix.money.amount.Amount;
import pl.com.galnolix.text.util.NumberUtils;

public class TDialogMem_CustomerId extends TDialogMem_Base implements View.OnClickListener {
	
	/**
	 * The id code field; createDialog casts it to EditText, so the layout view must be one.
	 */
	private TextView			codeView		= null;
	private CheckBox			nipBox;
	private CheckBox			peselBox;
	private CheckBox			regonBox;
	private CheckBox			otherBox;	
	private CheckBoxGroup       checkBoxGroup;

	private ResultCallback		callback		= null;
	private Customer			customer		= null;

	/**
	 * Opens a TDialogNum keypad prompting for a NIP and copies the raw entered text into codeView;
	 * the entry is checked later, in validateInput.
	 */
	private void showBlurredBackground() {
		TDialogNum.NumberInputListener listener = new TDialogNum.NumberInputListener() {
			@Override
			public void onClosed() {
				// Clears the base class click guard when the keypad closes, so tapping the code
				// field can open it again.
				resetClickGuard();
			}

			@Override
			public void onValueEntered(String value) {

			}

			@Override
			public void onQuantityEntered(Amount result, String raw, String displayValue) {
				codeView.setText(raw);
			}
		};

		TDialogNum dialog = new TDialogNum(
				getString(R.string.activity_cr_SrchEnterNip),
				"", 0,
				false,
				"",
				true,
				false,
				false,
				true,
				listener,
				false
		);
		// Turns the letter keys on only when the device reports no hardware keyboard.
		dialog.setAbcEnabled(!TAppAndroPos.getInstance().getDeviceInfo().isKeyboardPresent());
		dialog.show(getFragmentManager(), "");
	}

	/**
	 * Replaces the customer display contents with four centred rows: the id type label, a blank
	 * row, the code and another blank row.
	 */
	private void sendToDisplay() {
		CustomerDisplay cdisp = TAppAndroPos.getInstance().getCustomerDisplay();
		cdisp.clear();
        int stringId;
		switch (customer.getIdType()) {
			case id01_Nip :
				stringId = R.string.lt_dialog_mem_ci_pnip;
				break;
			case id02_Pesel:
				stringId = R.string.lt_dialog_mem_ci_ppesel;
				break;					
			case id03_Regon:
				stringId = R.string.lt_dialog_mem_ci_pregon;
				break;					
			case id09_Other:
				stringId = R.string.lt_dialog_mem_ci_pother;
				break;						
			// None, and any other value, uses the lt_dialog_mem_ci_iother label.
			case id00_None:
			default:
				stringId = R.string.lt_dialog_mem_ci_iother;
				break;					
		}
		ArrayList<DisplayLine> lines = new ArrayList<DisplayLine>();
		lines.add(DisplayLines.create(getString(stringId), DisplayAlignment.CENTER, 0, true, false));
		lines.add(DisplayLines.create("", DisplayAlignment.CENTER, 1, true, false));
		lines.add(DisplayLines.create(customer.getIdCode(), DisplayAlignment.CENTER, 2, true, false));
		lines.add(DisplayLines.create("", DisplayAlignment.CENTER, 3, true, false));
		try {
			cdisp.showLines(lines.toArray(new DisplayLine[lines.size()]));
		} catch (DisplayException e) {
			AppServices.logger().log(Level.SEVERE, "Błąd wysłania rozkazu na wyświetlacz", e);
		}
	}
	
	/**
	 * Loads the customer's id type and code into the widgets; a type of id00_None checks the NIP
	 * box, so a new customer starts on NIP.
	 */
	private void refreshCheckBoxes() {
		CustomerIdType id = customer.getIdType();
		if (id == CustomerIdType.id00_None) {
			id = CustomerIdType.id01_Nip;
		}
		for (CheckBox checkBox : checkBoxGroup.getBoxes()) {
			// The group listener is detached while setting each box, so these programmatic changes
			// do not uncheck the other boxes.
			checkBox.setOnCheckedChangeListener(null);
			if (checkBox == nipBox) {
				checkBox.setChecked(id == CustomerIdType.id01_Nip);
			} else if (checkBox == peselBox) {
				checkBox.setChecked(id == CustomerIdType.id02_Pesel);
			} else if (checkBox == regonBox) {
				checkBox.setChecked(id == CustomerIdType.id03_Regon);
			} else if (checkBox == otherBox) {
				checkBox.setChecked(id == CustomerIdType.id09_Other);
			} else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(checkBoxGroup);
		}
		codeView.setText(customer.getIdCode());
	}

	/**
	 * Reads the checked box in group order and throws ValidationException with a localized message
	 * when the input is rejected; it saves the result with setId only if every check passes.
	 */
	private void validateInput() throws ValidationException {
		CustomerIdType id = CustomerIdType.id00_None;
		for (CheckBox checkBox : checkBoxGroup.getBoxes()) {
			if (checkBox.isChecked()) {
				if (checkBox == nipBox) {
					id = CustomerIdType.id01_Nip;
					break;
				} else if (checkBox == peselBox) {
					id = CustomerIdType.id02_Pesel;
					break;
				} else if (checkBox == regonBox) {
					id = CustomerIdType.id03_Regon;
					break;
				} else if (checkBox == otherBox) {
					id = CustomerIdType.id09_Other;
					break;
				}
			}
		}
		// CheckBoxGroup allows unchecking the last box, leaving none selected, so that case is
		// rejected here.
		if (id == CustomerIdType.id00_None) {
			throw new ValidationException(getString(R.string.lt_dialog_mem_ci_errIdNotSelected));
		}
		String code = codeView.getText().toString();
		// An empty code clears the type, skipping the NIP and PESEL checks, so the customer is
		// saved as id00_None with an empty code.
		if (code.isEmpty()) {
			id = CustomerIdType.id00_None;
		}
		if (id == CustomerIdType.id01_Nip) {
			if (!NumberUtils.isNipValid(code)) {
				throw new ValidationException(getString(R.string.lt_dialog_mem_ci_errNipNotValid));
			}

			// Link the customer record whose NIP digits match the entered ones
			try {
				// Compares digits only, so "123-456-78-90" and "1234567890" match the same stored
				// NIP; the first matching row's CustomerId is linked to the customer.
				String trimmed = code.replaceAll("[^0-9]", "");
				if (trimmed.length() > 0) {
					CustomerField[] fields = {CustomerField.cfCustomerId, CustomerField.cfNip};
					Cursor cursor = TAppAndroPos.getInstance().getDatabase().query(fields, CustomerField.cfNip, false, new QueryFilter[] {
							QueryFilters.forNip(trimmed)});
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String nip = cursor.getString(cursor.getColumnIndex("Nip"));
						int custid = cursor.getInt(cursor.getColumnIndex("CustomerId"));
						String compare = nip.replaceAll("[^0-9]", "");

						if (trimmed.equals(compare)) {
							customer.setCustomerId(custid);
							break;
						}
						cursor.moveToNext();
					}
				}
			} catch (DatabaseException e) {
				// A database error only loses the link; validation still succeeds and setId runs.
				e.printStackTrace();
			}
		}
		if (id == CustomerIdType.id02_Pesel) {
			// A PESEL must be exactly 11 digits: a 10-digit code or one with a letter is rejected.
			if (code.length() != 11 || NumberUtils.containsInvalidChars(code, NumberUtils.DIGIT_CHARS)) {
				throw new ValidationException(getString(R.string.lt_dialog_mem_ci_errPeselNotValid));			
			}
		}
		customer.setId(id, code);
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Dialog dialog = super.createDialog(savedInstanceState);
		codeView  = (TextView) contentView.findViewById(R.id.lt_dlg_mem_ci_etCode);
		nipBox    = (CheckBox) contentView.findViewById(R.id.lt_dlg_mem_ci_cbNip);
		peselBox  = (CheckBox) contentView.findViewById(R.id.lt_dlg_mem_ci_cbPesel);
		regonBox  = (CheckBox) contentView.findViewById(R.id.lt_dlg_mem_ci_cbRegon);
		otherBox  = (CheckBox) contentView.findViewById(R.id.lt_dlg_mem_ci_cbOther);
		DeviceModel model = TAppAndroPos.getInstance().getDeviceInfo().getModel();
		if (model.isOneOf(
				DeviceModel.K17_NextOnline,
				DeviceModel.K19_One,
				DeviceModel.K30_NextPro,
				DeviceModel.K31_OnePro,
				DeviceModel.Sunmi,
				DeviceModel.SunmiPortrait))
		{
			peselBox.setVisibility(View.GONE);
			regonBox.setVisibility(View.GONE);
			otherBox.setVisibility(View.GONE);
		}
		// The cast requires the layout's code view to be an EditText.
		registerEditText((EditText)codeView);
		codeView.setOnFocusChangeListener(this);
		codeView.setSelectAllOnFocus(false);
		codeView.setOnClickListener(this);

		// The group attaches itself as the listener of all four boxes, so it must exist before
		// refreshCheckBoxes sets and reattaches listeners.
		checkBoxGroup = new CheckBoxGroup(nipBox, peselBox, regonBox, otherBox);

		refreshCheckBoxes();
		((EditText) codeView).selectAll();
		// Clears the base class flag after the fields are filled, so the loaded values start out
		// unmodified.
		this.modified = false;
		return dialog;
	}

	/**
	 * Stores the listeners and the customer to edit; must be called before the dialog is created.
	 */
	public void configure(DialogInterface.OnCancelListener cancellistener, Customer customerB, ResultCallback resultCallback) {
		this.cancelListener2 = cancellistener;
		this.customer = customerB;
		this.callback = resultCallback;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_customerid;
	}

	@Override
	protected String registerKeyboardListener() {
		return getString(R.string.lt_dialog_mem_ci_title);
	}

	/**
	 * Validates first so the customer is updated before it is shown on the display and before the
	 * callbacks run; on a validation error it shows an alert, keeps the dialog open and refocuses
	 * the code field.
	 */
	@Override
	protected void applyWindowFlags() {
		this.dialogRegistry.unregister(TDialogMem_CustomerId.this);
		try {
			validateInput();
			sendToDisplay();

			if (refreshListener != null) refreshListener.refresh();
			if (cancelListener2 != null) cancelListener2.onCancel(null);
			if (callback != null) callback.onResult(null);
			TDialogMem_CustomerId.this.dismiss();
		} catch (ValidationException e) {
			AppServices
			.alerts()
			.showAlert(getActivity(), getString(R.string.lt_dialog_mem_ci_errTitleNotValid), e.getMessage(),
					new DialogCallback(TDialogMem_CustomerId.this));
			codeView.requestFocus();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == codeView) {
			showBlurredBackground();
		}
	}

	private class CheckBoxGroup implements CompoundButton.OnCheckedChangeListener {

		private final CheckBox[] 		boxes;

		private CheckBoxGroup(CheckBox... checkBoxes) {
			this.boxes = checkBoxes;
			for (CheckBox checkBox : boxes) {
				checkBox.setOnCheckedChangeListener(this);
			}
		}

		private CheckBox[] getBoxes() { return boxes; }

		/**
		 * Keeps at most one box of the group checked.
		 *
		 * @param compoundButton
		 * @param checked
		 */
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			// Only checking a box clears the others; unchecking is passed through, which can leave
			// no box checked. Listeners are detached around each setChecked so this handler does
			// not run again for those boxes.
			if (checked) {
				for (CheckBox checkBox : boxes) {
					if (checkBox != compoundButton){
						checkBox.setOnCheckedChangeListener(null);
						checkBox.setChecked(false);
						checkBox.setOnCheckedChangeListener(this);
					}
				}
			}
		}
	}
}
