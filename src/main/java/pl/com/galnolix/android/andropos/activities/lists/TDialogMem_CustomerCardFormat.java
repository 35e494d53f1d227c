/*
 * Edits one customer-card barcode format in a dialog. setCardFormat hands over the CardFormat, its
 * store and a change listener; createDialog reads cardFormat, so it must run after setCardFormat.
 * createDialog binds the check boxes, seek bars and text fields, fills them from the format, then
 * attaches listeners that switch dependent controls on or off and keep the prefix text within the
 * chosen prefix length. applyFormat copies widget state back into cardFormat. markDirty calls it
 * without validation to refresh the format preview, and applyWindowFlags calls it with validation,
 * then checks for a duplicate prefix, saves, notifies the listener and dismisses.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.d.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.d.c.CardFormat;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.an.a.NumberUtils;
import pl.com.galnolix.b.ConfigException;

public class TDialogMem_CustomerCardFormat extends TDialogMem_Base {
    private CheckBox hasExpireDateBox;
    private CheckBox hasControlDigitBox;
    private CheckBox autoRecognizeBox;
    private CheckBox hasDiscIdBox;
    private CheckBox hasCustomerCodeBox;
    private TextView formatText;
    private TextView formatNameText;
    /**
     * The caller's object, edited in place: every applyFormat call overwrites its fields from the
     * widgets, even when validation later fails.
     */
    CardFormat cardFormat;
    /**
     * Used both for the duplicate-prefix lookup and for the final save in applyWindowFlags.
     */
    private BarcodeFormatStore dataService;
    /**
     * May be null; applyWindowFlags checks it before calling onDataChanged.
     */
    private ChangeListener2 listener;
    CheckBox hasPrefixBox;
    SeekBar prefixLengthBar;
    private SeekBar codeLengthBar;
    SeekBar yearLengthBar;
    SeekBar datePositionBar;
    SeekBar customerCodeLengthBar;
    SeekBar customerCodePositionBar;
    SeekBar discountIdPositionBar;
    TextView prefixText;

    /**
     * Full height is requested before the dialog is built, and the cancel listener goes into the
     * inherited cancelListener2 field.
     */
    public TDialogMem_CustomerCardFormat(DialogInterface.OnCancelListener cancelListener) {
        setFullHeight(true);
        cancelListener2 = cancelListener;
    }

    /**
     * Copies cardFormat into the widgets. Lengths and positions are 1-based in the model but
     * 0-based on the seek bars, so most values are shown as value minus 1.
     */
    private void showBlurredBackground() {
        formatText.setText(cardFormat.getFormat());
        formatNameText.setText(cardFormat.getFormatName());
        codeLengthBar.setProgress(cardFormat.getCodeLength());
        hasPrefixBox.setChecked(cardFormat.getPrefixEnabled() > 0);
        // The prefix bar is derived from the prefix string itself, not from the stored prefix
        // length: prefix "ABC" gives progress 2, and an empty prefix gives 0.
        prefixLengthBar.setProgress((cardFormat.getPrefix().length() == 0) ? 0 : cardFormat.getPrefix().length() - 1);
        hasExpireDateBox.setChecked(cardFormat.hasExpireDate());
        // Year length is kept in steps of two digits: a year length of 4 gives progress 4/2-1 = 1,
        // and applyFormat turns that back into (1+1)*2 = 4.
        yearLengthBar.setProgress((cardFormat.getYearLength() / 2) - 1);
        datePositionBar.setProgress(cardFormat.getDatePosition() - 1);
        // The customer-code box is ticked only when both the length and the position are above
        // zero, because 0 in either one means no customer code.
        hasCustomerCodeBox.setChecked((cardFormat.getCustomerCodeLength() > 0) && (cardFormat.getCustomerCodePosition() > 0));
        customerCodeLengthBar.setProgress((cardFormat.getCustomerCodeLength() == 0) ? 0 : cardFormat.getCustomerCodeLength() - 1);
        customerCodePositionBar.setProgress(cardFormat.getCustomerCodePosition() - 1);
        // Disc-id position 0 means the feature is off; the bar then shows 0, while position 3
        // shows progress 2.
        discountIdPositionBar.setProgress((cardFormat.getDiscIdPosition() == 0) ? 0 : cardFormat.getDiscIdPosition() - 1);
        hasDiscIdBox.setChecked(cardFormat.getDiscIdPosition() > 0);
        prefixText.setText(cardFormat.getPrefix());
        hasControlDigitBox.setChecked(cardFormat.hasControlDigit());
        autoRecognizeBox.setChecked(cardFormat.isAutoRecognize());
        // Controls tied to an unticked box start disabled. The check-box listeners attached later
        // in createDialog keep them in step afterwards.
        if (!hasDiscIdBox.isChecked())
            discountIdPositionBar.setEnabled(false);
        if (!hasPrefixBox.isChecked()) {
            prefixLengthBar.setEnabled(false);
            prefixText.setEnabled(false);
        }
        if (!hasExpireDateBox.isChecked()) {
            yearLengthBar.setEnabled(false);
            datePositionBar.setEnabled(false);
        }
        if (!hasCustomerCodeBox.isChecked()) {
            customerCodeLengthBar.setEnabled(false);
            customerCodePositionBar.setEnabled(false);
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);
        codeLengthBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_codelength);
        prefixLengthBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_prefixlength);
        prefixText = (TextView) contentView.findViewById(R.id.lt_dlg_bf_tvPrefix);
        hasExpireDateBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHasExpireDate);
        yearLengthBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_yearlength);
        datePositionBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_dateposition);
        customerCodeLengthBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_customercodelength);
        customerCodePositionBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_customercodeposition);
        discountIdPositionBar = (SeekBar) contentView.findViewById(R.id.lt_dialog_mem_ccf_discidposition);
        hasControlDigitBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHasControlDigit);
        formatText = (TextView) contentView.findViewById(R.id.lt_dlg_ccf_tvFormat);
        formatNameText = (TextView) contentView.findViewById(R.id.lt_dlg_ccf_tvFormatName);
        autoRecognizeBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbIsAutoRecognize);
        hasDiscIdBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHasDiscId);
        hasPrefixBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHasPrefix);
        hasCustomerCodeBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbHasCustomerCode);
        prefixText.setOnFocusChangeListener(this);
        // The widgets are filled before any change listener is attached below, so the setProgress
        // and setChecked calls made while filling reach none of them.
        showBlurredBackground();
        boolean isConnectionPc = false;
        try {
            // If the configuration read fails, the error is shown and isConnectionPc stays false,
            // so the lock check below still runs.
            isConnectionPc = "PCMarket".equalsIgnoreCase(
                    TAppAndroPos.getInstance().getSection("DataExchange").getValue("ConnectionMode"));
        } catch (ConfigException e) {
            AppServices.getDialogs().showError(getContext(), getString(R.string.alertUi_error), e.getMessage(), e);
        }
        TAppAndroPos config = TAppAndroPos.getInstance();
        // An unregistered, locked installation that is not in PCMarket connection mode sees only
        // the lt_dialog_mem view, and the OK button is hidden, so the format can't be saved from
        // here.
        if (!config.isRegistered() && config.isLocked() && !isConnectionPc) {
            ViewUtils.setVisible(contentView, false);
            ViewUtils.setVisible(contentView.findViewById(R.id.lt_dialog_mem), true);
            ViewUtils.setVisible(contentView.findViewById(R.id.dlg_mem_btnOk), false);
        }
        codeLengthBar.setOnSeekBarChangeListener(new SeekBarListener());
        prefixLengthBar.setOnSeekBarChangeListener(new PrefixSeekBarListener());
        yearLengthBar.setOnSeekBarChangeListener(new SeekBarListener());
        datePositionBar.setOnSeekBarChangeListener(new SeekBarListener());
        customerCodeLengthBar.setOnSeekBarChangeListener(new SeekBarListener());
        customerCodePositionBar.setOnSeekBarChangeListener(new SeekBarListener());
        discountIdPositionBar.setOnSeekBarChangeListener(new SeekBarListener());
        hasControlDigitBox.setOnCheckedChangeListener(new CheckBoxListener());
        prefixText.addTextChangedListener(new PrefixTextWatcher());
        autoRecognizeBox.setOnCheckedChangeListener(new CheckBoxListener());
        // Unticking resets and disables the disc-id bar. Ticking enables it and seeds its position
        // with NumberUtils.indexOfRun called with the current format, 1 and '?'.
        hasDiscIdBox.setOnCheckedChangeListener(new CheckBoxListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (!checked) {
                    discountIdPositionBar.setProgress(0);
                    discountIdPositionBar.setEnabled(false);
                } else {
                    discountIdPositionBar.setEnabled(true);
                    discountIdPositionBar.setProgress(NumberUtils.indexOfRun(cardFormat.getFormat(), 1, '?'));
                }
                super.onCheckedChanged(v, checked);
            }
        });
        hasPrefixBox.setOnCheckedChangeListener(new CheckBoxListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                prefixLengthBar.setEnabled(checked);
                prefixText.setEnabled(checked);
                super.onCheckedChanged(v, checked);
            }
        });
        hasExpireDateBox.setOnCheckedChangeListener(new CheckBoxListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                yearLengthBar.setEnabled(checked);
                datePositionBar.setEnabled(checked);
                // The date position is seeded only when the prefix box is also ticked and the bar
                // is still at 0. The run length passed is the year length in digits, e.g. progress
                // 1 gives 4.
                if (checked && hasPrefixBox.isChecked() && (datePositionBar.getProgress() == 0)) {
                    datePositionBar.setProgress(NumberUtils
                            .indexOfRun(cardFormat.getFormat(), (yearLengthBar.getProgress() + 1) * 2, '?'));
                }
                super.onCheckedChanged(v, checked);
            }
        });
        hasCustomerCodeBox.setOnCheckedChangeListener(new CheckBoxListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                customerCodeLengthBar.setEnabled(checked);
                customerCodePositionBar.setEnabled(checked);
                // The customer-code position is seeded only if its bar is still at 0. The run
                // length passed is the customer-code length, e.g. progress 5 gives 6.
                if (checked && (customerCodePositionBar.getProgress() == 0)) {
                    customerCodePositionBar.setProgress(NumberUtils
                            .indexOfRun(cardFormat.getFormat(), customerCodeLengthBar.getProgress() + 1, '?'));
                }
                super.onCheckedChanged(v, checked);
            }
        });
        // The initial fill must not count as an edit, so the modified flag is cleared last.
        modified = false;
        return dialog;
    }

    /**
     * Przekazuje obiekt z którym pracuje dialog.
     *
     * @param cardFormat Formatu kartyklienta.
     * @param listener   Listener, który zostanie powiadomiony o zmianie danych.
     */
    public void setCardFormat(CardFormat cardFormat,
                              BarcodeFormatStore dataService,
                              ChangeListener2 listener) {
        // Only stores the references. It must be called before createDialog and
        // registerKeyboardListener, both of which dereference cardFormat.
        this.cardFormat = cardFormat;
        this.dataService = dataService;
        this.listener = listener;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_customercardformat;
    }

    @Override
    protected String registerKeyboardListener() {
        // An id of zero or below marks a format not yet saved, which gets the plain title; a saved
        // one gets the title followed by " [id: 7]".
        if (cardFormat.getId() <= 0) {
            return getString(R.string.lt_dialog_mem_ccf_title);
        } else {
            return getString(R.string.lt_dialog_mem_ccf_title) + " [id: "
                    + cardFormat.getId() + "]";
        }
    }

    /**
     * Próbuje zapisać zmiany i zamknąć dialog.
     */
    @Override
    protected void applyWindowFlags() {
        // The dialog is unregistered first, before validation, so it stays unregistered even when
        // a failure below keeps it open.
        dialogRegistry.unregister(this);
        try {
            // Validates and copies the widgets into cardFormat; a ValidationException skips the
            // rest and goes to the confirm dialog below.
            applyFormat(true);
            try {
                // A new format (id of zero or below) whose prefix matches an existing card format
                // is rejected. The return keeps the dialog open without saving, though cardFormat
                // already holds the edited values.
                if (dataService.getCardFormats(true, true, false).findByPrefix(prefixText.getText().toString()) != null
                        && cardFormat.getId() <= 0) {
                    ValidationException e = new ValidationException(
                            getString(R.string.lt_dialog_mem_ccf_cardFormatExists));
                    AppServices.getDialogs().showConfirm(getContext(),
                            getString(R.string.lt_dialog_mem_ccf_notValid),
                            e.getMessage(), new DialogCallback(this));
                    return;
                }
            } catch (DatabaseException ex) {
            }
            // A DatabaseException from the lookup above is swallowed, so saving goes ahead without
            // the duplicate check.
            dataService.save(cardFormat, false);
            if (listener != null) {
                listener.onDataChanged();
            }
            dismiss();
        } catch (ValidationException e) {
            // Validation and save errors are both shown through a confirm dialog whose callback is
            // this dialog; dismiss is never reached on these paths.
            AppServices.getDialogs().showConfirm(getContext(),
                    getString(R.string.lt_dialog_mem_ccf_notValid),
                    e.getMessage(), new DialogCallback(this));
        } catch (DatabaseException e) {
            AppServices.getDialogs().showConfirm(getContext(),
                    getString(R.string.app_err_DatabaseError), e.getMessage(),
                    new DialogCallback(this));
        }
    }

    /**
     * With validate true, this checks the prefix length before copying and the '?' layout after
     * copying, so cardFormat is already updated when the second check throws.
     */
    private void applyFormat(boolean validate) throws ValidationException {
        if (validate) {
            // The typed prefix must be exactly as long as the bar says: progress 2 requires a
            // 3-character prefix.
            if (hasPrefixBox.isChecked()
                    && (prefixText.getText().length() != (prefixLengthBar.getProgress() + 1))) {
                throw new ValidationException(
                        getString(R.string.lt_dialog_mem_ccf_prefixNotValid),
                        1);
            }
        }
        cardFormat.setFormat(formatNameText.getText().toString());
        cardFormat.setCodeLength(codeLengthBar.getProgress());
        // Features whose box is unticked are stored with 0 for their length and position, which is
        // also how showBlurredBackground recognises them as off.
        cardFormat
                .setPrefixLength(hasPrefixBox.isChecked() ? (prefixLengthBar.getProgress() + 1) : 0);
        cardFormat.setPrefixEnabled(hasPrefixBox.isChecked() ? 1 : 0);
        cardFormat.setExpireDate(hasExpireDateBox.isChecked());
        // Year length and date position are written whether or not the expire-date box is ticked;
        // the box itself is stored separately through setExpireDate.
        cardFormat.setYearLength((yearLengthBar.getProgress() + 1) * 2);
        cardFormat.setDatePosition(datePositionBar.getProgress() + 1);
        cardFormat.setCustomerCodeLength(
                hasCustomerCodeBox.isChecked() ? (customerCodeLengthBar.getProgress() + 1) : 0);
        cardFormat
                .setCustomerCodePosition(hasCustomerCodeBox.isChecked() ? (customerCodePositionBar.getProgress() + 1) : 0);
        cardFormat
                .setDiscIdPosition(hasDiscIdBox.isChecked() ? (discountIdPositionBar.getProgress() + 1) : 0);
        cardFormat.setPrefix(prefixText.getText().toString());
        cardFormat.setControlDigit(hasControlDigitBox.isChecked());
        cardFormat.setAutoRecognize(autoRecognizeBox.isChecked());
        if (validate) {
            // the '?' placeholders in the format must form one contiguous run
            String format = cardFormat.getFormat();
            // startpos holds the index of the last '?' seen. For "12??34" the gap is 1 and the
            // check passes. For "1?2?" the second '?' is 2 after the first, so it throws. A format
            // with no '?', or an empty one, passes.
            if (format.length() > 0) {
                int startpos = -1;
                for (int i = 0; i < format.length(); i++) {
                    if (format.charAt(i) == '?') {
                        if ((startpos != -1) && ((i - startpos) > 1)) {
                            throw new ValidationException(
                                    getString(R.string.lt_dialog_mem_ccf_formatNotValid),
                                    1);
                        } else {
                            startpos = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Whenever this runs, the shared cardFormat is rewritten from the widgets and the preview text
     * is refreshed. The catch is needed only because applyFormat declares the exception; with
     * validate false none of its own checks run.
     */
    @Override
    protected void markDirty() {
        super.markDirty();
        try {
            applyFormat(false);
            formatText.setText(cardFormat.getFormat());
        } catch (ValidationException e) {
        }
    }


    /**
     * Shrinking the prefix length cuts the typed prefix to fit: progress 2 turns "12345" into
     * "123".
     */
    private class PrefixSeekBarListener extends SeekBarListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            String s = prefixText.getText().toString();
            if (s.length() > (progress + 1)) {
                prefixText.setText(s.substring(0, progress + 1));
            }
        }
    }

    /**
     * Typing past the allowed length is cut back at once. The setText call fires this watcher
     * again, but the shortened text then fits, so the recursion stops.
     */
    private class PrefixTextWatcher extends TextChangeListener {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            super.onTextChanged(s, start, before, count);
            if (s.length() > (prefixLengthBar.getProgress() + 1)) {
                prefixText.setText(s.toString().substring(0,
                        prefixLengthBar.getProgress() + 1));
            }
        }
    }
}
