/*
 * Edits a VAT rate's value, its letter group (A-G or none) and two mutually exclusive flags,
 * tax-free and technical zero, then saves after a permission check. setVatRate supplies the rate
 * and loads the full rate list before createDialog fills the views from them. Once permission is
 * given, applyWindowFlags runs saveFields, which validates the input and prepares a letter change,
 * and then checkVatRate. It then saves the rate and applies that change before notifying the
 * listener. The two checkbox listeners keep the flags exclusive and lock the rate field at 0.00
 * while either flag is set.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.ValidationException;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.permissions.ActionCallback;
import pl.com.galnolix.android.permissions.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import decimal.Amounts;
import pl.com.galnolix.vat.VatRateChange;

/**
 * Dialog do edycji stawki VAT.
 */
public class TDialogMem_VatRate extends TDialogMem_Base {
	/**
	 * vatRates is read once in setVatRate and used for letter lookups. change is filled by
	 * saveFields and applied only after the rate row is saved.
	 */
	private VatRate vatRate = null;
	private VatRateList vatRates = null;
	private BarcodeFormatStore store = null;
	private ChangeListener2 listener = null;

	/**
	 * Kept as fields so that each checkbox listener can detach and then reattach the other one.
	 */
	private TaxFreeListener taxFreeListener;
	private TechZeroListener techZeroListener;
	
	private EditText rateView = null;
	private CheckBox taxFreeBox = null;
	private CheckBox techZeroBox = null;
	private Spinner letterSpinner = null;
	private VatRateChange change = null;
	
	public TDialogMem_VatRate(DialogInterface.OnCancelListener cancelListener) {
		super();
		this.cancelListener2 = cancelListener;
		
		if( AppServices.getApplication().getConfiguration().getDeviceInfo().isAnyOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax) ) {
			setFullHeight(true);
		}
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Dialog dlg = super.createDialog(savedInstanceState);
        TextChangeListener changeListener = new TextChangeListener();

		rateView = (EditText)contentView.findViewById(R.id.lt_dlg_vr_tvRate);
		letterSpinner = (Spinner)contentView.findViewById(R.id.lt_dlg_vr_spVatLetter);
		taxFreeBox = (CheckBox)contentView.findViewById(R.id.lt_dlg_vr_cbIsTaxFree);
		techZeroBox = (CheckBox)contentView.findViewById(R.id.lt_dlg_vr_cbIsTechZero);
		
		// Spinner na litery grupy VAT.
		String spinnerAdapterData[] = x().getStringArray(R.array.vat_rate_letter);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(s(), selectedItemLayout, spinnerAdapterData);
		spinnerAdapter.setDropDownViewResource(dropdownItemLayout);
		letterSpinner.setAdapter(spinnerAdapter);

		registerEditText((EditText)rateView);
		rateView.setOnFocusChangeListener(this);

		showBlurredBackground();
		
		TAppAndroPos pos = TAppAndroPos.getInstance();
		
		// Under edit restrictions without an override, only the value layout is disabled. Saving
		// still goes through the permission check.
		if( ! pos.isRestrictionOverridden() && pos.hasEditRestrictions() ) {
			ViewUtils.setEnabled(contentView.findViewById(R.id.lt_dlg_vr_layValue), false);
		}

		taxFreeListener = new TaxFreeListener();
		techZeroListener = new TechZeroListener();
		
		taxFreeBox.setOnCheckedChangeListener(taxFreeListener);
		techZeroBox.setOnCheckedChangeListener(techZeroListener);
		
		rateView.setSelectAllOnFocus(true);
		rateView.setSelection(0);
		
		rateView.addTextChangedListener(changeListener);
		letterSpinner.setOnItemSelectedListener(new SpinnerListener());
		// Cleared last so that filling the fields doesn't mark the dialog modified.
		modified = false;
		return dlg;
	}

	/**
	 * Must run before createDialog, since showBlurredBackground reads both vatRate and vatRates.
	 */
	public void setVatRate(VatRate vatRate, BarcodeFormatStore store, ChangeListener2 listener) {
		this.vatRate = vatRate;
		
		try {
			// If reading fails, vatRates stays null; showBlurredBackground then shows no group and
			// saveFields refuses to save.
			vatRates = store.getVatRates(true,true,true);
		} catch (DatabaseException e) {
			AppServices.getLogger().log(Level.SEVERE,
					"TDialogMem_VatRate: błąd odczytu listy stawek VAT. Zaraz pewnie poleci NullPointerException...", e);
		}
		this.store = store;
		this.listener = listener;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_vatrate;
	}
	
	@Override
	protected String registerKeyboardListener() {
		// A non-positive id marks a rate not yet stored, so the title then shows no id.
		if( vatRate.getId() <= 0 )
			return a(R.string.lt_dialog_mem_vr_newVatRate);

		return a(R.string.lt_dialog_mem_vr_vatRate) + " [id: " + vatRate.getId() + "]";
	}

	@Override
	protected void applyWindowFlags() {
		dialogRegistry.unregister(this);

		// When takeAction is false, missing EditVatRates permission is reported and nothing is
		// saved.
		ActionCallback actionCallback = new ActionCallback() {
			@Override
			public void actionPerformed(boolean takeAction) {
				if( takeAction ) {
					try {
						// A ValidationException from saveFields or checkVatRate stops before
						// anything is stored. The rate row is written first, then the letter
						// change from saveFields is applied.
						saveFields();
						checkVatRate(store, vatRate);
						store.saveVatRate(vatRate, false);
						store.applyVatRateChange(change);
						if( listener != null ) listener.onChanged();
						dismissAll();
					} catch(ValidationException ex) {
						AppServices.getMessageDialogs().showError(u(), a(R.string.lt_dialog_mem_vr_notvalid),
								ex.getMessage(), new DialogCallback(TDialogMem_VatRate.this));
						rateView.requestFocus();
					} catch(DatabaseException ex) {
			            AppServices.getMessageDialogs().showError(u(), a(R.string.app_err_DatabaseError),
			            		ex.getMessage(), new DialogCallback(TDialogMem_VatRate.this));
					}
				} else {
					TAppAndroPos.getInstance().getPermissionManager().reportNoPermission(ScreenType.EditVatRates, u(), null,
							new DialogCallback(TDialogMem_VatRate.this));
				}
			}
		};
		
		TAppAndroPos.getInstance().getPermissionManager().checkPermission(ScreenType.EditVatRates, u(), actionCallback);
	}
	
	private void showBlurredBackground() {
		// A loaded rate with either flag set shows 0.00 with the field locked. An unloaded rate
		// gets blank fields and position 0 (no group), and is marked new.
		if( vatRate.isLoaded() ) {
			if( vatRate.isTaxFree() || vatRate.isTechZero() ) {
				rateView.setText("0.00");
				rateView.setEnabled(false);
			} else {
				rateView.setText(vatRate.getRate().format("0.00"));
				rateView.setEnabled(true);
			}

			// Without a rate list the group falls back to null, which gives position 0.
			Character c = vatRates != null ? vatRates.getLetter(vatRate) : null;
			letterSpinner.setSelection(letterToIndex(c));
			
			taxFreeBox.setChecked(vatRate.isTaxFree());
			techZeroBox.setChecked(vatRate.isTechZero());
		} else {
			rateView.setText("");
			letterSpinner.setSelection(0);
			taxFreeBox.setChecked(false);
			techZeroBox.setChecked(false);
			vatRate.setNew(true);
		}
	}

	/**
	 * Checks run in this order: missing rate list, empty text, unparsable number. The flags are
	 * copied from the boxes only after the rate parses.
	 */
	private void saveFields() throws ValidationException {
		String sRate = this.rateView.getText().toString();
		
		if( vatRates == null )
			throw new ValidationException(a(R.string.app_err_DatabaseError));
		
		if( sRate.isEmpty() )
			throw new ValidationException(a(R.string.lt_dialog_mem_vr_nameIsEmpty));
		
		try {
			vatRate.setRate(Amounts.parse(sRate));
		} catch(NumberFormatException ex) {
			throw new ValidationException(a(R.string.lt_dialog_mem_vr_notvalid), -1);
		}

		vatRate.setTaxFree(taxFreeBox.isChecked());
		vatRate.setTechZero(techZeroBox.isChecked());

		// Grupa VAT jest w zakresie A -- G lub jest NULL.
		Character letter = indexToLetter(letterSpinner.getSelectedItemPosition());

		// Giving a technical-zero rate a group requires an existing rate with value 0 that already
		// has a group strictly before the target. For example, current C allows target E but
		// rejects B or C.
		if( letter != null && techZeroBox.isChecked() ) {
			VatRate techZeroRate = vatRates.findByRateValue(0);
			if( techZeroRate == null )
				throw new ValidationException(a(R.string.lt_dialog_mem_vr_onlyTechZero));

			Character currentGroup = vatRates.getLetter(techZeroRate);
			if( currentGroup == null )
				throw new ValidationException(a(R.string.lt_dialog_mem_vr_onlyWitchNoLetter));

			// Znaczy, że grupa obecna TechZero ma mniejszy rank niż docelowa.
			if( currentGroup.charValue() >= letter.charValue() )
				throw new ValidationException(a(R.string.lt_dialog_mem_vr_techZeroInvalidLetter));
		}
		
		// assignLetter is also called with null when no group is picked. The result is kept in
		// change for applyWindowFlags.
		change = vatRates.assignLetter(letter, vatRate);
	}

	/**
	 * Rejects a rate value equal to that of any rate with another id, then rejects any value of
	 * 10000 or more.
	 */
	private void checkVatRate(BarcodeFormatStore store, VatRate vatRate) throws DatabaseException, ValidationException {
		for( VatRate other : store.getVatRates(false, true, false).getItems() ) {
			if( other.getId().intValue() != vatRate.getId().intValue() ) {
				if( other.getRateValue() == vatRate.getRateValue() )
					throw new ValidationException(a(R.string.lt_dialog_mem_vr_nameExists), -1);
			}
		}
		
		if( vatRate.getRateValue() >= 10000 )
			throw new ValidationException(a(R.string.lt_dialog_mem_vr_rateExceeds100Perc), -1);
	}

	private int letterToIndex(Character c) {
		if( c == null )
			return 0;
		
		// Works on the char code: 'A' (65) gives 1 and 'G' (71) gives 7, matching indexToLetter.
		// Codes above 71 subtract 70 instead.
		int toret = c.charValue();
		
		if( toret > 71 )
			return toret - 70;
		else
			return toret - 64;
	}

	/**
	 * Position 0, and any position outside 1-7, gives null, meaning no group.
	 */
	private Character indexToLetter(int pos) {
		switch( pos ) {
		case 1: return Character.valueOf('A');
		case 2: return Character.valueOf('B');
		case 3: return Character.valueOf('C');
		case 4: return Character.valueOf('D');
		case 5: return Character.valueOf('E');
		case 6: return Character.valueOf('F');
		case 7: return Character.valueOf('G');
		}
		
		return null;
	}

	/**
	 * Checking tax-free forces the rate to 0.00 and locks the field. Unchecking blanks the field
	 * and unlocks it. Either way, onFieldChanged marks the edit.
	 */
	private class TaxFreeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onFieldChanged();
			
			if( isChecked ) {
				rateView.setText("0.00");
				rateView.requestFocus();

				// Odpala się onCheckedChanged na rzecz techZerBox.
				techZeroBox.setOnCheckedChangeListener(null);
				techZeroBox.setChecked(false);
				techZeroBox.setOnCheckedChangeListener(techZeroListener);
			} else {
				rateView.setText("");
				rateView.clearFocus();
			}
			
			rateView.setEnabled(! isChecked);
		}
	}
	
	/**
	 * Mirror of TaxFreeListener with the two boxes' roles swapped. Checking technical zero clears
	 * tax-free silently, for the same reason.
	 */
	private class TechZeroListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onFieldChanged();
			if( isChecked ) {
				rateView.setText("0.00");
				rateView.requestFocus();

				// Odpala się onCheckedChanged na rzecz taxFreeBox.
				taxFreeBox.setOnCheckedChangeListener(null);
				taxFreeBox.setChecked(false);
				taxFreeBox.setOnCheckedChangeListener(taxFreeListener);
			} else {
				rateView.setText("");
				rateView.clearFocus();
			}
			
			rateView.setEnabled(! isChecked);
		}
	}
}
