/*
 * Edits one predefined discount in a dialog: its name, its value and whether it applies to an item
 * or to the whole receipt. setDiscount supplies the DiscountDefined, its store and an optional
 * change listener before createDialog, which builds the purpose spinner and fills the fields from
 * the object. applyWindowFlags runs validateAndFill, saves, notifies the listener and dismisses.
 * On a validation error it shows a confirm dialog and moves focus to the field the exception
 * names.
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
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.d.BarcodeFormatStore;
import app.db.DatabaseException;
import app.catalog.DiscountDefined;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.at.c.Amount;
import decimal.Amounts;

public class TDialogMem_DiscountDefined extends TDialogMem_Base {
    private TextView nameText;
    private TextView valueText;
    private DiscountDefined discountDefined;
    private BarcodeFormatStore dataService = null;
    private ChangeListener2 listener = null;
    private Spinner purposeSpinner;

    /**
     * Full height is requested only on the SunmiPortrait and Pax device models; other devices keep
     * the default height.
     */
    public TDialogMem_DiscountDefined(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener2 = cancelListener;

        if (AppServices.getInstance().getDeviceInfo().getModel()
                .isOneOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax)) {
            setFullHeight(true);
        }
    }

    /**
     * Must run after the spinner adapter is set, which createDialog ensures, so the selection
     * indexes exist. A purpose other than Item or Receipt leaves the spinner selection unchanged.
     */
    private void showBlurredBackground() {
        nameText.setText(discountDefined.getName());
        // The value is shown with two decimals, e.g. 5 becomes "5.00".
        valueText.setText(discountDefined.getValue().format("0.00"));
        switch (discountDefined.getPurpose()) {
            case Item:
                purposeSpinner.setSelection(0);
                break;
            case Receipt:
                purposeSpinner.setSelection(1);
                break;
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);
        TextChangeListener txl = new TextChangeListener();
        nameText = (TextView) contentView.findViewById(R.id.lt_dlg_dd_tvDiscountName);
        valueText = (TextView) contentView.findViewById(R.id.lt_dlg_dd_tvDiscountValue);
        purposeSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_dd_spPurpose);
        // Both fields are cast to EditText, so the layout must declare them as EditText views or a
        // ClassCastException is thrown here.
        registerEditText((EditText) nameText);
        registerEditText((EditText) valueText);
        nameText.setOnFocusChangeListener(this);
        valueText.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.MIN));
        nameText.setSelectAllOnFocus(true);
        valueText.setSelectAllOnFocus(true);

        // Rodzaje spinnery
        List<String> purposeValues = new ArrayList<>();
        purposeValues.add(getString(R.string.lt_dialog_mem_dd_purposeitem));
        purposeValues.add(getString(R.string.lt_dialog_mem_dd_purposereceipt));
        // Tablets use the platform drop-down item layout for the closed spinner; other devices use
        // the app's own light layout.
        int layoutId = TAppAndroPos.getInstance().getDeviceInfo().isTablet() ? android.R.layout.simple_spinner_dropdown_item : R.layout.su1_spinner_light_selected_item_simple;
        ArrayAdapter<String> purposeAdapter = new ArrayAdapter<>(getContext(), layoutId, purposeValues);
        purposeAdapter.setDropDownViewResource(getDropDownLayout());
        purposeSpinner.setAdapter(purposeAdapter);

        // The fields are filled before the text listener is attached, so the initial values don't
        // count as edits, and modified is then cleared.
        showBlurredBackground();
        nameText.addTextChangedListener(txl);
        valueText.addTextChangedListener(txl);
        modified = false;
        nameText.requestFocus();
        return dialog;
    }

    /**
     * Przekazuje obiekt z którym pracuje dialog.
     *
     * @param discountDefined Obiekt klasy DiscountDefined.
     */
    public void setDiscount(DiscountDefined discountDefined,
                            BarcodeFormatStore dataService,
                            ChangeListener2 listener) {
        this.discountDefined = discountDefined;
        this.dataService = dataService;
        this.listener = listener;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_discountdefined;
    }

    @Override
    protected String registerKeyboardListener() {
        // An id of zero or below means a new discount and selects a different title string; saved
        // ones get " [id: 12]" appended.
        if (discountDefined.getId() <= 0) {
            return getString(R.string.lt_dialog_mem_dd_newDiscountDefined);
        } else {
            return getString(R.string.lt_dialog_mem_dd_discountDefined)
                    + " [id: " + discountDefined.getId() + "]";
        }
    }

    /*
     * Walidacja pól dialogu.
     */
    private void validateAndFill() throws ValidationException {
        // Every check runs before any field is written, so a rejected input leaves discountDefined
        // unchanged. The field number in each exception tells applyWindowFlags where to move
        // focus.
        String name = nameText.getText().toString();
        if (name.isEmpty()) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_dd_nameIsEmpty),
                    1);
        }
        if (valueText.getText().toString().isEmpty()) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_dd_discounterror),
                    2);
        }
        Amount value = Amounts.parse(valueText.getText().toString());
        // Both bounds are exclusive, so a value equal to Amounts.MIN or Amounts.MAX is rejected
        // just like one outside the range.
        if ((value.compareTo(Amounts.MAX) >= 0) || (value.compareTo(Amounts.MIN) <= 0)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_dd_discounterror),
                    2);
        }
        DiscountDefined.Purpose purpose = null;
        // Spinner positions 0 and 1 follow the order the labels were added in createDialog; any
        // other position leaves purpose null.
        switch (purposeSpinner.getSelectedItemPosition()) {
            case 0:
                purpose = DiscountDefined.Purpose.Item;
                break;
            case 1:
                purpose = DiscountDefined.Purpose.Receipt;
                break;
        }
        discountDefined.setName(name);
        discountDefined.setValue(value);
        discountDefined.setPurpose(purpose);
    }

    @Override
    protected void applyWindowFlags() {
        // The dialog is unregistered before validation, so it stays unregistered even when an
        // error keeps it open.
        dialogRegistry.unregister(this);
        try {
            validateAndFill();
            dataService.save(discountDefined, false);
            if (listener != null) {
                listener.onDataChanged();
            }
            dismiss();
        } catch (ValidationException e) {
            AppServices.getDialogs().showConfirm(getContext(),
                    getString(R.string.lt_dialog_mem_dd_notvalid),
                    e.getMessage(), new DialogCallback(this));
            TextView control = null;
            // Field 1 focuses the name and field 2 the value; any other number moves no focus.
            switch (e.getField()) {
                case 1:
                    control = nameText;
                    break;
                case 2:
                    control = valueText;
            }
            if (control != null) {
                control.requestFocus();
            }
        } catch (DatabaseException e) {
            // A database error only shows the message; the entered values have already been copied
            // into discountDefined by validateAndFill.
            AppServices.getDialogs().showConfirm(getContext(),
                    getString(R.string.app_err_DatabaseError), e.getMessage(),
                    new DialogCallback(this));
        }
    }
}
