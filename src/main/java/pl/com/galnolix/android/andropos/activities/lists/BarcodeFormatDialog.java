/*
 * Dialog fragment for creating or editing one barcode format. It works with a BarcodeFormat, the
 * PosDatabase that holds all formats and an optional ResourceProvider, and setFormatData must
 * supply these before the dialog is created. onCreateDialog finds the widgets, fills the three
 * spinners, copies the format into the widgets and then attaches change listeners; refreshTitle
 * copies the widgets back into the format and redraws the pattern preview. On OK the user must
 * hold the EditWeightcodeFormats permission. The format is then rewritten from the widgets,
 * validated for prefix presence, range and uniqueness, and stored, and the provider is refreshed
 * before the dialog closes.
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

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.BarcodeFormat;
import app.catalog.CodedException;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

// This class implements barcode format edit

public class BarcodeFormatDialog extends MemDialogBase {

    /**
     * The object being edited; writeFieldsToFormat changes it in place, so edits reach the
     * caller's instance even before OK.
     */
    private BarcodeFormat barcodeFormat = null;
    /**
     * Source of the other formats for the uniqueness check, and the target of the store call in
     * onOk.
     */
    private PosDatabase parentFormats = null;
    /**
     * Refreshed after a successful save; may be null.
     */
    private ResourceProvider provider = null;

    private TextView tvName = null;
    private TextView tvPrefix = null;
    private TextView tvFormat = null;
    private SeekBar lengthSeekBar = null;
    private Spinner pgiSpinner = null;
    private CheckBox hpvCheckBox = null;
    private Spinner wpiSpinner = null;
    private Spinner wppSpinner = null;

    /**
     * The close handler is stored as the cancel listener, and the dialog is made full height.
     */
    public BarcodeFormatDialog(DialogInterface.OnCancelListener closeHandler) {
        setFullHeight(true);
        cancelListener3 = closeHandler;
    }

    private void writeFieldsToFormat() throws CodedException {
        barcodeFormat.setName(tvName.getText().toString());
        barcodeFormat.setPrefix(tvPrefix.getText().toString());

        // The seek bar is zero-based while lengths start at one digit, so progress 4 gives
        // fromDigits(5).
        barcodeFormat.setNumberLength(BarcodeFormat.NumberLength.fromDigits(lengthSeekBar.getProgress() + 1));

        // Spinner positions are passed straight to fromValue, so each adapter's item order must
        // match the enum values; for example, PGI position 2 is the third entry, TWO_DIGITS, as
        // listed in onCreateDialog.
        barcodeFormat.setPluGroup(BarcodeFormat.PluGroup.fromValue(pgiSpinner.getSelectedItemPosition()));
        barcodeFormat.setPriceVerifier(hpvCheckBox.isChecked());
        barcodeFormat.setWeighedInterpretation(BarcodeFormat.WeighedInterpretation.fromValue(wpiSpinner.getSelectedItemPosition()));
        barcodeFormat.setWeighedPrecision(BarcodeFormat.WeighedPrecision.fromValue(wppSpinner.getSelectedItemPosition()));
    }

    private void readFieldsFromFormat() {
        tvName.setText(barcodeFormat.getName());
        tvPrefix.setText(barcodeFormat.getPrefix());
        // Inverse of writeFieldsToFormat: subtracting 1 keeps the two in step as long as
        // getValue() returns the digit count that fromDigits accepted, and each getCode() must
        // equal the spinner position.
        lengthSeekBar.setProgress(barcodeFormat.getNumberLength().getValue() - 1);
        pgiSpinner.setSelection(barcodeFormat.getPluGroup().getCode());
        hpvCheckBox.setChecked(barcodeFormat.isPriceVerifier());
        wpiSpinner.setSelection(barcodeFormat.getWeighedInterpretation().getCode());
        wppSpinner.setSelection(barcodeFormat.getWeighedPrecision().getCode());
        tvFormat.setText(barcodeFormat.buildPattern());
    }


    @Override
    protected void refreshTitle() {
        super.refreshTitle();
        // Rewrites the format from the widgets before building the preview. If a field yields an
        // invalid value, the CodedException is swallowed and the preview keeps its previous text,
        // while fields set before the failing one remain written.
        try {
            writeFieldsToFormat();
            tvFormat.setText(barcodeFormat.buildPattern());
        } catch (CodedException e) {
            return;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        TextChangeWatcher textChangeWatcher = new TextChangeWatcher();

        tvName = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvName);
        tvPrefix = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvPrefix);
        tvFormat = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvFormat);
        lengthSeekBar = (SeekBar) contentView.findViewById(R.id.lt_dlg_bf_skNumLen);
        pgiSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_bf_spPGI);
        hpvCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHPV);
        wpiSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_bf_spWPI);
        wppSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_bf_spWPP);

        focusSpinner(pgiSpinner);
        focusSpinner(wpiSpinner);
        focusSpinner(wppSpinner);

        attachFocusTouch((EditText) tvName);
        attachFocusTouch((EditText) tvPrefix);

        tvName.setOnFocusChangeListener(this);
        tvPrefix.setOnFocusChangeListener(this);

        // PGI spinner
        List<String> pgiValues = new ArrayList<String>();
        pgiValues.add(getString(BarcodeFormat.PluGroup.NONE.getMessageKey()));
        pgiValues.add(getString(BarcodeFormat.PluGroup.ONE_DIGIT.getMessageKey()));
        pgiValues.add(getString(BarcodeFormat.PluGroup.TWO_DIGITS.getMessageKey()));

        // Tablets use the platform drop-down item for the closed spinner and other devices a light
        // custom layout; the drop-down rows use getDefaultId() either way.
        int spinnerItem = TAppAndroPos.getInstance().getDeviceInfo().isTablet() ? android.R.layout.simple_spinner_dropdown_item : R.layout.su1_spinner_light_selected_item_simple;

        ArrayAdapter<String> pgiAdapter = new ArrayAdapter<String>(getActivity(), spinnerItem, pgiValues);
        pgiAdapter.setDropDownViewResource(getDefaultId());
        pgiSpinner.setAdapter(pgiAdapter);

        // WPI spinner
        List<String> wpiValues = new ArrayList<String>();
        wpiValues.add(getString(BarcodeFormat.WeighedInterpretation.QUANTITY.getMessageKey()));
        wpiValues.add(getString(BarcodeFormat.WeighedInterpretation.VALUE.getMessageKey()));

        ArrayAdapter<String> wpiAdapter = new ArrayAdapter<String>(getActivity(), spinnerItem, wpiValues);
        wpiAdapter.setDropDownViewResource(getDefaultId());
        wpiSpinner.setAdapter(wpiAdapter);

        // WPP spinner
        List<String> wppValues = new ArrayList<String>();
        wppValues.add(getString(BarcodeFormat.WeighedPrecision.INTEGRAL.getMessageKey()));
        wppValues.add(getString(BarcodeFormat.WeighedPrecision.TENTH.getMessageKey()));
        wppValues.add(getString(BarcodeFormat.WeighedPrecision.HUNDREDTH.getMessageKey()));
        wppValues.add(getString(BarcodeFormat.WeighedPrecision.THOUSANDTH.getMessageKey()));

        ArrayAdapter<String> wppAdapter = new ArrayAdapter<String>(getActivity(), spinnerItem, wppValues);
        wppAdapter.setDropDownViewResource(getDefaultId());
        wppSpinner.setAdapter(wppAdapter);

        // Widgets are filled before any change listener is attached below, so loading the format
        // does not trigger them.
        readFieldsFromFormat();

        TAppAndroPos app = TAppAndroPos.getInstance();
        // While the main screen has not been shown and an exchange is needed, the dialog becomes
        // read-only. Everything is disabled and the lt_dialog_mem subtree re-enabled, then OK is
        // disabled last so it ends off even if it lies inside that subtree.
        if (!app.isMainShown() && app.isExchangeNeeded()) {
            AndroidUtils.setViewTreeEnabled(contentView, false);
            AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
            AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
        }

        tvName.addTextChangedListener(textChangeWatcher);
        tvPrefix.addTextChangedListener(textChangeWatcher);
        lengthSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        pgiSpinner.setOnItemSelectedListener(new SpinnerListener());
        hpvCheckBox.setOnCheckedChangeListener(new CheckBoxListener());
        wpiSpinner.setOnItemSelectedListener(new SpinnerListener());
        wppSpinner.setOnItemSelectedListener(new SpinnerListener());

        tvName.setSelectAllOnFocus(true);
        tvPrefix.setSelectAllOnFocus(true);

        // Cleared after loading and wiring so that a freshly opened dialog counts as unchanged.
        dirty = false;

        tvName.requestFocus();

        return dialog;
    }

    public void setFormatData(BarcodeFormat barcodeFormat, PosDatabase formats, ResourceProvider provider)
    {
        this.barcodeFormat = barcodeFormat;
        this.parentFormats = formats;
        this.provider = provider;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_barcodeformat;
    }

    @Override
    protected String getTitle() {
        // Ids of zero or below mark a format not yet stored; stored ones are shown in the title,
        // e.g. "... [id: 7]".
        if (barcodeFormat.getId() <= 0) {
            return getString(R.string.lt_dialog_mem_bf_newBarcodeFormat);
        } else {
            return getString(R.string.lt_dialog_mem_bf_barcodeFormat) + " [id: " + barcodeFormat.getId() + "]";
        }
    }

    private void validateFormat(PosDatabase formats, BarcodeFormat format) throws DatabaseException, CodedException {

        // Validate prefix:
        // - must exists
        // - must be in range 21 - 29

        if (format.getPrefix().isEmpty()) {
            throw new CodedException(getString(R.string.lt_dialog_mem_bf_prefixIsEmpty), -1);
        }

        // A non-numeric prefix parses as -1 and so fails the range check: "2a" is rejected while
        // "25" passes.
        int intPrefix = StringUtils.parseIntOr(format.getPrefix(), -1);
        if (intPrefix < 21 || intPrefix > 29) {
            throw new CodedException(getString(R.string.lt_dialog_mem_bf_prefixOutOfRange), -1);
        }

        // Prefix must be unique
        Collection<BarcodeFormat> list = formats.getBarcodeFormats(false, true, false).getItems();
        // Skipping the entry with the same id lets an edited format keep its own prefix; prefixes
        // are compared as strings.
        for (BarcodeFormat existingFormat : list) {
            if (existingFormat.getId() == format.getId()) {
                continue;
            }
            if (existingFormat.getPrefix().equals(format.getPrefix())) {
                // The message names the clashing format by its built pattern.
                throw new CodedException(getString(R.string.lt_dialog_mem_bf_prefixExists) + ": \"" + existingFormat.buildPattern() + "\".", -1);
            }
        }
    }

    // commit changes
    @Override
    protected void onOk() {
        // The keyboard listener is removed before the authorization prompt appears.
        keyboardManager.removeListener(this);

        AuthCallback cbSettings = new AuthCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    try {
                        // Widgets are copied into the format again after authorization, so the
                        // saved values are the ones on screen at that moment.
                        writeFieldsToFormat();

                        // Validate data
                        validateFormat(parentFormats, barcodeFormat);

                        // Update database
                        parentFormats.countByCategory(barcodeFormat, false);

                        if (provider != null) {
                            provider.refresh();
                        }

                        // Closes only after the save and refresh succeed; on any exception below,
                        // the dialog stays open.
                        dismiss();

                    } catch (CodedException e) {
                        AppContext.getDialogs().showMessage(getActivity(), BarcodeFormatDialog.this.getString(R.string.lt_dialog_mem_bf_notValid), e.getMessage(), new CancelHandler(BarcodeFormatDialog.this));
                        // Focus moves to the prefix, which all three checks in validateFormat
                        // concern.
                        tvPrefix.requestFocus();
                    } catch (DatabaseException e) {
                        AppContext.getDialogs().showMessage(getActivity(), BarcodeFormatDialog.this.getString(R.string.app_err_DatabaseError), e.getMessage(), new CancelHandler(BarcodeFormatDialog.this));
                    }
                }
                // Not authorized
                else {
                    // Denied access shows the refusal and leaves the dialog open with its edits.
                    TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(Permission.EditWeightcodeFormats, getActivity(), null, new CancelHandler(BarcodeFormatDialog.this));
                }
            }
        };

        // The save work runs only in the callback, after the authorization result arrives.
        TAppAndroPos.getInstance().getPrinterConfig().authorize(Permission.EditWeightcodeFormats, getActivity(), cbSettings);
    }
}
