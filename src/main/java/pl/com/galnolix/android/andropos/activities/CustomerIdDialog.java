/*
 * Lets the user pick a customer tax identifier kind (NIP, PESEL, REGON or other), enter its code,
 * and store both on the receipt editor given to setCallbacks. The four check boxes behave as a
 * single-choice group through the inner listener, and onCreateDialog presets them from the
 * editor's current type, defaulting to NIP. Tapping the code field opens a numpad whose confirmed
 * text replaces the field. On OK the input is validated, a NIP is matched against stored customers
 * to attach a customer id, the values are saved and shown on the customer display, and the
 * callbacks run before the dialog closes. setCallbacks must run before the dialog is created,
 * because updateCheckBoxes reads the editor.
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

import app.ui.AppContext;
import app.util.ResultCallback;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.TaxIdType;
import device2.DeviceTypeDetector;
import app.display.DisplayException;
import app.display.DisplayFactory;
import app.display.Field2;
import app.display.FieldDisplay;
import app.catalog.CodedException;
import app.filter.CustomerFilter;
import decimal.Decimal;
import app.receipt3.CancelHandler;
import app.receipt3.ReceiptEditor;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class CustomerIdDialog extends MemDialogBase implements View.OnClickListener {

	/**
	 * Declared as TextView but cast to EditText in onCreateDialog; it holds the identifier code
	 * the user types or confirms on the numpad.
	 */
	private TextView codeEdit = null;

	private CheckBox nipBox;
	private CheckBox peselBox;
	private CheckBox regonBox;
	private CheckBox otherBox;
	/**
	 * Created in onCreateDialog with the boxes in the order NIP, PESEL, REGON, other, and every
	 * loop over it follows that order.
	 */
	private CheckBoxGroup checkBoxGroup;
	
	private ResultCallback resultCallback = null;
	
	/**
	 * Receipt editor that receives the chosen type and code; it is also read to preset the
	 * controls and to fill the customer display.
	 */
	private ReceiptEditor customer = null;
	
	/**
	 * Throws CodedException with a localized message when no box is checked, the NIP is invalid or
	 * the PESEL is malformed. In those cases nothing is written to the editor.
	 */
	private void validateAndSave() throws CodedException {
		// określ wybrany typ identyfikatora
		TaxIdType taxIdType = TaxIdType.id00_None;
		for (CheckBox b : this.checkBoxGroup.getBoxes()) {
			if (b.isChecked()) {
				if (b == nipBox)
					taxIdType = TaxIdType.id01_Nip;
				else if (b == peselBox)
					taxIdType = TaxIdType.id02_Pesel;
				else if (b == regonBox)
					taxIdType = TaxIdType.id03_Regon;
				else if (b == otherBox)
					taxIdType = TaxIdType.id09_Other;
				else
					continue;
				// Stops at the first checked box, so if several were checked the earliest in group
				// order wins.
				break;
			}
		}
		// This runs before the empty-code check below, so a type must be selected even when the
		// code is blank.
		if (taxIdType == TaxIdType.id00_None) {
			throw new CodedException(getString(R.string.lt_dialog_mem_ci_errIdNotSelected));
		}
		// odczytaj wpisywany kod identyfikatora
		String code = this.codeEdit.getText().toString();
		// A blank code turns the type into id00_None, which skips the NIP and PESEL checks and
		// saves id00_None with an empty code.
		if (code.isEmpty())
			taxIdType = TaxIdType.id00_None;
		// sprawdź, czy kod odpowiada zarejestrowanemu klientowi
		if (taxIdType == TaxIdType.id01_Nip) {
			if (!StringUtils.isValidNip(code)) {
				throw new CodedException(getString(R.string.lt_dialog_mem_ci_errNipNotValid));
			}
			// odszukaj identyfikator klienta
			Cursor c = null;
			try {
				// Non-digits are stripped, e.g. "123-456-32-18" becomes "1234563218". Stored
				// values are stripped the same way below, so differently formatted NIPs still
				// match.
				String digits = code.replaceAll("[^0-9]", "");
				if (digits.length() > 0) {
					PosDatabase.CustomerColumn[] columns = new PosDatabase.CustomerColumn[]{
						PosDatabase.CustomerColumn.cfCustomerId, PosDatabase.CustomerColumn.cfNip};
					// Each returned row is compared digit for digit, and the first equal one sets
					// the customer id. If no row matches, the customer id is left as it was.
					c = TAppAndroPos.getInstance().getDatabase2().queryCustomers(
						columns, PosDatabase.CustomerColumn.cfNip, false, CustomerFilter.ofNip(digits));
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						String nip = c.getString(c.getColumnIndex("Nip"));
						int customerId = c.getInt(c.getColumnIndex("CustomerId"));
						if (digits.equals(nip.replaceAll("[^0-9]", ""))) {
							// odszukany klient odpowiada podanej wartości
							this.customer.setCustomerId(customerId);
							break;
						}
					}
				}
			} catch (DatabaseException e) {
				// A database failure is only printed. The NIP is still saved, just without a
				// customer id.
				e.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}
		// sprawdź, czy kod PESEL ma odpowiednia postać
		if (taxIdType == TaxIdType.id02_Pesel) {
			// A PESEL must be exactly 11 characters, all digits. For example, the 10-digit
			// "9001011234" is rejected. REGON and other codes are saved without any check.
			if (code.length() != 11 || StringUtils.containsOtherThan(code, StringUtils.DIGITS)) {
				throw new CodedException(getString(R.string.lt_dialog_mem_ci_errPeselNotValid));
			}
		}
		// zachowaj w paragonie
		customer.setTaxId(taxIdType, code);
	}
	
	/**
	 * Copies the editor's type and code into the controls. Each box's listener is detached while
	 * it is set, so the group does not react to these programmatic changes, and is reattached
	 * afterwards.
	 */
	private void updateCheckBoxes() {
		TaxIdType taxIdType = this.customer.getTaxIdType();
		if (taxIdType == TaxIdType.id00_None) {
			// domyślny typ to NIP
			taxIdType = TaxIdType.id01_Nip;
		}
		for (CheckBox b : checkBoxGroup.getBoxes()) {
			b.setOnCheckedChangeListener(null);
			if (b == nipBox) {
				b.setChecked(taxIdType == TaxIdType.id01_Nip);
			} else if (b == peselBox) {
				b.setChecked(taxIdType == TaxIdType.id02_Pesel);
			} else if (b == regonBox) {
				b.setChecked(taxIdType == TaxIdType.id03_Regon);
			} else if (b == otherBox) {
				b.setChecked(taxIdType == TaxIdType.id09_Other);
			} else {
				b.setChecked(false);
			}
			b.setOnCheckedChangeListener(checkBoxGroup);
		}
		this.codeEdit.setText(customer.getTaxId());
	}

    /**
     * Clears the customer display and writes four centred rows: the label for the type at row 0,
     * the code at row 2, and blank rows 1 and 3. The default label covers id00_None. Only runtime
     * errors from update are caught and logged.
     */
    private void showOnDisplay() {
        // uzyskaj dostęp do wyświetlacza klienta
        FieldDisplay display = TAppAndroPos.getInstance().getCustomerDisplay();
        // skasuj jego  zawartość
        display.clear();

        Field2.Alignment alignment = Field2.Alignment.CENTER;
        String lineStr = customer.getTaxId();

        int resId;
        switch (customer.getTaxIdType()) {
            case id01_Nip:
                resId = R.string.lt_dialog_mem_ci_pnip;
                break;
            case id02_Pesel:
                resId = R.string.lt_dialog_mem_ci_ppesel;
                break;
            case id03_Regon:
                resId = R.string.lt_dialog_mem_ci_pregon;
                break;
            case id09_Other:
                resId = R.string.lt_dialog_mem_ci_pother;
                break;
            default:
                resId = R.string.lt_dialog_mem_ci_iother;
                break;
        }

        List<Field2> fields = new ArrayList<Field2>();
        fields.add(DisplayFactory.createField(getString(resId), alignment, 0, true, false));
        fields.add(DisplayFactory.createField("", alignment, 1, true, false));
        fields.add(DisplayFactory.createField(lineStr, alignment, 2, true, false));
        fields.add(DisplayFactory.createField("", alignment, 3, true, false));

        try {
            // wyślij rozkaz wyświetlenia tekstu na wyświetlaczu
            display
                    .update(fields.toArray(new Field2[fields.size()]));
        } catch (RuntimeException e) {
            // zapisz błąd w logu
            AppContext.getLogger().log(Level.SEVERE, "Błąd wysłania rozkazu na wyświetlacz", e);
        }
    }

    /**
     * A confirmed numpad value replaces the code field. Cancelling the numpad calls onResult.
     * Letter input is enabled only when the device reports no hardware keyboard.
     */
    private void openNipSearch() {
		NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
			@Override
			public void onValueChanged(String text) {
			}
			@Override
			public void onConfirm(Decimal value, String text, String username) {
				codeEdit.setText(text);
			}
			@Override
			public void onCancel2() {
				onResult();
			}
		};
        NumpadDialog nd = new NumpadDialog(getString(R.string.activity_cr_SrchEnterNip), "", 0, false, 
        		"", true, false, false, true, listener, false);
		nd.setAbcEnabled(!AppContext.getInstance().getDeviceInfo().isKeyboardPresent());
		// wyświetl okno dialogowe
		nd.show(getParentFragmentManager(), "");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// pozwól klasie bazowej wygenerować okno dialogowe
		Dialog result = super.onCreateDialog(savedInstanceState);
		// zachowaj uchwyty do ważnych komponentów
		this.codeEdit = (TextView)this.contentView.findViewById(R.id.lt_dlg_mem_ci_etCode);
		this.nipBox = (CheckBox)contentView.findViewById(R.id.lt_dlg_mem_ci_cbNip);
		this.peselBox = (CheckBox)this.contentView.findViewById(R.id.lt_dlg_mem_ci_cbPesel);
		this.regonBox = (CheckBox)this.contentView.findViewById(R.id.lt_dlg_mem_ci_cbRegon);
		this.otherBox = (CheckBox)this.contentView.findViewById(R.id.lt_dlg_mem_ci_cbOther);
		// On the listed device types only the NIP box stays visible. The hidden boxes remain in
		// the group and keep whatever state updateCheckBoxes gives them.
		if (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(
				DeviceTypeDetector.DeviceType.K17_NextOnline, DeviceTypeDetector.DeviceType.K19_One,
				DeviceTypeDetector.DeviceType.K30_NextPro, DeviceTypeDetector.DeviceType.K31_OnePro,
				DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait)) {
			// ukryj zbędne pola
			this.peselBox.setVisibility(CheckBox.GONE);
			this.regonBox.setVisibility(CheckBox.GONE);
			this.otherBox.setVisibility(CheckBox.GONE);
		}
		// obsłuż wejście i wyjście z pola wprowadzania NIP
		attachFocusTouch((EditText)codeEdit);
		this.codeEdit.setOnFocusChangeListener(this);
		((EditText) codeEdit).setSelectAllOnFocus(false);
		((EditText) codeEdit).setOnClickListener(this);
		// ustaw sterowanie grupa przycisków
		this.checkBoxGroup = new CheckBoxGroup(new CheckBox[]{this.nipBox, this.peselBox, this.regonBox, this.otherBox});
		// ustal początkowe wartości checkboxów
		updateCheckBoxes();
		// zaznacz zawartość pola
		((EditText)this.codeEdit).selectAll();
		
		// na razie brak modyfikacji
    	this.dirty = false;

    	// zwróć wstępnie wygenerowane okno dialogowe
		return result;
	}

	/**
	 * Stores the cancel listener in the base class field, along with the editor that is read and
	 * written and the callback notified after a successful save.
	 */
	public void setCallbacks(DialogInterface.OnCancelListener cancelListener, ReceiptEditor customer, ResultCallback onOkListener) {
		this.cancelListener = cancelListener;
		this.customer = customer;
		this.resultCallback = onOkListener;
	}
	
	@Override
	public void onClick(View view) {
		// Only a click on the code field opens the numpad.
		if (view == this.codeEdit) {
			openNipSearch();
		}
	}

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_customerid;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.lt_dialog_mem_ci_title);
    }

    /**
     * Order on success: validate and save, refresh the customer display, refresh the completion
     * listener, call the cancel listener with a null dialog, notify the result callback with null,
     * then dismiss. On a validation error a message box is shown, focus returns to the code field,
     * and the dialog stays open.
     */
    @Override
    protected void onOk() {
        // ukryj klawiaturę
        hideSoftInput(getDialog());
        // sprawdź i zapisz wartości
        try {

            validateAndSave();

            // zaktualizuj wyświetlacz klienta
            showOnDisplay();

            // wywołaj funkcje zwrotne
            if (this.completionListener != null)
                this.completionListener.refresh();
            // The cancel listener is called here even though the save succeeded.
            if (super.cancelListener != null)
                cancelListener.onCancel(null);
            if (this.resultCallback != null)
                this.resultCallback.onSuccess(null);
        } catch (CodedException e) {
            // wyświetl okno z komunikatem
            AppContext
                    .getDialogs()
                    .showMessage(getActivity(), getString(R.string.lt_dialog_mem_ci_errTitleNotValid),
                            e.getMessage(), new CancelHandler(this));
            // ustaw focus na polu
            this.codeEdit.requestFocus();
            return;
        }
        // zakończ okno dialogowe
        dismiss();
    }

	/**
	 * Keeps at most one box checked. Unchecking the checked box leaves none selected, and
	 * validateAndSave then rejects the input.
	 */
	private class CheckBoxGroup implements CompoundButton.OnCheckedChangeListener {

		private final CheckBox[] boxes;
		
		private CheckBoxGroup(CheckBox ...boxes) {
			this.boxes = boxes;
			for (CheckBox b : this.boxes) {
				b.setOnCheckedChangeListener(this);
			}
		}
		
		private CheckBox[] getBoxes() {
			return this.boxes;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
			if (isChecked) {
				// zakładamy, że maksymalnie jeden przycisk może być wybrany
				for (CheckBox cb : this.boxes) {
					if (cb != checkBox) {
						// Detaching before unchecking stops each change from calling back into
						// this listener.
						cb.setOnCheckedChangeListener(null);
						cb.setChecked(false);
						cb.setOnCheckedChangeListener(this);
					}
				}
			}
		}
		
	}
}
