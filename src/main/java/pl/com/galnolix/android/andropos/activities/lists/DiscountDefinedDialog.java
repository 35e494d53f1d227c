/*
 * Edits one predefined discount (name, default percentage value and purpose) in a MemDialogBase
 * dialog. init supplies the discount, database and reload callback, and onCreateDialog builds a
 * two-entry purpose spinner and fills the fields from the discount. onOk validates through
 * readInput, passes the discount to the repository's countByCategory, refreshes the caller's list
 * and dismisses. Validation errors carry 1 for the name and 2 for the value, which onOk uses to
 * pick the field to focus.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.CodedException;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefined.DiscountPurpose;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.util.ResourceProvider;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector.DeviceType;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

/**
 * Dialog zasobu: discount defined
 *
 */
public class DiscountDefinedDialog extends MemDialogBase {

    private DiscountDefined discount;
    private PosDatabase repository = null;
    private ResourceProvider reloadCallback = null;
    private TextView nameEdit;
    private TextView valueEdit;
    private Spinner purposeSpinner;

    /**
     * On SunmiPortrait and Pax devices the dialog is shown full-screen.
     * 
     * @param cancelListener dialog cancel listener
     */
    public DiscountDefinedDialog(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;

        DeviceType deviceType = AppContext.getPlatform().getDeviceInfo().getDeviceType();     
        if( deviceType.isOneOf(DeviceType.SunmiPortrait, DeviceType.Pax) )
            setFullHeight(true);
    }

    @Override
    protected int getLayoutId() {

        return R.attr.alt_dialog_mem_discountdefined;
    }

    @Override
    protected String getTitle() {

        String title;

        // An id of zero or less gets the new-discount title; otherwise the id is appended, for
        // example " [id: 7]".
        if( discount.getId() <= 0 ) {
            title = getString(R.string.lt_dialog_mem_dd_newDiscountDefined);
        }
        else {
            title = getString(R.string.lt_dialog_mem_dd_discountDefined)
                            + " [id: " + discount.getId() + "]";
        }

        return title;
    }

    private void readInput() throws CodedException {

        // Error code handed to CodedException and read back in onOk: 1 is the name field and 2 is
        // the value field.
        int invalidFieldIdx = 0;

        String name = nameEdit.getText().toString();

        if( name.isEmpty() ) {
            invalidFieldIdx = 1;
            throw new CodedException(getString(R.string.lt_dialog_mem_dd_nameIsEmpty), invalidFieldIdx);
        }

        String vValue = valueEdit.getText().toString();
        if( vValue.isEmpty() ) {
            invalidFieldIdx = 2;
            throw new CodedException(getString(R.string.lt_dialog_mem_dd_discounterror), invalidFieldIdx);
        }

        Decimal value = Amounts.parse(valueEdit.getText().toString());
        // The value must lie strictly between 0 and 100. For example, 0 and 100 are rejected while
        // 0.01 and 99.99 pass.
        if( value.compareWith(Amounts.HUNDRED) >=0 || value.compareWith(Amounts.ZERO) <=0 ) {
            invalidFieldIdx = 2;
            throw new CodedException(getString(R.string.lt_dialog_mem_dd_discounterror), invalidFieldIdx);
        }

        DiscountPurpose purpose = null;

        // Spinner position 0 maps to Item and 1 to Receipt, which is the order the adapter list is
        // built in onCreateDialog; any other position leaves purpose null.
        switch( purposeSpinner.getSelectedItemPosition() ) {
            case 0:
                purpose = DiscountPurpose.Item;
                break;
            case 1:
                purpose = DiscountPurpose.Receipt;
                break;
        }

        // Fields are written to the discount only after every check has passed, so a rejected
        // input leaves the discount unchanged.
        discount.setName(name);
        discount.setDefaultValue( value );
        discount.setPurpose( purpose );
    }

    private void fillFields() {

        nameEdit.setText(discount.getName());
        // The value is shown with two decimals, matching the numeric focus listener configured
        // with 2 in onCreateDialog.
        valueEdit.setText(discount.getDefaultValue().format("0.00"));

        int purposePosition = 1;

        // Item sets position 0 and then falls through into the Receipt case, which applies the
        // selection. Receipt keeps the preset 1, and any other purpose leaves the spinner
        // untouched.
        switch( discount.getPurpose() ) {
            case Item:
                    purposePosition = 0;
                case Receipt:
                    purposeSpinner.setSelection(purposePosition);
                    break;
        }
    }

    public void init(DiscountDefined discount, PosDatabase repository,
                     ResourceProvider reloadCallback) {

        this.discount = discount;
        this.repository = repository;
        this.reloadCallback = reloadCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        TextChangeWatcher tcw = new TextChangeWatcher();

        nameEdit = (TextView)contentView.findViewById(R.id.lt_dlg_dd_tvDiscountName);
        valueEdit = (TextView)contentView.findViewById(R.id.lt_dlg_dd_tvDiscountValue);
        purposeSpinner = (Spinner)contentView.findViewById(R.id.lt_dlg_dd_spPurpose);

        attachFocusTouch((EditText) nameEdit);
        attachFocusTouch((EditText) valueEdit);

        nameEdit.setOnFocusChangeListener(this);
        valueEdit.setOnFocusChangeListener( new NumericFocusListener(
                2, false, false, Amounts.ZERO));

        nameEdit.setSelectAllOnFocus(true);
        valueEdit.setSelectAllOnFocus(true);

        // Entry order here defines the positions that readInput and fillFields rely on: Item is 0
        // and Receipt is 1.
        ArrayList<String> strings = new ArrayList<String>();

        strings.add(getString(R.string.lt_dialog_mem_dd_purposeitem));
        strings.add(getString(R.string.lt_dialog_mem_dd_purposereceipt));
        // Devices for which isNextFamily is true use the platform dropdown item layout; all others
        // use the app's own light selected-item layout.
        int layoutId = TAppAndroPos.getInstance().getDeviceProfile().isNextFamily()
            ? android.R.layout.simple_spinner_dropdown_item
            : R.layout.su1_spinner_light_selected_item_simple;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            this.getActivity(), layoutId, strings);

        adapter.setDropDownViewResource(getDefaultId());

        purposeSpinner.setAdapter(adapter);

        // The adapter must be set before fillFields, because fillFields selects a spinner
        // position.
        fillFields();

        // The watchers are attached after the fields are filled, and dirty is reset afterwards, so
        // the dialog opens unedited.
        nameEdit.addTextChangedListener(tcw);
        valueEdit.addTextChangedListener(tcw);
        dirty = false;
        nameEdit.requestFocus();

        return dialog;
    }

    @Override
    protected void onOk() {

        keyboardManager.removeListener(this);

        try {

        	readInput();

        	// The validated discount is handed to countByCategory; a DatabaseException from it
        	// skips the refresh and dismiss below.
        	repository.countByCategory(discount, false);
        	if( reloadCallback != null )
        		reloadCallback.refresh();

            dismiss();
        }
        catch (CodedException e) {

            AppContext.getDialogs().showMessage(this.getActivity(), getString(R.string.lt_dialog_mem_dd_notvalid), 
                            e.getMessage(), new CancelHandler(this));

            TextView view;
            // Codes 1 and 2 come from readInput; any other code just leaves focus where it is.
            switch( e.getErrorCode() ) {
                case 1:
                    view = nameEdit;
                    break;
                case 2:
                    view = valueEdit;
                    break;
                default:
                    return;
            }
            view.requestFocus();
        }
        catch(DatabaseException e) {

            AppContext.getDialogs().showMessage(this.getActivity(), getString(R.string.app_err_DatabaseError),
                    e.getMessage(), new CancelHandler(this));
        }
    }
}
