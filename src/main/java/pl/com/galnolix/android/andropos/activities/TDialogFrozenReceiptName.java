/*
 * Collects a name for a frozen receipt. createDialog puts initialName into the text field and
 * brings up the soft keyboard. applyWindowFlags checks the entered text and hands the dialog to
 * the listener, which can read the text through getEnteredName. Text containing any character from
 * NumberUtils.invalidChars is rejected with a message, and focus returns to the field. Cancelling
 * runs the base requestCancel and then listener.onCancel. getEnteredName reads nameEditText, so it
 * only works after createDialog has run.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.tools.util.NumberUtils;

public class TDialogFrozenReceiptName extends TDialogMem_Base {

    public interface FrozenReceiptNameListener {
        void onNameAccepted(TDialogFrozenReceiptName dialog);

        void onCancel();
    }

    private final FrozenReceiptNameListener listener;
    private String initialName = "";

    private TextView nameEditText;

    public TDialogFrozenReceiptName(FrozenReceiptNameListener listener, String initialName) {
        this.listener = listener;
        this.initialName = initialName;
    }


    /**
     * Throws ValidationException when the field holds any character of NumberUtils.invalidChars;
     * otherwise it returns and the text is accepted as is, including an empty name.
     */
    private void showBlurredBackground() throws ValidationException {
        if (NumberUtils.containsAny(nameEditText.getText().toString(), NumberUtils.invalidChars))
            throw new ValidationException(getStringRes(R.string.lt_dialog_mem_frn_errWrongChars));
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.createDialog(savedInstanceState);

        nameEditText = (TextView) contentView.findViewById(R.id.lt_dlg_mem_frn_etName);
        nameEditText.setText(initialName);

        nameEditText.requestFocus();
        // Repeats the keyboard request for the field itself 200 ms later, and schedules hiding the
        // system UI for the dialog window again.
        nameEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameEditText, 0);
                scheduleHideSystemUi(dialog.getWindow());
            }
        }, 200L);

        InputMethodManager imm =
                (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        scheduleHideSystemUi(dialog.getWindow());

        return dialog;
    }

    public String getEnteredName() {
        return nameEditText.getText().toString();
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_frozenreceiptname;
    }

    @Override
    protected String registerKeyboardListener() {
        return getStringRes(R.string.lt_dialog_mem_frn_title);
    }

    @Override
    protected void applyWindowFlags() {
        try {
            // Validation comes first, so the listener and close only run for accepted text; on
            // failure the dialog stays open with the message shown over it.
            showBlurredBackground();
            listener.onNameAccepted(this);
            close();
        } catch (ValidationException e) {
            AppServices.getDialogManager()
                    .showMessage(getHostActivity(), getStringRes(R.string.lt_dialog_mem_ci_errTitleNotValid),
                            e.getMessage(), new DialogCallback(this));
            nameEditText.requestFocus();
        }
    }

    @Override
    protected void requestCancel() {
        super.requestCancel();
        listener.onCancel();
    }

}
