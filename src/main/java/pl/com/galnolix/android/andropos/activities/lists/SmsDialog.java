/*
 * Shows one SMS record and lets the user edit and confirm the text of an outgoing message that is
 * not yet sent. setData must supply the record, the database and an optional listener before the
 * dialog is built. onCreateDialog then finds the fields, and refreshStatus fills them and decides
 * whether editing is allowed. onOk validates the text, writes it into the record, passes the
 * record to the database, refreshes the listener and dismisses; validation and database errors are
 * shown in a message box instead.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.receipt.SmsReceipt;

import app.util.ResourceProvider;

import java.util.logging.Level;

import app.catalog.CodedException;

import app.receipt3.CancelHandler;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

public class SmsDialog extends MemDialogBase {

    private SmsReceipt sms = null;
    private PosDatabase documentService = null;
    /**
     * Optional; refreshed after a successful OK.
     */
    private ResourceProvider doneListener = null;
    private EditText textField = null;
    private TextView statusView = null;
    private TextView operationDateView = null;
    private TextView sentDateView = null;
    /**
     * This field and the views above are looked up in onCreateDialog, so they are null before it
     * runs.
     */
    private Button okButton = null;

    /**
     * Requires 1 to 160 characters. An empty field or one with 161 characters throws a
     * CodedException whose message is formatted with 160; only text that passes is copied into
     * sms.
     */
    private void validateText() throws CodedException {

        String text = textField.getText().toString();

        Integer smsMaxSigns = 160;
        if (text.length() == 0) {
            throw new CodedException(getString(R.string.lt_dialog_mem_ss_maxTextLenIsZero, smsMaxSigns));
        }
        if (text.length() > 160) {
            throw new CodedException(getString(R.string.lt_dialog_mem_ss_maxTextLenLimitedTo, smsMaxSigns));
        }

        sms.setText(text);

    }

    /**
     * Fills the text and the operation date, then sets status, colour and editability by
     * direction. Received messages and sent outgoing ones become read-only, unsent outgoing ones
     * become editable and return early, and any other direction returns without changing
     * enablement.
     */
    private void refreshStatus() {

        textField.setText(sms.getText());
        operationDateView.setText(sms.getOperationDate().format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTime)));
        TextView targetView;

        // Shown in the sent-date field unless the outgoing message has been sent.
        String date = "-";

        switch (sms.getDirection()) {

            case HostToPos: // wiadomosc otrzymana od centrali
                statusView.setText(R.string.lt_dialog_mem_ss_statusReceived);
                statusView.setTextColor(getActivity().getResources().getColor(R.color.col_yellow));
                targetView = sentDateView;
                date = "-";
                break;

            case PosToHost: // wiadomosc wysylana do centrali
                if (sms.isPrinted()) {
                    statusView.setText(R.string.lt_dialog_mem_ss_statusSent);
                    statusView.setTextColor(getActivity().getResources().getColor(R.color.col_green));
                    targetView = sentDateView;
                    date = sms.getSmsSentDateTime().format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTime));
                } else {
                    statusView.setText(R.string.lt_dialog_mem_ss_statusNotSent);
                    statusView.setTextColor(getActivity().getResources().getColor(R.color.col_red));
                    sentDateView.setText("-");
                    textField.setEnabled(true);
                    okButton.setEnabled(true);
                    return;
                }
                break;

            default:
                return;
        }

        targetView.setText(date);
        textField.setEnabled(false);
        okButton.setEnabled(false);
    }

    public void setData(SmsReceipt sms, PosDatabase documentService, ResourceProvider doneListener) {
        this.sms = sms;
        this.documentService = documentService;
        this.doneListener = doneListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        TextChangeWatcher textWatcher = new TextChangeWatcher();

        textField = (EditText) contentView.findViewById(R.id.lt_dlg_ss_tvText);
        statusView = (TextView) contentView.findViewById(R.id.lt_dlg_ss_tvTabStatus);
        operationDateView = (TextView) contentView.findViewById(R.id.lt_dlg_ss_tvTabDateOperation);
        sentDateView = (TextView) contentView.findViewById(R.id.lt_dlg_ss_tvTabDateSent);
        okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

        refreshStatus();

        // A disabled OK button marks a read-only record, so the soft keyboard is kept hidden.
        if (!okButton.isEnabled()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        textField.addTextChangedListener(textWatcher); // dodany po wypelnieniu pol, aby setText() nie oznaczal zmian

        // onCreateDialog sets dirty false after setup, so closing without edits skips the cancel question.
        dirty = false;

        return dialog;
    }

    @Override
    protected int getLayoutId() {
        // A theme attribute that the base class resolves into the SMS layout.
        return R.attr.alt_dialog_mem_sms;
    }

    @Override
    protected String getTitle() {
        // sms must be set through setData before the dialog is built; getTitle reads it during onCreateDialog.
        return getString(R.string.lt_dialog_mem_ss_sms) + " [" + sms.getNumber() + "]";
    }

    /**
     * Detaches the keyboard listener, then validates and stores the text. The decimal count is
     * read before countByItem is called with the record, and dtSms numbering is updated with the
     * record's code only when that earlier value was zero or less. A numbering failure is only
     * logged and does not stop the dialog from closing.
     */
    @Override
    protected void onOk() {
        try {
            keyboardManager.removeListener(this);
            validateText();

            int nr = sms.getDecimals();
            documentService.countByItem(sms);

            if (nr <= 0) {
                try {
                    documentService.updateNumbering(PosDatabase.DocumentType.dtSms, 0, sms.getCode());
                } catch (DatabaseException e) {
                    AppContext.getLogger().logException(Level.SEVERE, "Błąd przy zapisie numeracji dokumentów", e);
                }
            }

            String name = sms.getText();
            if (name.length() > 15) {
                StringUtils.truncate(name, 15);
            }

            if (doneListener != null) {
                doneListener.refresh();
            }
            dismiss();
        } catch (CodedException ex) {
            // A validation error leaves the dialog open and returns focus to the text field.
            AppContext.getDialogs().showMessage(
                    getActivity(),
                    getString(R.string.lt_dialog_mem_ss_notvalid),
                    ex.getMessage(),
                    new CancelHandler(this));
            textField.requestFocus();
        } catch (DatabaseException ex) {
            // Other database errors are shown under the database-error title, and the dialog stays
            // open.
            AppContext.getDialogs().showMessage(
                    getActivity(),
                    getString(R.string.app_err_DatabaseError),
                    ex.getMessage(),
                    new CancelHandler(this));
        }
    }

}
