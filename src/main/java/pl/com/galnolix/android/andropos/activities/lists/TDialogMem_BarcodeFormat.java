/*
 * Edits one bound barcode format in a dialog. bind supplies the format, its store and a change
 * listener; a(Bundle) builds the form, fills it with loadFields, and only then attaches the change
 * listeners and clears the modified flag. Every edit goes through markDirty, which copies all
 * widgets back into the format with saveFields and refreshes the preview text. Confirming runs
 * applyWindowFlags. It checks access, then saves the fields, validates the prefix, stores the
 * format and notifies the change listener.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.an.util.NumberUtils;
import pl.com.galnolix.android.access.ActionCallback;
import pl.com.galnolix.android.access.ScreenType;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.db.BarcodeFormatStore;
import app.db.DatabaseException;
import app.catalog.BarcodeFormat;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;

/**
 * The spinner positions and the seek bar position are the only link between the widgets and the
 * format's enum values, so loadFields, saveFields and the item lists in a(Bundle) must change
 * together.
 */
public class TDialogMem_BarcodeFormat extends TDialogMem_Base {

    /**
     * Set by bind and changed in place by saveFields; this same object is what validate checks and
     * the store saves.
     */
    private BarcodeFormat barcodeFormat = null;
    private BarcodeFormatStore formatStore = null;
    private ChangeListener2 changeListener = null;

    private TextView nameView = null;
    private TextView prefixView = null;
    private TextView formatView = null;
    private SeekBar lengthSeekBar = null;
    private Spinner pgiSpinner = null;
    private CheckBox hpvCheckBox = null;
    private Spinner wpiSpinner = null;
    private Spinner wppSpinner = null;

    /**
     * The cancel listener goes into cancelListener2, which the base class calls from requestCancel
     * and again from onDestroyView.
     */
    public TDialogMem_BarcodeFormat(DialogInterface.OnCancelListener onCancel) {
        l(true);
        cancelListener2 = onCancel;
    }

    /**
     * Rejects an empty prefix and any prefix whose parsed number lies outside 21..29. For example,
     * "20" and "30" fail while "21" and "29" pass. The -1 passed as fallback is below 21, so it
     * fails the same range check.
     */
    private void validate(BarcodeFormatStore formatStore, BarcodeFormat updatedBf) throws DatabaseException, ValidationException {
        String newPrefix = updatedBf.getPrefix();
        if (newPrefix.isEmpty()) {
            throw new ValidationException(a(R.string.lt_dialog_mem_bf_prefixIsEmpty), -1);
        }
        int prf = NumberUtils.parseInt(updatedBf.getPrefix(), -1);
        if (prf < 21 || prf > 29) {
            throw new ValidationException(a(R.string.lt_dialog_mem_bf_prefixOutOfRange), -1);
        }
        // Prefixes are compared as strings against every loaded format. The entry with the edited
        // format's id is skipped, so saving an unchanged prefix does not clash with itself. The
        // message names the clashing format by its format text.
        for (BarcodeFormat format : formatStore.loadBarcodeFormats(false, true, false).getBarcodeFormats()) {
            if (format.getId() == updatedBf.getId()) {
                continue;
            }
            if (format.getPrefix().equals(updatedBf.getPrefix())) {
                throw new ValidationException(a(R.string.lt_dialog_mem_bf_prefixExists) + ": \"" + format.getFormatText() + "\".", -1);
            }
        }
    }

    private void loadFields() {
        nameView.setText(barcodeFormat.getName());
        prefixView.setText(barcodeFormat.getPrefix());
        // The seek bar is zero-based while the number length starts at one: a length value of 5
        // sets progress 4, and saveFields adds the 1 back.
        lengthSeekBar.setProgress(barcodeFormat.getNumberLength().getValue() - 1);
        // Enum values are used directly as spinner positions, so each list built in a(Bundle) must
        // hold its items in value order.
        pgiSpinner.setSelection(barcodeFormat.getPgiDigits().getValue());
        hpvCheckBox.setChecked(barcodeFormat.isHpv());
        wpiSpinner.setSelection(barcodeFormat.getEncodedValue().getValue());
        wppSpinner.setSelection(barcodeFormat.getPrecision().getValue());

        formatView.setText(barcodeFormat.getFormatText());
    }

    /**
     * Inverse of loadFields. It writes every widget into the bound format, so the format follows
     * the form even before validation runs.
     */
    private void saveFields() throws ValidationException {
        barcodeFormat.setName(nameView.getText().toString());
        barcodeFormat.setPrefix(prefixView.getText().toString());
        barcodeFormat.setNumberLength(BarcodeFormat.NumberLength.fromValue(lengthSeekBar.getProgress() + 1));
        barcodeFormat.setPgiDigits(BarcodeFormat.PgiDigits.fromValue(pgiSpinner.getSelectedItemPosition()));
        barcodeFormat.setHpv(hpvCheckBox.isChecked());
        barcodeFormat.setEncodedValue(BarcodeFormat.EncodedValue.fromValue(wpiSpinner.getSelectedItemPosition()));
        barcodeFormat.setPrecision(BarcodeFormat.Precision.fromValue(wppSpinner.getSelectedItemPosition()));
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        // The lookups below read contentView, so the base dialog has to be built before them.
        Dialog dlg = super.a(savedInstanceState);

        TextChangeListener tvTxtChanged = new TextChangeListener();

        nameView = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvName);
        prefixView = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvPrefix);
        formatView = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvFormat);
        lengthSeekBar = (SeekBar) contentView.findViewById(R.id.lt_dlg_bf_skNumLen);
        pgiSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_bf_spPGI);
        hpvCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHPV);
        wpiSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_bf_spWPI);
        wppSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_bf_spWPP);
        focusSpinner(pgiSpinner);
        focusSpinner(wpiSpinner);
        focusSpinner(wppSpinner);
        registerEditText((EditText) nameView);
        registerEditText((EditText) prefixView);
        nameView.setOnFocusChangeListener(this);
        prefixView.setOnFocusChangeListener(this);

        // PGI spinner
        ArrayList<String> pgiList = new ArrayList<String>();
        pgiList.add(a(BarcodeFormat.PgiDigits.NONE.getNameResId()));
        pgiList.add(a(BarcodeFormat.PgiDigits.ONE_DIGIT.getNameResId()));
        pgiList.add(a(BarcodeFormat.PgiDigits.TWO_DIGITS.getNameResId()));
        int layout;
        // Tablets use the platform dropdown item for the closed spinner, other devices a light
        // selected-item layout. The same layout serves all three spinners.
        boolean tablet = TAppAndroPos.getInstance().getDeviceInfo().isTablet();
        if (tablet) {
            layout = android.R.layout.simple_spinner_dropdown_item;
        } else {
            layout = R.layout.su1_spinner_light_selected_item_simple;
        }
        ArrayAdapter<String> pgiAdapter = new ArrayAdapter<String>(u(), layout, pgiList);
        pgiAdapter.setDropDownViewResource(getDropDownLayout());
        pgiSpinner.setAdapter(pgiAdapter);

        // WPI spinner
        ArrayList<String> wpiList = new ArrayList<String>();
        wpiList.add(a(BarcodeFormat.EncodedValue.QUANTITY.getNameResId()));
        wpiList.add(a(BarcodeFormat.EncodedValue.VALUE.getNameResId()));
        ArrayAdapter<String> wpiAdapter = new ArrayAdapter<String>(u(), layout, wpiList);
        wpiAdapter.setDropDownViewResource(getDropDownLayout());
        wpiSpinner.setAdapter(wpiAdapter);

        // WPP spinner
        ArrayList<String> wppList = new ArrayList<String>();
        wppList.add(a(BarcodeFormat.Precision.INTEGRAL.getNameResId()));
        wppList.add(a(BarcodeFormat.Precision.TENTH.getNameResId()));
        wppList.add(a(BarcodeFormat.Precision.HUNDREDTH.getNameResId()));
        wppList.add(a(BarcodeFormat.Precision.THOUSANDTH.getNameResId()));
        ArrayAdapter<String> wppAdapter = new ArrayAdapter<String>(u(), layout, wppList);
        wppAdapter.setDropDownViewResource(getDropDownLayout());
        wppSpinner.setAdapter(wppAdapter);

        // The fields are filled before any listener is attached, so loading the stored values does
        // not count as an edit.
        loadFields();

        TAppAndroPos appMain = TAppAndroPos.getInstance();

        // In protected mode without edit rights, the whole form is disabled and the lt_dialog_mem
        // subtree is re-enabled. OK is disabled last so it stays off even if it lies inside that
        // subtree.
        if (!appMain.canEditSettings() && appMain.isSettingsProtected()) {
            ViewUtils.setEnabledRecursively(contentView, false);
            ViewUtils.setEnabledRecursively(contentView.findViewById(R.id.lt_dialog_mem), true);
            ViewUtils.setEnabledRecursively(contentView.findViewById(R.id.dlg_mem_btnOk), false);
        }

        nameView.addTextChangedListener(tvTxtChanged);
        prefixView.addTextChangedListener(tvTxtChanged);
        lengthSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        // Each spinner gets its own SpinnerListener because each instance ignores only its own
        // first selection callback.
        pgiSpinner.setOnItemSelectedListener(new SpinnerListener());
        hpvCheckBox.setOnCheckedChangeListener(new CheckBoxListener());
        wpiSpinner.setOnItemSelectedListener(new SpinnerListener());
        wppSpinner.setOnItemSelectedListener(new SpinnerListener());

        nameView.setSelectAllOnFocus(true);
        prefixView.setSelectAllOnFocus(true);
        // Cleared again after wiring, in case any step above already marked the form as modified.
        modified = false;
        nameView.requestFocus();

        return dlg;
    }

    /**
     * Must be called before the dialog is built, because loadFields, the title and the save path
     * all dereference barcodeFormat. changeListener may be null.
     */
    public void bind(BarcodeFormat barcodeFormat, BarcodeFormatStore formatStore, ChangeListener2 changeListener) {
        this.barcodeFormat = barcodeFormat;
        this.formatStore = formatStore;
        this.changeListener = changeListener;
    }

    /**
     * Theme attribute that onCreateDialog resolves to the layout for this dialog.
     */
    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_barcodeformat;
    }

    @Override
    protected String registerKeyboardListener() {
        // An id above zero marks a stored format; for example, id 7 gives the base title plus "
        // [id: 7]". Zero or below gets the new-format title. markDirty prefixes the result with an
        // asterisk.
        if (barcodeFormat.getId() > 0) {
            return a(R.string.lt_dialog_mem_bf_barcodeFormat) + " [id: " + barcodeFormat.getId() + "]";
        } else {
            return a(R.string.lt_dialog_mem_bf_newBarcodeFormat);
        }
    }

    /**
     * Runs for both the OK button and Enter. The save happens only when the access check for
     * EditWeightcodeFormats answers yes; a no shows the access-denied message instead.
     */
    @Override
    protected void applyWindowFlags() {
        dialogRegistry.remove(this);
        ActionCallback response = new ActionCallback() {
            @Override
            public void actionPerformed(boolean yesPressed) {
                if (yesPressed) {
                    try {
                        // Order matters: the widgets are copied into the format, the copy is
                        // validated, and only a valid format is stored and announced. a() is
                        // reached only after a successful save.
                        saveFields();
                        validate(TDialogMem_BarcodeFormat.this.formatStore, barcodeFormat);
                        formatStore.saveBarcodeFormat(barcodeFormat, false);
                        if (changeListener != null) {
                            changeListener.onDataChanged();
                        }
                        a();
                    } catch (ValidationException barcodeFormatDbException) {
                        AppServices.getDialogManager().showError(
                            u(), a(R.string.lt_dialog_mem_bf_notValid), barcodeFormatDbException.getMessage(),
                            new DialogCallback(TDialogMem_BarcodeFormat.this));
                        prefixView.requestFocus();
                    } catch (DatabaseException barcodeFormatDbException) {
                        AppServices.getDialogManager().showError(
                            u(), a(R.string.app_err_DatabaseError), barcodeFormatDbException.getMessage(),
                            new DialogCallback(TDialogMem_BarcodeFormat.this));
                    }
                } else {
                    TAppAndroPos.getInstance().getAccessManager().showAccessDenied(ScreenType.EditWeightcodeFormats, u(), null,
                        new DialogCallback(TDialogMem_BarcodeFormat.this));
                }
            }
        };
        TAppAndroPos.getInstance().getAccessManager().checkAccess(ScreenType.EditWeightcodeFormats, u(), response);
    }

    /**
     * After the base class sets the modified flag and stars the title, the widgets are copied into
     * the format so the preview shows the format text for the current input.
     */
    @Override
    protected void markDirty() {
        super.markDirty();
        try {
            saveFields();
            formatView.setText(barcodeFormat.getFormatText());
        } catch (ValidationException e) {
            /* błędne wartości są sygnalizowane podczas walidacji */
        }
    }

}
