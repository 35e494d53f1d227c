/*
 * Edits a unit's name and one of six precision steps in a dialog, then saves the unit after a
 * permission check. setUnit must supply the unit and store before createDialog, which looks up the
 * views, fills them from the unit and attaches change listeners. When permission is granted,
 * applyWindowFlags copies the fields into the unit and rejects a name already used by another
 * unit. It then saves through the store, notifies the listener and dismisses the dialog.
 * Validation and database errors are shown in an error dialog and leave this one open.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.database.model.Unit;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.permissions.ActionCallback;
import pl.com.galnolix.android.permissions.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;

/**
 * Dialog do edycji nazwy jednostki miary.
 */
public class TDialogMem_UnitName extends TDialogMem_Base {
	/**
	 * Set only by setUnit. saveFields edits unit in place, so the object is changed even when the
	 * later uniqueness check rejects the save.
	 */
	private Unit unit = null;
	private BarcodeFormatStore units = null;
	private ChangeListener2 listener = null;

	private TextView nameView = null;
	private Spinner precisionSpinner = null;

	public TDialogMem_UnitName(DialogInterface.OnCancelListener listener) {
		super();
		this.cancelListener2 = listener;
		
		// Sunmi portrait and Pax devices get the full-height layout.
		if( AppServices.getApplication().getConfiguration().getDeviceInfo().isAnyOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax) ) {
			setFullHeight(true);
		}
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Dialog dlg = super.createDialog(savedInstanceState);
        TextChangeListener changeListener = new TextChangeListener();

		nameView = (TextView)contentView.findViewById(R.id.lt_dlg_un_tvName);
		precisionSpinner = (Spinner)contentView.findViewById(R.id.lt_dlg_un_spPrecission);

		registerEditText((EditText)nameView);
		nameView.setOnFocusChangeListener(this);
		
		// Spinner positions 0-5 correspond to the precision codes in the switches of
		// showBlurredBackground and saveFields. Reordering this list means changing both switches
		// together.
		ArrayList<String> spinnerAdapterData = new ArrayList<String>();
		spinnerAdapterData.add("1");
		spinnerAdapterData.add("0.5");
		spinnerAdapterData.add("0.25");
		spinnerAdapterData.add("0.1");
		spinnerAdapterData.add("0.01");
		spinnerAdapterData.add("0.001");

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(u(), selectedItemLayout, spinnerAdapterData);
		spinnerAdapter.setDropDownViewResource(dropdownItemLayout);
		precisionSpinner.setAdapter(spinnerAdapter);

		showBlurredBackground();

		// Under edit restrictions without an override, everything is disabled, then the
		// lt_dialog_mem container is re-enabled and the OK button disabled again, so the order of
		// these three calls matters.
		if( TAppAndroPos.getInstance().hasEditRestrictions() && !TAppAndroPos.getInstance().isRestrictionOverridden() ) {
			ViewUtils.setEnabled(contentView, false);
			ViewUtils.setEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
			ViewUtils.setEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
		}
		
		nameView.addTextChangedListener(changeListener);
		precisionSpinner.setOnItemSelectedListener(new SpinnerListener());
		// Cleared after the fields are filled and the listeners attached, so the loaded values
		// don't count as an edit.
		modified = false;
		
		nameView.requestFocus();

		return dlg;
	}

	/**
	 * Must be called before createDialog, which reads unit straight away through
	 * showBlurredBackground.
	 */
	public void setUnit(Unit unit, BarcodeFormatStore units, ChangeListener2 listener) {
		this.unit = unit;
		this.units = units;
		this.listener = listener;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_unitname;
	}

	@Override
	protected String registerKeyboardListener() {
		// A non-positive id marks a unit not yet stored, so the title then shows no id.
		if( unit.getId() <= 0  )
			return a(R.string.lt_dialog_mem_un_newUnitName);

		return a(R.string.lt_dialog_mem_un_unitName) + " [id: " + unit.getId() + "]";
	}

	@Override
	protected void applyWindowFlags() {
		dialogRegistry.unregister(this);

		// The save runs only inside this callback. When takeAction is false, missing EditUnitNames
		// permission is reported instead.
		ActionCallback actionCallback = new ActionCallback() {
			@Override
			public void actionPerformed(boolean takeAction) {
				if( takeAction ) {
					try {
						// Order matters: the fields must be in unit before the uniqueness check,
						// and the listener call and dismissal only follow a successful save.
						saveFields();
						checkNameUnique(units, unit);
						units.saveUnit(unit, false);
						if( listener != null ) listener.onChanged();
						dismissAll();
					} catch(ValidationException ex) {
						AppServices.getMessageDialogs().showError(u(), a(R.string.lt_dialog_mem_un_notvalid),
								ex.getMessage(), new DialogCallback(TDialogMem_UnitName.this));
						nameView.requestFocus();
					} catch(DatabaseException ex) {
			            AppServices.getMessageDialogs().showError(u(), a(R.string.app_err_DatabaseError),
			            		ex.getMessage(), new DialogCallback(TDialogMem_UnitName.this));
					}
				} else {
					TAppAndroPos.getInstance().getPermissionManager().reportNoPermission(ScreenType.EditUnitNames, u(), null,
							new DialogCallback(TDialogMem_UnitName.this));
				}
			}
		};
		
		TAppAndroPos.getInstance().getPermissionManager().checkPermission(ScreenType.EditUnitNames, u(), actionCallback);
	}

	private void showBlurredBackground() {
		nameView.setText(unit.getName());
		
		// Maps the stored precision code to a spinner position, e.g. 99 gives position 1 ("0.5").
		// Any unlisted code shows position 5 and is therefore saved back as -3.
		switch( unit.getPrecision() ) {
		case 0: precisionSpinner.setSelection(0); break;
		case 99: precisionSpinner.setSelection(1); break;
		case 98: precisionSpinner.setSelection(2); break;
		case -1: precisionSpinner.setSelection(3); break;
		case -2: precisionSpinner.setSelection(4); break;
		case -3: precisionSpinner.setSelection(5); break;
		default: precisionSpinner.setSelection(5); break;
		}
	}

	/**
	 * Rejects an empty name (whitespace alone passes), then writes the name and the reverse of the
	 * precision mapping into unit.
	 */
	private void saveFields() throws ValidationException {
		String sName = nameView.getText().toString();
		
		if( sName.isEmpty() )
			throw new ValidationException(a(R.string.lt_dialog_mem_un_nameIsEmpty));
		
		unit.setName(sName);
		
		switch( precisionSpinner.getSelectedItemPosition() ) {
		case 0: unit.setPrecision(0); break;
		case 1: unit.setPrecision(99); break;
		case 2: unit.setPrecision(98); break;
		case 3: unit.setPrecision(-1); break;
		case 4: unit.setPrecision(-2); break;
		case 5: unit.setPrecision(-3); break;
		default: unit.setPrecision(-3); break;
		}
	}
	
	/**
	 * Fails on the first unit with another id and an exactly equal, case-sensitive name. The
	 * unit's own id is skipped, so keeping its current name passes.
	 */
	private void checkNameUnique(BarcodeFormatStore units, Unit unit) throws DatabaseException, ValidationException {
		for( Unit other : units.getUnits(false, true, false).getItems() ) {
			if( other.getId().intValue() != unit.getId().intValue() ) {
				if( other.getName().equals(unit.getName()) )
					throw new ValidationException(a(R.string.lt_dialog_mem_un_nameExists) + ": \"" + other.getName() + "\".", -1);
			}
		}
	}
}
